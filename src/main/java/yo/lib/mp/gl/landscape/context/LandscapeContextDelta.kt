package yo.lib.mp.gl.landscape.context

/**
 * The change flags that a landscape context fires; the same class as ContextDelta.
 */
typealias LandscapeContextDelta = ContextDelta
