package yo.lib.mp.gl.view

import rs.lib.mp.gl.ui.UiManager
import yo.lib.mp.gl.landscape.core.LandscapeView2

/**
 * Gives a stage's ui the color scheme that its controls and popups read (UiManager.getScheme,
 * getSchemeValue, getColor, getAlpha) while a landscape nest shows there: light text and icons
 * over translucent dark backgrounds (ViewResources), whatever landscape the nest shows.
 */
class UiSchemeController(private val ui: UiManager, landscapeNest: LandscapeView2) {
    fun start() {
        ui.setResources(ViewResources.getDefault())
    }

    fun dispose() {
    }
}
