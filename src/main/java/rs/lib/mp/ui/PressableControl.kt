package rs.lib.mp.ui

import rs.core.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TouchEvent

/**
 * A control that shows [container] over its background skin and is pressed by a touch that goes
 * down on it. The press lasts until that gesture ends or is cancelled: it is lifted after every
 * other motion listener has seen the release, so a subclass reads [isPressed] on the up event. The
 * skin is the [pressTarget], which a subclass gives its pressed look.
 */
open class PressableControl(val container: LayoutBox) : ContentControl(container) {
    private var pressed = false

    val pressTarget: DisplayObject?
        get() = getSkin()

    private val releaseListener = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(event: TouchEvent) {
            if (event.isUp || event.isCancel) release()
        }
    }

    open fun isPressed(): Boolean = pressed

    open fun setPressed(pressed: Boolean) {
        this.pressed = pressed
    }

    override fun doMotion(e: TouchEvent) {
        super.doMotion(e)
        if (!e.isDown || pressed) return
        setPressed(true)
        // Added now, so it comes after the listeners already there and runs last on the release.
        onMotion.addListener(releaseListener)
    }

    override fun doStageRemoved() {
        if (pressed) release()
        super.doStageRemoved()
    }

    private fun release() {
        onMotion.removeListener(releaseListener)
        setPressed(false)
    }
}
