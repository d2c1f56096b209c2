/*
 * Supplies each elder villager's offset along the bench and builds the arena target that seats
 * them on it.
 */
package yo.nativeland.village.controllers

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.nativeland.village.ElderVillager
import yo.nativeland.village.VillageArena
import yo.nativeland.village.VillageLandscape

class VillageActorOffsets(private val view: LandscapeView) {
    companion object {
        private val actorOffsets = mapOf(
            ElderVillager.GRANDPA to -40f,
            ElderVillager.GRANDMA to 33f
        )

        /**
         * Read-only view of the same table that getActorOffset uses.
         */
        val offsets: Map<ElderVillager, Float>
            get() = actorOffsets
    }

    private val landscape = view.landscape as VillageLandscape

    private val village: VillageArena
        get() = landscape.villageArena

    /**
     * Compares the actor against the arena's grandpa and grandma instances; any other actor
     * throws, so findTarget accepts only those two.
     */
    fun getActorOffset(actor: Actor): Float {
        return when {
            actor == village.grandpa -> actorOffsets.getValue(ElderVillager.GRANDPA)
            actor == village.grandma -> actorOffsets.getValue(ElderVillager.GRANDMA)
            else -> error("Unexpected actor")
        }
    }

    /** The bench seat of [actor]: node 34, at the actor's offset along the bench and 65 in front of it. */
    fun findTarget(actor: Actor): ArenaTarget = ArenaTarget().also {
        it.nodeId = BENCH_NODE
        it.setOffset(Point2(getActorOffset(actor), 65f))
    }
}

private const val BENCH_NODE = 34
