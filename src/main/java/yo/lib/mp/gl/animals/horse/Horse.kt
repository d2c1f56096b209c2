package yo.lib.mp.gl.animals.horse

/**
 * The horse its scripts drive; the same class as HorseActor.
 */
typealias Horse = HorseActor
