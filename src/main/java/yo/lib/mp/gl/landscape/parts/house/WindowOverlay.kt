package yo.lib.mp.gl.landscape.parts.house

import rs.lib.mp.gl.display.LayoutBox

/**
 * Drawn over a night window, shown by load() and hidden by unload(). Returning true from
 * handleClick skips the switch sound and the forced light change.
 */
abstract class WindowOverlay(protected val window: NightWindowPart): LayoutBox() {
    abstract fun onShow()

    abstract fun onHide()

    /**
     * Handles click on the night window
     * @param on is the requested lighting state
     * @return true if the window click was handled and no more processing should be done
     */
    abstract fun handleClick(on: Boolean): Boolean
}
