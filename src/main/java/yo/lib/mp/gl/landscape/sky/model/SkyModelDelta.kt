package yo.lib.mp.gl.landscape.sky.model

/**
 * The change flags that a sky model fires; the same class as SkyModelState.
 */
typealias SkyModelDelta = SkyModelState
