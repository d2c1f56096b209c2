package yo.lib.mp.gl.landscape.parts.skeleton

/**
 * Where the legs stand at one end of a walk cycle; the same class as LegPair.
 */
typealias WalkStateData = LegPair
