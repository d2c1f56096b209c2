package yo.lib.mp.gl.view.screen

import rs.lib.mp.ui.LayoutBox

class TopBarView : LayoutBox(null) {
    /**
     * The "TopBar" style class selects this container's styling.
     */
    override val styleClass: String? = "TopBar"

    companion object
}
