package yo.lib.mp.gl.view.screen

import rs.lib.mp.gl.display.LayoutBox

/**
 * The screen's heads-up layer: the controls that stand over the landscape (header, content, time
 * bar, panels). The screen adds it above the landscape nest and slides it by its y.
 */
class Hud(val screen: LandscapeScreenBase) : LayoutBox()
