/*
 * Runs grandpa's visit to the bench. On enter he spawns at the entrance, may stretch, walks to
 * node 34 beside the bench, sits and feeds the chickens once. Each later think step queues either
 * another weighted idle or, after 120 elapsed seconds, the route home ending in FinishCommand.
 * Feeding uses the feedPending flag so the chicken flock is sent to node 34 at most once per
 * feeding animation. The class listens for dispatcher events but forwards them to an empty
 * handler.
 */
package yo.nativeland.village.grandpa

import rs.core.random.WeightedRandom
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.EventDispatcher
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.WaitDoorCommand

class GrandpaBenchChickenFeed : GrandpaBase2("grandpa_bench_chicken_feed"), EventDispatcher.Listener {
    private val animations = arrayOf("bench/bench_sit",
            "bench/bench_idle_1",
            "bench/bench_idle_2",
            "bench/bench_idle_feed_chicken")
    private var benchSitting = false
    /**
     * Shared by all FeedChickenAction instances; each setup re-arms it and the half-way check
     * clears it.
     */
    private var feedPending = true

    /**
     * Feeding weighs 2 against 1 for each other idle, so it carries as much weight as both others
     * together.
     */
    private val randomIdleAnim = WeightedRandom(*arrayOf(
            1f to "bench/bench_idle_1",
            1f to "bench/bench_idle_2",
            2f to "bench/bench_idle_feed_chicken"

    ))

    override fun onThinkStep() {
        // Leaving is queued as one batch: get up, route to node 2, wait for the door, go home,
        // finish.
        if (benchSitting || elapsedSeconds > 120) {
            addCommand(GetUpCommand())
            addCommand(RouteToNodeCommand(2))
            addCommand(WaitDoorCommand())
            addCommand(human.createHomeInCommand())
            addCommand(FinishCommand())
        } else {
            addCommand(FeedChickenAction(randomIdleAnim.next() as String))
        }
    }

    fun onSpineEvent(event: EventDispatcher.Event) {

    }


    override fun dispose() {
        super.dispose()
        eventDispatcher.removeListenerEverywhere(this)
    }

    override fun onEnterHook() {
        cmdTransition.setEnabled(false)
        // The bench skeleton is only added to avoidedActors when the arena has one.
        villageArena.benchSkeleton?.let { avoidedActors.add(it) }

        spawnAtEntrance()
        if (moodTool.checkStretchDue() && !human.hasCarryItem)
            addCommand(StretchCommand())

        // The first component comes from the bench controller for this actor, with 65 as the
        // second component.
        val offset = Point2(villageArena.benchController.getActorOffset(actor), 65f)
        addCommand(MoveActorCommand(34).also {
            it.offset = offset
        })

        addCommand(SitCommand())

        addCommand(FeedChickenAction("bench/bench_idle_feed_chicken"))
        // The commands above are queued before the base hook runs.
        super.onEnterHook()
    }

    inner class GetUpCommand : Command() {
        override val name3: String = "getup"

        override fun setup() {
            // Replays the sit animation with other AnimationData flags than SitCommand, and holds
            // the queue until track 0 finishes.
            animationTracks.playTrackAnimation(0, AnimationData(
                    "bench/bench_sit",
                    false, false, true
            ))
        }

        override fun update2(dt: Float) {
            waitForTrack(0, dt)
        }
    }

    inner class SitCommand : Command() {
        override val name3: String = "sit"

        override fun setup() {
            animationTracks.playAnimation(0, animations[0], false)
        }

        override fun update2(dt: Float) {
            waitForTrack(0, dt)
        }
    }

    inner class FeedChickenAction(animName: String) : Command() {

        private val animName: String = animName
        override val name3: String = "action($animName)"
        override fun setup() {
            feedPending = true
            animationTracks.playAnimation(0, animName, false)
        }

        override fun update2(dt: Float) {
            val currentTrackEntry = arenaActor.animationTracks[0]
            if (animName == "bench/bench_idle_feed_chicken") {
                // past the middle of the feeding animation the chickens are called once
                if (feedPending && currentTrackEntry != null && currentTrackEntry.trackTime / currentTrackEntry.trackDuration > .5f) {
                    villageArena.chickenFlock.runAllTo(34)
                    feedPending = false
                }

            }

            waitForTrack(0, dt)
        }
    }

    override fun onEvent(o: Any) {
        onSpineEvent(o as EventDispatcher.Event)
    }

    override fun getRotationAnim(walkAnim: String, isStanding: Boolean): String? {
        if (walkAnim == "bench/bench_sit") {
            return if (isStanding) "rotation/0" else null
        }
        return super.getRotationAnim(walkAnim, isStanding)
    }


    override fun getMixDuration(cur: String, next: String): Float {
        // Only a sit-to-sit mix is shortened to 0.1; every other pair uses the base duration.
        if (cur == next && cur == "bench/bench_sit") {
            return .1f
        }
        return super.getMixDuration(cur, next)
    }

    companion object
}
