package yo.lib.mp.gl.view.screen

import rs.lib.mp.pixi.Quad

/**
 * The dark strip the phone screen lays under the system status bar in landscape orientation, so
 * the bar's light icons stay readable over a bright sky. The screen sizes it to the bar's inset.
 */
class StatusBarBackground : Quad() {
    init {
        name = "statusBarBackground"
        color = 0x000000
        alpha = 0.4f
    }
}
