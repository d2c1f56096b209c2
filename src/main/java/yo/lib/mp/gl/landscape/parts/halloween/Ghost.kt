package yo.lib.mp.gl.landscape.parts.halloween

/**
 * A ghost of the Halloween street scenes; the same class as GhostActor.
 */
typealias Ghost = GhostActor
