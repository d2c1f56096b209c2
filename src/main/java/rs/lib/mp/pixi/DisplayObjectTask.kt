package rs.lib.mp.pixi

import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.gl.display.animator.AnimatorFactory

/**
 * A [Task] that also slides [dob] by its own size as it fades: in from above its place (direction
 * 0) or from the left of it (direction 1), and back out the same way.
 */
class DisplayObjectTask(dob: DisplayObject) : Task(dob) {
    private var direction = 0
    private var slide: PropertyAnimator? = null
    /** The place the dob slides to when shown, taken at the first show. */
    private var home = Float.NaN

    fun setDirection(value: Int) {
        direction = value
    }

    override fun onStart(show: Boolean) {
        slide?.cancel()
        val horizontal = direction == 1
        val position = if (horizontal) dob.x else dob.y
        if (home.isNaN()) home = position
        val away = home - if (horizontal) DisplayUtils.getWidth(dob) else DisplayUtils.getHeight(dob)
        if (show && dob.alpha == 0f) {
            if (horizontal) dob.x = away else dob.y = away
        }
        val animator = if (horizontal) AnimatorFactory.createXAnimator(dob) else AnimatorFactory.createYAnimator(dob)
        animator.duration = DURATION_MS
        animator.setFloatValues(if (show) home else away)
        slide = animator
        animator.start()
    }
}
