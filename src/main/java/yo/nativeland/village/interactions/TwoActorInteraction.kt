package yo.nativeland.village.interactions

import rs.lib.mp.geom.NavGraph
import yo.lib.mp.gl.landscape.arena.Fight
import yo.lib.mp.gl.landscape.arena.Fight.StartMode
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.VillageArena
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.VillageLandscape
import yo.nativeland.village.map.VillageMap

abstract class TwoActorInteraction(
    actorA: SkeletonActor,
    actorB: SkeletonActor,
    startNow: StartMode = StartMode.BOTH
) : Fight(actorA, actorB, startNow) {
    val landscape: VillageLandscape

    protected var counter: Int
        private set

    val villageModel: VillageArena
        get() = landscape.villageArena

    private val grandmaFirst = actorA is Grandma

    /** The debug scenes' parts: grandpa is always side A, grandma side A only without grandpa, an animal side B. */
    inner class GrandpaPart : Part(true)
    inner class GrandmaPart : Part(grandmaFirst)
    inner class DogPart : Part(false)
    inner class CatPart : Part(false)

    protected open fun onStep() {
    }

    /**
     * Integer division maps counter -1 and 0 to step 0, and e.g. counter 5 to step 2.
     */
    protected val step: Int
        get() = counter / 2

    val map: VillageMap
        get() = villageModel.villageMap

    val bounds: NavGraph
        get() = villageModel.getWalkPath()

    init {
        val actor = actorA.landscape
        // This throws ClassCastException unless actorA's landscape is a VillageLandscape.
        landscape = actor as VillageLandscape
        // Starting at -1 makes the first updateCounter(counter + 1) yield 0, which fires onStep
        // for step 0.
        counter = -1
    }

    protected fun updateCounter(value: Int) {
        counter = value
        var i = counter
        // Past 1000 increments (step 500) the interaction is treated as runaway.
        if (i > 1000) throw IllegalStateException("counter=" + counter)
        if (i % 2 == 0) onStep()
    }
}
