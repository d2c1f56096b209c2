package yo.lib.mp.gl.landscape.arena

/**
 * The arena landscape under the name the village arena extends; the same class as ArenaLandscape.
 */
typealias Arena = ArenaLandscape
