/*
 * Holds mutable settings for one walk; nullable fields start unset, and playback starts
 * unreversed, non-looping, at unit speed scale.
 */
package yo.lib.mp.gl.landscape.arena.walk

import yo.lib.mp.gl.landscape.parts.skeleton.LegPair

open class WalkParams {
    var animName: String? = null
    var minValue: Int? = null
    var maxValue: Int? = null
    var startPoint: LegPair? = null
    var endPoint: LegPair? = null
    var reversed = false
    var looping = false
    var speedScale = 1f

    companion object
}
