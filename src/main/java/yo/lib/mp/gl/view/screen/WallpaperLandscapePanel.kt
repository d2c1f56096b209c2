/*
 * Landscape panel for the wallpaper view, marked hidden from construction when
 * CoreConfig.showLandscapePanel is off.
 */
package yo.lib.mp.gl.view.screen

import rs.core.CoreConfig
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.ui.LandscapePanel

class WallpaperLandscapePanel(landscapeNest: LandscapeView2) : LandscapePanel(landscapeNest) {

    init {
        if (!CoreConfig.showLandscapePanel) {
            hidden = true
        }
    }

    override val styleClass: String? = "WallpaperLandscapePanel"

    companion object {

    }
}
