package yo.lib.mp.gl.view.screen.alarm

import yo.lib.mp.gl.view.screen.LandscapeScreenBase

/**
 * The phone screen's alarm part, built with the screen's other HUD controllers; no job rings or
 * shows an alarm on the screen yet.
 */
class AlarmController(val screen: LandscapeScreenBase)
