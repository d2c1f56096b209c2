/*
 * Runs grazing for a cow. setupScene installs a slow "graze/walk" override whose leg points are
 * scaled by the projected scale, and onAiEnd clears that override again. Idle counts as blocked
 * only when the parent wander script's canAbduct succeeds.
 */
package yo.nativeland.village.cow

import yo.lib.mp.gl.landscape.arena.walk.WalkParams
import yo.lib.mp.gl.landscape.parts.skeleton.LegPair
import yo.nativeland.village.cattle.GrazingBehavior

class CowGrazeScript : GrazingBehavior("cow_graze") {

    init {
        setIdleChance(0.02f)
    }

    override fun onAiEnd() {
        super.onAiEnd()
        (animal as Cow).setWalkOverride(null)
    }

    override fun setupScene() {
        val actor = (animal as Cow)
        val w = WalkParams()
        w.animName = "graze/walk"
        w.speedScale = 0.26f
        w.startPoint = LegPair(62.47f * (animal as Cow).getProjectedScale())
        w.endPoint = LegPair(132f * (animal as Cow).getProjectedScale(),68f * (animal as Cow).getProjectedScale())
        actor.setWalkOverride(w)
    }

    override val isIdleBlocked: Boolean get() {
        val current = getParent()
        // Each read of this property rolls canAbduct again. A success may start loading the UFO,
        // and it finishes grazing so the abduction can take over.
        if (current is CowWanderScript && current.canAbduct()) {
            finish()
            return true
        }
        return false
    }

    companion object
}
