package yo.lib.mp.gl.landscape.context

/**
 * The landscape context under the short name a part gives it; the same class as LandscapeContext.
 */
typealias Context = LandscapeContext
