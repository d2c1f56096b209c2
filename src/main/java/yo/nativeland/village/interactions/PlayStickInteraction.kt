/*
 * Runs a stick game between grandpa and a dog on a shared counter. thinkingA acts on odd values
 * with the GrandpaBase2 script and thinkingB on even values with the DogBase script, and each
 * bumps the counter to pass the turn. Before each round, chooseActions picks a phase and the flags
 * forcedRelease, petDog, runFails and extraBarking. Both thinking methods turn those same choices
 * into matching command queues separated by barriers. The stick is a skeleton actor whose
 * visibility is switched by frame during the pickup and drop animations. Once isReady is set, both
 * sides finish the activity after their queued round.
 */
package yo.nativeland.village.interactions

import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.severe
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.command.BarrierCommand
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.commands.StayCommand
import yo.nativeland.village.dog.Dog
import yo.nativeland.village.dog.DogBase
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.grandpa.GrandpaBase2

class PlayStickInteraction(grandpa: GrandpaActor, dog: Dog) :
    FeedDogActivity("play_dog_stick", grandpa, dog) {
    /**
     * IDLE holds only before the first chooseActions call. Every call after that picks one of the
     * two play phases.
     */
    enum class Phase {
        IDLE,
        THROW_BRING_BACK,
        FAKE_THROW_JUMP_CATCH_BRING_BACK,
    }

    /**
     * The stick skeleton is fetched or created once at construction and shared by the pickup and
     * drop commands.
     */
    val skeleton: SkeletonActor = context.parts.getOrCreateStick()
    /**
     * A copy of the previous round's forcedRelease. When it is true, both sides skip their pickup
     * animation.
     */
    private var wasForcedRelease = false
    private var forcedRelease = false
    private var runFails = false
    private var petDog = false
    private var extraBarking = false
    private var phase = Phase.IDLE

    init {
        // baseDistance works out to -245 + 365 = 120.
        distance = baseDistance
    }

    private val stickPosition: Point2
        get() {
            // With stickOffset (55, 2), the stick sits 55 units from dogOffsetX along
            // angleFor(facing) and 2 units past placeZ. For example, dogOffsetX 100 with angleFor
            // 1 gives (155, placeZ + 2).
            val p = stickOffset
            return Point2(
                dogOffsetX + AngleUtil.angleFor(facing) * p.data[0],
                placeZ + p.data[1]
            )
        }

    fun spawnSkeleton() {
        // Unlike the field initializer, this call passes an empty lambda. The returned stick is
        // moved to stickPosition and shown.
        val skeleton: SkeletonActor = context.parts.getOrCreateStick { }
        skeleton.worldPositionXZ = stickPosition
        skeleton.isVisible = true
    }

    override fun thinkingA(n2: ArenaScript) {
        require(n2 is GrandpaBase2)
        // The two scripts alternate on the shared counter
        if (counter % 2 == 0) return
        updateCounter(counter + 1)
        if (step == 0) {
            // Step 0 is only the opening: the grandpa script whistles if idle and the dog script
            // walks away, with no stick play yet.
            playWhistleIfIdle(n2)
            return
        }
        when (phase) {
            Phase.THROW_BRING_BACK -> {
                n2.addCommand(StayCommand(false))
                n2.addCommand(BarrierCommand())
                // Skipped when the previous round ended in a forced release.
                if (!wasForcedRelease) {
                    n2.addCommand(StickPickupCommand("dog/stick_play/pickup_stick"))
                }
                n2.addPlayAnimationBlendless("dog/stick_play/throw_stick")
                n2.addCommand(
                    PlayAnimationCommand(
                        if (Random.nextBoolean()) "dog/stick_play/idle"
                        else "dog/stick_play/idle2"
                    )
                )
                addDogStickActions(n2)
            }

            // The fake round queues two halves separated by a barrier: first a fake throw and a
            // laugh, then the real throw.
            Phase.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                n2.addCommand(BarrierCommand())
                if (!wasForcedRelease) {
                    n2.addCommand(StickPickupCommand("dog/stick_play/pickup_stick"))
                }
                n2.addPlayAnimation("dog/stick_play/throw_stick_fake")
                n2.addCommand(PlayAnimationCommand("dog/stick_play/laugh"))
                n2.addCommand(StayCommand(false))
                n2.addCommand(BarrierCommand())
                n2.addPlayAnimationBlendless("dog/stick_play/throw_stick")
                n2.addPlayAnimationBlendless("dog/stick_play/happy")
                addDogStickActions(n2)
            }

            Phase.IDLE -> {}
        }
        // isReady comes from chooseActions. Any extra script is queued before finishActivity, so
        // it plays before the activity ends.
        if (isReady) {
            if (extraBarking) {
                playDogScript(n2)
            }
            finishActivity(n2)
        }
    }

    override fun thinkingB(n2: ArenaScript) {
        // A script of the wrong type is reported through severe as the require message.
        require(n2 is DogBase) {
            severe("not ScriptDog, s=$n2")
        }
        if (counter % 2 != 0) return
        updateCounter(counter + 1)
        if (step == 0) {
            playDogWalkAway(n2)
            return
        }
        when (phase) {
            Phase.THROW_BRING_BACK -> {
                n2.addCommand(BarrierCommand())
                n2.addPlayAnimation("grandpa/stick_play/pickup_stick")
                if (!wasForcedRelease) {
                    n2.addPlayAnimation("grandpa/stick_play/waiting_2")
                }
                // runFails replaces the run-and-return pair with a single failed run.
                if (runFails) {
                    n2.addPlayAnimation("grandpa/stick_play/run_for_stick_fail")
                } else {
                    n2.addPlayAnimation("grandpa/stick_play/run_for_stick")
                    n2.addPlayAnimation("grandpa/stick_play/run_back_with_stick")
                }
                addGrandpaStickActions(n2)
            }

            Phase.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                n2.addCommand(BarrierCommand())
                n2.addPlayAnimationBlendless("grandpa/stick_play/default_to_waiting")
                if (!wasForcedRelease) {
                    n2.addPlayAnimation("grandpa/stick_play/waiting_2")
                }
                n2.addPlayAnimationBlendless("grandpa/stick_play/run_for_nothing")
                n2.addPlayAnimationBlendless("grandpa/stick_play/angry_for_nothing")
                n2.addCommand(BarrierCommand())
                n2.addPlayAnimationBlendless("grandpa/stick_play/jump_bite_stick")
                n2.addPlayAnimationBlendless("grandpa/stick_play/jump_bite_stick_back_fast")
                addGrandpaStickActions(n2)
            }

            Phase.IDLE -> {}
        }
        if (isReady) {
            if (extraBarking) {
                playGrandpaScript(n2)
            }
            finishActivity(n2)
        }
    }

    override fun chooseActions() {
        if (phase != Phase.IDLE) {
            // Skipped on the first call, while phase is still IDLE, so wasForcedRelease stays
            // false for the opening round.
            wasForcedRelease = forcedRelease
        }
        // Plain throws are chosen 70% of the time and fake throws 30%.
        phase = if (Random.nextFloat() < 0.7f) Phase.THROW_BRING_BACK else Phase.FAKE_THROW_JUMP_CATCH_BRING_BACK
        forcedRelease = Random.nextFloat() < 0.3f
        // Petting needs no forced release. Given that, this draw and the one below give a 1 - 0.7
        // * 0.75 = 0.475 chance of petting.
        petDog = !forcedRelease && Random.nextFloat() < 0.3f
        runFails = Random.nextFloat() < 0.3f
        if (!forcedRelease && Random.nextFloat() < 0.25f) {
            petDog = true
            // This branch also marks the activity ready, which makes this round the last.
            isReady = true
            // Extra barking needs a step above 3 and a 50% draw, and only then is a new mode
            // picked.
            extraBarking = step > 3 && Random.nextFloat() < 0.5f
            if (extraBarking) {
                mode = pickRandomMode()
            }
        }
    }

    private fun addGrandpaStickActions(n2: ArenaScript) {
        // A forced release replaces both the stick drop and any petting.
        if (forcedRelease) {
            n2.addCommand(BarrierCommand())
            n2.addPlayAnimationBlendless("grandpa/stick_play/forced_stick_release")
            return
        } else {
            n2.addCommand(DropStickCommand())
        }
        if (petDog) {
            n2.addCommand(BarrierCommand())
            // The dog's worldZ is lowered by 1 only for the pet animation and is restored by the
            // callback queued after it.
            n2.enqueueCallback {
                dog.worldZ = placeZ - 1f
            }
            n2.addPlayAnimationBlendless("human/pet/pet_1")
            n2.enqueueCallback {
                dog.worldZ = placeZ
            }
        }
    }

    private fun addDogStickActions(n2: ArenaScript) {
        if (forcedRelease) {
            n2.addCommand(BarrierCommand())
            // The dog is attached to grandpa at -106 only for the forced-release animation and is
            // detached right after it.
            n2.enqueueCallback { grandpa.attachActor(dog, -106f) }
            n2.addPlayAnimation("dog/stick_play/forced_stick_release")
            n2.enqueueCallback { grandpa.detachSkeleton(dog) }
            return
        }
        if (petDog) {
            n2.addCommand(BarrierCommand())
            n2.addPlayAnimation("dog/stick_play/pet_1")
        }
    }

    private inner class StickPickupCommand(animName: String) : PlayAnimationCommand(animName) {
        init {
            // trackTime is in seconds and converts to frames at 30 fps. At 0.5 s that gives frame
            // 15, so the stick stays visible, while 0.8 s gives frame 24 and hides it.
            // checkNotNull throws if the command has no track entry yet.
            preUpdateAction = {
                val entry: SpineTrackEntry = checkNotNull(this.entry)
                // Track time in seconds converted to frames at 30 fps
                val frame: Int = (entry.trackTime * 30).toInt()
                skeleton.isVisible = frame < 20
            }
        }
    }

    inner class DropStickCommand : PlayAnimationCommand("grandpa/stick_play/drop_stick") {
        init {
            // This mirrors StickPickupCommand: the stick stays hidden through frame 20 and appears
            // from frame 21 on, about 0.7 seconds in.
            preUpdateAction = {
                val entry: SpineTrackEntry = checkNotNull(this.entry)
                val frame: Int = (entry.trackTime * 30).toInt()
                skeleton.isVisible = frame > 20
            }
        }
    }

    companion object {
        /**
         * Evaluates to 120, while maxDistance below evaluates to 517.
         */
        val baseDistance: Float = -245f + 365f
        private val maxDistance: Float = -245f + 762f
        private val stickOffset = Point2(55f, 2f)
    }
}
