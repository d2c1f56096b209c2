package yo.lib.mp.gl.landscape.arena

import yo.lib.mp.gl.landscape.core.Landscape

/**
 * Landscape part that keeps a reference to the arena it belongs to.
 */
abstract class ArenaPart(val baseArena: ArenaLandscape) : Landscape()
