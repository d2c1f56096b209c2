package yo.lib.mp.gl.landscape.core

/**
 * The view that holds the shown landscape on a screen; the same class as LandscapeView2.
 */
typealias LandscapeNest = LandscapeView2
