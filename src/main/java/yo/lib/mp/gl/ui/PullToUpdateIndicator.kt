/*
 * Shows a refresh control that follows a downward pan on the landscape, and asks the screen
 * controller to refresh when a pan ends pulled far enough. Pan events from the landscape core
 * drive it. Each move turns the pointer's drop below the pan origin into a pull distance, which
 * sets the control's fade and rotation and pushes it down by the same pixel offset. When the pan
 * ends, the offset is cleared and the control can animate back to its target position. While it
 * moves, a per-tick listener keeps the fade and rotation tied to its current height. The control
 * exists only after getOrCreateIndicator is called, and until then fading and layout do nothing.
 */
package yo.lib.mp.gl.ui

import java.util.HashMap
import kotlin.math.PI
import kotlin.math.max

import rs.core.App
import rs.core.MathUtil
import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.lib.mp.animator.Animator
import rs.lib.mp.animator.AnimatorListenerAdapter
import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.gl.display.animator.AnimatorFactory
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.TouchEvent

import yo.lib.mp.gl.landscape.core.LandscapeCore
import yo.lib.mp.gl.view.screen.LandscapeScreen

open class PullToUpdateIndicator(private val screen: LandscapeScreen) {
    private var indicator: RefreshSwitch? = null
    private var animator: PropertyAnimator? = null
    private var y = Float.NaN
    private var x = Float.NaN
    private var targetX = Float.NaN
    private var targetY = Float.NaN
    private var scrollOffset = Float.NaN
    private var pullDistance = Float.NaN
    /**
     * Does nothing; it is added to onPanStart in init and removed in detach alongside the other
     * two listeners.
     */
    private val emptyListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
        }
    }
    private val scrollListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            // Clearing the offset makes updateLayout aim at the bare target. pullDistance still
            // holds the value from the last move, so it decides here whether the pull went past
            // 60.
            scrollOffset = 0f
            updateLayout()
            if (pullDistance > 60f) {
                postUpdate()
            }
        }
    }
    private val dragListener = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            val panOffset = getLandscapeCore().getPanOffset() ?: throw IllegalStateException("Required value was null.")
            // Only downward movement counts, so a pointer above the pan origin gives 0.
            // pullDistance is that pixel offset divided by the device dpi: an offset of 320 at dpi
            // 160 gives 2.
            val offset = max(0f, value.pointerY - panOffset.data[1])
            pullDistance = offset / DeviceInfo.getDpi()
            applyPullDistance(pullDistance)
            scrollOffset = offset
            updateLayout()
        }
    }

    /**
     * These three listeners stay registered until detach. animationListener and positionListener
     * are declared below this block, so they are initialized only after it runs.
     */
    init {
        val landscapeCore = getLandscapeCore()
        landscapeCore.onPanStart.add(emptyListener)
        landscapeCore.onPan.add(dragListener)
        landscapeCore.onPanEnd.add(scrollListener)
    }

    private val animationListener: Animator.AnimatorListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // Stops the per-tick fade and rotation tracking once the return animation finishes.
            val landscapeContext = screen.view.renderer.ticker.getOnTick() ?: throw IllegalStateException("Required value was null.")
            landscapeContext.remove(positionListener)
        }
    }

    private val positionListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            val indicator = indicator ?: throw IllegalStateException("Required value was null.")

            val ty = indicator.y
            if (ty.isNaN()) return
            // The distance is recomputed from how far the animated control still sits below
            // targetY, so the control fades and unwinds as it moves up.
            val distance = max(0.0f, ty - targetY) / DeviceInfo.getDpi()
            applyPullDistance(distance)
        }
    }

    fun detach() {
        val landscapeCore = getLandscapeCore()
        landscapeCore.onPanStart.remove(emptyListener)
        landscapeCore.onPan.remove(dragListener)
        landscapeCore.onPanEnd.remove(scrollListener)
        val animator = animator
        if (animator != null) {
            // Listeners are removed before cancel, so animationListener cannot run here; that is
            // why the tick listener is removed by hand below.
            animator.removeAllListeners()
            animator.cancel()
            this.animator = null
            val landscapeContext = screen.view.renderer.ticker.getOnTick() ?: throw IllegalStateException("Required value was null.")
            if (landscapeContext.has(positionListener)) {
                landscapeContext.remove(positionListener)
            }
        }
    }

    /**
     * Fades the indicator in and rotates it according to the pull distance.
     * Once the distance passes the threshold, the icon becomes fully opaque.
     */
    protected fun applyPullDistance(distance: Float) {
        val fadeInDpi = 5f
        val thresholdActivateDpi = 60f

        // Both alphas come from MathUtil.map over the 5 to 60 distance range: the control's alpha
        // goes up to 1 and the icon's up to 0.7.
        val uiAlpha: Float = MathUtil.map(distance, fadeInDpi, thresholdActivateDpi, 0f, 1f)

        val indicator: RefreshSwitch = indicator ?: return
        indicator.alpha = uiAlpha

        val indicatorAlpha: Float = MathUtil.map(distance, fadeInDpi, thresholdActivateDpi, 0F, 0.7F)
        val thresholdReached = distance > thresholdActivateDpi

        // Past 60 the icon jumps to full opacity. Either value is then scaled by the stage UI's
        // "alpha" value.
        indicator.icon.alpha = (if (thresholdReached) 1f else indicatorAlpha) * indicator.requireStage().ui.getAlpha("alpha")

        // Rotation grows by half a turn per 60 of distance, so 30 gives PI/2 and 60 gives PI.
        val angle = (distance * PI / thresholdActivateDpi).toFloat()

        indicator.rotation = angle
    }

    fun getOrCreateIndicator(): UiControl {
        var indicator = indicator
        if (indicator == null) {
            indicator = RefreshSwitch()
            this.indicator = indicator
            // validate runs once, right after creation; later calls return the same instance.
            indicator.validate()
        }
        return indicator
    }

    fun setTargetPosition(targetX: Float, targetY: Float) {
        // The fields start as NaN, which never compares equal, so the first call always gets past
        // this check.
        if (this.targetX == targetX && this.targetY == targetY) return
        this.targetX = targetX
        this.targetY = targetY
        updateLayout()
    }

    private fun updateLayout() {
        val indicator = indicator ?: return
        val targetX = targetX
        // During a pan, scrollOffset holds the pointer's pixel drop, so the control sits that far
        // below the target.
        val targetY = targetY + scrollOffset
        // x and y cache the last applied target, not the control's actual position, so a repeated
        // target is skipped even while an animation runs.
        if (this.x == targetX && this.y == targetY) return
        this.x = targetX
        this.y = targetY
        // When the core is not panning and the control is visible, it is animated to the new y
        // over 400 ms. Otherwise it is placed directly.
        if (!getLandscapeCore().isPanning() && indicator.alpha != 0f) {
            var animator = animator
            if (animator == null) {
                animator = AnimatorFactory.createYAnimator(indicator)
                animator.duration = 400L
                this.animator = animator
                animator.addListener(animationListener)
            }

            // The animator is created once and reused; a running animation is cancelled and
            // restarted toward the new y.
            animator.setFloatValues(targetY)

            if (animator.isRunning) animator.cancel()
            animator.start()

            val landscapeContext = screen.view.renderer.ticker.getOnTick() ?: throw IllegalStateException("Required value was null.")
            // Ties fade and rotation to the animated height until animationListener removes this
            // listener.
            landscapeContext.add(positionListener)
            return
        }

        indicator.x = x
        indicator.y = y
    }

    private fun getLandscapeCore(): LandscapeCore {
        return screen.landscapeNest.core
    }

    private fun postUpdate() {
        // The check runs later on the main queue, and a refresh is requested only when the weather
        // location returns no load task.
        App.getMainQueue().post {
            if (screen.yoWindow.sceneModel.location.weatherLocation.getLoadTask() == null) {
                val properties = HashMap<String, String>()
                properties["name"] = "pull_update_weather"
                screen.view.controller.refresh()
            }
        }
    }

    companion object
}
