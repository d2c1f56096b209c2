package yo.ui.util

import android.view.View
import rs.core.event.FunctionSignal

/**
 * Fades a view out; onFinish fires when the view is fully transparent.
 */
class FadeOutAnimation(private val view: View) {
    val onFinish = FunctionSignal<Any?>()

    fun start() {
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction { onFinish.fire(null) }.start()
    }

    companion object {
        private const val DURATION_MS = 300L
    }
}
