package yo.lib.mp.gl.view.screen

/**
 * The screen of the main window under the name its parts give it; the same class as
 * LandscapeScreen, which the phone and tablet screens extend.
 */
typealias AppScreenController = LandscapeScreen
