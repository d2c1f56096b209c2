package yo.lib.mp.gl.view.screen

import rs.lib.mp.ui.UiContainer

class TopBarView : UiContainer(null) {
    /**
     * The "TopBar" style name selects this container's styling.
     */
    override fun getStyleName(): String {
        return "TopBar"
    }

    companion object
}
