package yo.ui.util

import android.view.View

/**
 * Fades a view in (the counterpart of FadeOutAnimation): the view is shown transparent and
 * brought to full opacity, after the delay when one is set.
 */
class EditorWatcher(private val view: View) {
    private var delay = 0L

    fun setDelay(value: Long) {
        delay = value
    }

    fun start() {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setStartDelay(delay).setDuration(DURATION_MS).start()
    }

    companion object {
        private const val DURATION_MS = 300L
    }
}
