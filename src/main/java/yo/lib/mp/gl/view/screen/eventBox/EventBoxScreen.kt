package yo.lib.mp.gl.view.screen.eventBox

import rs.lib.mp.gl.ui.UiControl

/**
 * A seasonal box in the screen's corner: it tells whether its event is on now (isReady), is
 * started when the screen first shows it, and takes the content size that its layout sets.
 */
abstract class EventBoxScreen : UiControl() {
    abstract fun isReady(): Boolean

    open fun start() {
    }

    protected fun setContentSize(w: Float, h: Float) {
        contentWidth = w
        contentHeight = h
        applySize(w, h, false)
    }
}
