package yo.lib.mp.gl.view.screen

import rs.lib.mp.ui.ContentControl

class TopBarView : ContentControl(null) {
    /**
     * The "TopBar" style class selects this container's styling.
     */
    override val styleClass: String? = "TopBar"

    companion object
}
