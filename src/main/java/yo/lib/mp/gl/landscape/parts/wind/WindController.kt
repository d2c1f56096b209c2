package yo.lib.mp.gl.landscape.parts.wind

/**
 * The wind that landscape parts and sounds follow; the same class as DynamicWindModel.
 */
typealias WindController = DynamicWindModel
