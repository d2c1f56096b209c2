/*
 * Scripts the grandpa fetching water from the well and carrying it home. Entry queues the whole
 * trip: leaving the house, or being placed straight at node 33 when flag 1 is set, then
 * TakeWaterCommand, the walk back to node 2, the door, a well-specific home-in and the finish.
 * TakeWaterCommand plays his drawing animation, keeps the well skeleton's track time locked to it
 * and plays sounds on its events. Walking animations are chosen by distance and direction2, and
 * footsteps play bucket sounds through a listener that is added on entry and removed on dispose.
 */
package yo.nativeland.village.grandpa

import rs.core.random.RandomUtils
import rs.core.util.NameUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.FinishCommand
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.commands.RouteToNodeCommand
import yo.nativeland.village.commands.WaitDoorCommand

class GrandpaWell: GrandpaBase2("grandpa_well") {

    companion object GrandpaWellCompanion {
        private val bucketSounds = NameUtil.numberedNames("well_bucket_", 2, 1)
    }

    private fun getSkeleton(): SkeletonActor = villageArena.well

    inner class TakeWaterCommand: Command() {
        private val commandName = "takeWater"
        override val name3: String
            get() = commandName

        override fun setup() {
            // checkNotNull throws IllegalStateException if no track entry comes back, so the
            // listener below always has an entry to attach to.
            val trackEntry = checkNotNull(animationTracks.playAnimation(0, "well/take_water2", false))
            trackEntry.setListener { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                if (type == 5) {
                    when (eventName) {
                        "put_buckets" -> arenaActor.sound.playVillageSound(RandomUtils.requireRandomElement(bucketSounds) + ".ogg", volume = 0.2f)
                        "pour_water" -> arenaActor.sound.playVillageSound("well_fill.ogg", volume = 0.5f)
                        "rotate_well_handle" -> arenaActor.sound.playVillageSound("well_rotate.ogg")
                    }
                }
            }
            getSkeleton().spineObject.setAnimation(0, "animation2", false, false)
            // It copies extraOffset's two values into
            // components 0 and 2 of the transition velocity.
            val inertia = cmdTransition.velocity
            val extraOffset = Point2(0f)
            inertia.values[0] = extraOffset.values[0]
            inertia.values[2] = extraOffset.values[1]
        }

        override fun update2(dt: Float) {
            val trackEntry = arenaActor.animationTracks[0]
            val secondTrackEntry = getSkeleton().spineObject.state.getCurrent(0)
            if (trackEntry != null && secondTrackEntry != null) {
                // The grandpa's track time is copied onto the well on every frame, so the well's
                // animation stays in step with his.
                secondTrackEntry.setTrackTime(trackEntry.trackTime)
            }
            // The command finishes when the grandpa's track is gone or complete; the well's entry
            // is never checked.
            if (trackEntry == null || trackEntry.isComplete) finish2()
        }
    }

    private val hasBuckets = true

    override fun onEnterHook() {
        arenaActor.zOffset = 0f

        if (hasFlag(1)) {
            direction2 = 1
            setPositionToNode(33)
        } else {
            addHomeOutCommand(1)
            addCommand(RouteToNodeCommand(33, null, false).also {
                it.setExact(true)
            })
        }
        addCommand(TakeWaterCommand())
        addCommand(RouteToNodeCommand(2))
        addCommand(WaitDoorCommand())
        val command = GrandpaActor.HomeInBehavior(grandpa).also {
            it.leaveAllowed = false
            it.animPair = Pair("well/home_in_45", "open_home_in_well")
        }
        addCommand(command)
        addCommand(FinishCommand())
        // From here on, footstep events play bucket sounds through onStepStart until doDispose
        // removes the listener.
        human.eventDispatcher.add(this::onStepStart)
    }

    private fun onStepStart(foot: Int) {
        // Feet 0 and 1 both map to the first bucket sound, and foot 2 maps to the second.
        val index = when(foot) {
            0 -> 0
            else -> foot - 1
        }
        arenaActor.sound.playVillageSound(bucketSounds[index] + ".ogg", volume = 0.1f)
    }

    override fun getAnimationName(distance: Float, forward: Boolean): String? {
        return if (arenaActor.currentActivityType == "walk") {
            if (forward) {
                // Forward steps under 20 carry the buckets: with direction2 set to 1, a distance
                // of 10 gives walk_empty_bucket, and any other direction gives the full-bucket
                // walk.
                if (distance < 20f) {
                    if (direction2 == 1) {
                        "well/walk_empty_bucket"
                    } else "well/walk_full_bucket"
                }
                else "well/diagonal_walk_45"
            }
            else "well/diagonal_walk_from_45"
        }
        else super.getAnimationName(distance, forward)
    }


    override fun doDispose() {
        super.doDispose()
        human.eventDispatcher.remove(this::onStepStart)
    }

    override fun getHomeAnim(index: Int): Pair<String, String> {
        direction2 = 1
        // Only index 1 is accepted, matching the 1 passed to addHomeOutCommand, and any other
        // value throws IllegalArgumentException. direction2 is set before that check, so the
        // empty-bucket walk applies after leaving home.
        require(index == 1)
        return Pair("well/home_out", "open_home_out")
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // set all transitions to Home Out to zero
        return if (next.endsWith("home_out")) {
            0f
        } else {
            // Entering the well home-in gets a short mix of 0.25 instead of the base duration.
            if (next.endsWith("home_in_45")) {
                .25f
            } else super.getMixDuration(cur, next)
        }
    }
}
