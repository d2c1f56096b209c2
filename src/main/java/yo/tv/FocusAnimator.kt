package yo.tv

import android.view.View

/**
 * Animates a TV list view between its focused look (full opacity and, when grow is set, the
 * given scale) and its resting look (scale 1, opacity lowered by fadeAmount).
 */
class FocusAnimator(private val view: View, private val focusedScale: Float, private val durationMs: Long) {
    @JvmField
    var grow = false

    @JvmField
    var fadeAmount = 0f

    fun setFocused(focused: Boolean, immediate: Boolean) {
        val scale = if (focused && grow) focusedScale else 1f
        val alpha = if (focused) 1f else 1f - fadeAmount
        view.animate().cancel()
        if (immediate) {
            view.scaleX = scale
            view.scaleY = scale
            view.alpha = alpha
            return
        }
        view.animate().scaleX(scale).scaleY(scale).alpha(alpha).setDuration(durationMs).start()
    }
}
