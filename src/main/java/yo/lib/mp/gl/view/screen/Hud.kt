package yo.lib.mp.gl.view.screen

import rs.core.event.FunctionSignal
import rs.lib.mp.gl.display.LayoutBox

/**
 * The screen's heads-up layer: the controls that stand over the landscape (header, content, time
 * bar, panels). The screen adds it above the landscape nest and slides it by its y.
 */
class Hud(val screen: LandscapeScreenBase) : LayoutBox() {
    /** Index 0: the HUD's controls are shown, 1: they are hidden. */
    val state = State()
    private var topOffset = 0f

    class State {
        val changeEvent = FunctionSignal<Any?>()
        val visibilityChangeEvent = FunctionSignal<Any?>()
        private var currentIndex = 0

        fun getCurrentIndex(): Int = currentIndex

        fun setCurrentIndex(value: Int) {
            if (currentIndex == value) return
            currentIndex = value
            changeEvent.fire(value)
            visibilityChangeEvent.fire(value)
        }
    }

    fun isHudVisible(): Boolean = state.getCurrentIndex() == 0

    /** Hiding keeps what stands above the top offset (the header) and hides the controls below it. */
    fun setHudVisible(value: Boolean) {
        state.setCurrentIndex(if (value) 0 else 1)
        applyVisibility()
    }

    fun show() {
        setHudVisible(true)
    }

    fun hide() {
        setHudVisible(false)
    }

    fun isHidden(): Boolean = !isHudVisible()

    fun setTopOffset(value: Float) {
        if (topOffset == value) return
        topOffset = value
        applyVisibility()
    }

    fun setControlsEnabled(value: Boolean) {
        isEnabled = value
    }

    private fun applyVisibility() {
        val visible = isHudVisible()
        for (child in children) {
            if (child.y >= topOffset) child.isVisible = visible
        }
    }

    /**
     * A drag's pull on the HUD: the tutorials move it by setProgress(offset in px, negative is up)
     * and place their hints below it by getOffset().
     */
    val slide = Slide()

    inner class Slide {
        private var offset = 0f

        fun getOffset(): Float = offset

        fun setProgress(value: Float) {
            if (offset == value) return
            y += value - offset
            offset = value
        }
    }
}
