/*
 * Pairs a walk animation's name with the speed it plays at.
 */
package yo.lib.mp.gl.landscape.arena.walk

class WalkAnimation(val speed: Float, val animName: String)
