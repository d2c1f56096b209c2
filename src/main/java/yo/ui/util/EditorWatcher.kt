package yo.ui.util

import android.view.View
import rs.core.event.FunctionSignal

/**
 * Fades a view in (the counterpart of FadeOutAnimation): the view is shown transparent and
 * brought to full opacity, after the delay when one is set. onDisable fires as the fade starts,
 * onEnable once the view is fully shown.
 */
class EditorWatcher(private val view: View) {
    private var delay = 0L
    val onDisable = FunctionSignal<Unit>()
    val onEnable = FunctionSignal<Unit>()

    fun setDelay(value: Long) {
        delay = value
    }

    fun start() {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        onDisable.fire(Unit)
        view.animate().alpha(1f).setStartDelay(delay).setDuration(DURATION_MS).withEndAction { onEnable.fire(Unit) }.start()
    }

    companion object {
        private const val DURATION_MS = 300L
    }
}
