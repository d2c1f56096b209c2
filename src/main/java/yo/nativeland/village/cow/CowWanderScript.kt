/*
 * Wander script for a cow that never finishes on its own and loops through think steps. A step
 * either waits while a return is pending and the cow is active or not isNotWinter, or it walks
 * with an exit check, or, when the script can't be interrupted, it grazes. When a walk leaves
 * view, the cow is hidden and walked offscreen back into the backyard. A milking request moves the
 * cow to x = 0 and runs GoTargetAnimal. A successful canAbduct loads the UFO, runs
 * AbductionScript, releases the cow at a random x, and may play a busted animation before the cow
 * exits.
 */
package yo.nativeland.village.cow

import kotlin.math.abs
import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.FloatRange
import rs.core.random.randomIn
import rs.core.random.requireRandomElement
import rs.lib.mp.math.Point2
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.lib.mp.gl.landscape.arena.command.WaitScriptCommand
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.animal.GoTargetAnimal
import yo.nativeland.village.cattle.Cattle
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.commands.MoveActorCommand
import yo.nativeland.village.commands.PlaySoundCommand
import yo.nativeland.village.commands.StartMoveCommand
import yo.nativeland.village.interactions.InteractionGrandmaCowMilk
import yo.nativeland.village.map.VillageLevel
import yo.nativeland.village.ufo.AbductionArena
import yo.nativeland.village.ufo.ReleaseArena
import yo.nativeland.village.ufo.Ufo
import yo.nativeland.village.ufo.UfoAbductingArena

class CowWanderScript : AnimalWalker("cow_wander") {

    init {
        setAutoFinish(false)
    }

    val cow: Cow
        get() = arenaActor as Cow

    val ufoState: Ufo
        get() = villageArena.ufo

    /**
     * This flag is set by enterBackyard and updateState and cleared in onThinkStep once the cow
     * can be shown and reset again.
     */
    private var needsReturn = false

    fun canAbduct(): Boolean {
        // Needs all of three things: a roll under latitudeScale × 0.1 (10% at latitudeScale 1), a
        // backyard cow with one cow width free on each side, and a UFO that is not shown.
        if (Random.nextFloat() < ufoState.getLatitudeScale() * 0.1f) {
            if (cow.level === VillageLevel.LevelId.BACKYARD && villageInfo.backyard.isRangeFree(FloatRange(cow.worldX - cow.width, cow.worldX + cow.width))) {
                if (!ufoState.isShown) {
                    // When the UFO finishes loading, onLiftFinished starts the abduction at the
                    // backyard level, since lowerLevel is false.
                    ufoState.loadAsync(::onLiftFinished)
                    return true
                }
            }
        }
        return false
    }

    private fun onLiftFinished(it: SkeletonActor) {
        startAbduction(false)
    }

    private var activityId: String? = null

    fun setActivityId(value: String?) {
        activityId = value
    }

    /**
     * Requests are rejected while the cow already has an activity, and any id other than
     * "activity_milking" passes.
     */
    override fun resolveActivity(activityId: String): ArenaResult {
        if (cow.hasActivity()) return ArenaResult.REJECT
        when (activityId) {
            "activity_milking" -> {
                val interaction = villageArena.grandma.handItem as InteractionGrandmaCowMilk
                // With flag 1 set, the cow is placed at x = 0 facing direction 2 at once, and the
                // milking target script carries flag mask 1.
                if (hasFlag(1)) {
                    cow.worldX = 0f
                    cow.direction = 2
                    interrupt()
                    val script = GoTargetAnimal(interaction.MilkingTarget())
                    script.setStartAnimation(activityId)
                    script.flagMask = 1
                    addScript(script)
                    return ArenaResult.ACCEPT
                }
                cow.goingActivity = activityId
                interrupt()
                // interrupt must leave the command queue empty; if it doesn't, check throws
                // IllegalStateException.
                check(commandQueue.isEmpty2())
                if (!cow.isShown) {
                    cow.showActor()
                    cow.worldPositionXZ = Point2(0f, villageInfo.backyard.offset)
                } else if (abs(cow.worldX - 0f) > 5f) {
                    // A negative product means x = 0 lies ahead. For example, worldX = -20 with
                    // sign +1 gives -20 < 0, so the cow walks straight to 0; otherwise it walks
                    // off view first.
                    if ((cow.worldX - 0f) * AngleUtil.directionSign(cow.direction) < 0f) {
                        addCommand(GoCommand(0f))
                    } else {
                        addCommand(GoCommand(cow.getOffViewportWorldX(direction2)))
                    }
                }
                // This callback runs after the queued moves, so the cow has reached the spot or
                // come back before startActivity checks its level.
                enqueueCallback{ startActivity(interaction, activityId, it) }
                return ArenaResult.ACCEPT
            }

            else -> return ArenaResult.PASS
        }
    }

    /**
     * The cow is hidden and routed back into the backyard, which also sets needsReturn.
     */
    override fun onAiUpdate() {
        animal.isVisible = false
        enterBackyard()
    }

    /**
     * The cow walked out of view (its walk checks for the exit): before its next step it goes round
     * off view and comes back into the backyard, so the next walk does not start off view and exit
     * at once. The isShown flag drops so the step shows it again.
     */
    override fun onAiEnd() {
        animal.hideAnimal()
        enterBackyard()
        super.onAiEnd()
    }

    override fun onThinkStep() {
        if (needsReturn) {
            if (cow.isActive || !cow.isNotWinter) {
                // While the cow is active or it is winter, the step only adds a 60_000 delay (5000
                // in debug) and checks again on the next step.
                addDelay(if (CoreConfig.isDebug) 5000L else 60_000L)
                return
            } else {
                needsReturn = false
                if (!animal.isShown) {
                    animal.showActor()
                }
                animal.resetState()
            }
        }
        runAfterIdle()
    }

    private fun runAfterIdle() {
        // When interruptible, the cow starts moving and walks with checkExit on, so leaving view
        // ends the AI; otherwise it grazes.
        if (isInterruptible) {
            addCommand(StartMoveCommand())
            val move = MoveActorCommand()
            move.checkExit = true
            addCommand(move)
        } else {
            addScript(CowGrazeScript())
        }
    }

    private fun startActivity(interaction: InteractionGrandmaCowMilk, activityId: String, it: Script) {
        // Throws unless the cow is at the backyard level; it then places the cow at x = 0 facing
        // direction 2, like the flagged path but without a flag mask.
        if (cow.level !== VillageLevel.LevelId.BACKYARD) throw IllegalStateException("Cow is not at backyard")
        cow.worldX = 0f
        cow.direction = 2
        val script = GoTargetAnimal(interaction.MilkingTarget())
        script.setStartAnimation(activityId)
        addScript(script)
    }

    private fun enterBackyard() {
        needsReturn = true
        val dst = VillageLevel.LevelId.BACKYARD
        var dir: Int
        // Half the time the cow keeps its direction after an IDLE_DELAY pause; otherwise it turns
        // to the opposite direction with no pause before the offscreen walk.
        if (Random.nextFloat() < 0.5) {
            dir = animal.direction
            addDelay(Cattle.IDLE_DELAY)
        } else {
            dir = AngleUtil.oppositeDirection(animal.direction)
        }
        addOffscreenWalking(dst, dir)
    }

    fun scheduleReturn() {
        enqueueCallback(::onWanderFinished)
    }

    fun startAbduction(lowerLevel: Boolean) {
        ufoState.goingActivity = "ufoAbduction"
        // beginAbduction runs when AbductionScript completes and receives that script.
        addScript(AbductionScript()) { beginAbduction(lowerLevel, it) }
    }

    private fun beginAbduction(lowerLevel: Boolean, s: Script) {
        // The release continues only when the abduction script reports that it is not finished.
        if (!s.isFinished) {

            val activeArena = ufoState.script
            if (activeArena is UfoAbductingArena) {
                // The UFO state is cleared and reset only after the UFO's abducting arena script
                // is done.
                addCommand(WaitScriptCommand(activeArena))
            }

            enqueueCallback { resetCow(it) }
            addDelay(5_000L)

            val target = if (lowerLevel) villageInfo.lowerLevel.walkRange else villageInfo.backyard.walkRange
            cow.walkTarget = target

            val walkRange: FloatRange = cow.walkRange
            // The walk range is shifted by minus the cow width before a random release x is drawn
            // from it.
            walkRange.shiftBy(-cow.width)

            val at = walkRange.randomIn()
            // The facing depends on the sign of -at, so it follows which side of zero the release
            // point lies on.
            cow.direction = AngleUtil.toDirection(-at)
            val arena = ReleaseArena(Point2(at, cow.villageLevel.offset))
            arena.animRelease = "scene/abduction/release"
            addScript(arena) { runBustedCheck(lowerLevel, it) }
        }
    }

    private fun runBustedCheck(lowerLevel: Boolean, s: Script) {
        if (!s.isFinished) {
            // A release at the lower level always plays "busted"; a backyard release plays it half
            // the time.
            val flag = lowerLevel || Random.nextFloat() < 0.5f
            if (flag) {
                val start = StartMoveCommand()
                start.setLeg(cow.toDirectionalAngle(2))
                addCommand(start)
                val move = TurnCommand(2)
                addCommand(move)
                addPlayAnimationBlendless("scene/abduction/busted")
                enqueueCallback(::advanceCow)
                addScript(AnimalWalker.ExitOffscreenScript())
            }
        }
    }

    private fun advanceCow(it: Script) {
        cow.resetPose()
        // Moves the cow 143.7 times the projected scale in its facing direction; at a projected
        // scale of 0.5 that is 71.85.
        cow.worldX += AngleUtil.directionSign(cow.direction) * 143.7f * cow.getProjectedScale()
    }

    private fun resetCow(it: Script) {
        ufoState.clearScript()
        ufoState.resetActivity()
    }

    private fun updateState() {
        // The cow gets a random facing and the backyard walk range. When it is active or it is
        // winter, it only marks a return. Otherwise it either resets and moves at once, or waits
        // IDLE_DELAY with a return pending, with equal chance.
        arenaActor.flipState = AngleUtil.randomDirection()
        animal.walkTarget = villageInfo.backyard.walkRange
        if (cow.isActive || !cow.isNotWinter) {
            needsReturn = true
        } else {
            val action = Random.nextFloat()
            if (action < 0.5f) {
                animal.resetState()
                runAfterIdle()
            } else {
                needsReturn = true
                addDelay(Cattle.IDLE_DELAY)
            }
        }
    }

    private fun onWanderFinished(it: Script) {
        updateState()
    }

    class AbductionScript : AbductionArena() {
        init {
            endAnimation = "scene/abduction/lift"
            setStartAnimation("scene/abduction/fade")
        }

        override fun onEnterHook() {
            // Entering plays a random moo at volume 3 and queues "moo-02" at volume 4 under sound
            // id 4000.
            val moo = Cow.mooSounds.requireRandomElement()
            val sound = PlaySoundCommand("core/$moo")
            sound.setVolume(3f)
            addCommand(sound)
            val expectSound = PlaySoundCommand("core/" + Cow.moo02Sound)
            expectSound.setVolume(4f)
            expectSound.setSoundId(4000L)
            addCommand(expectSound)
        }
    }

    companion object
}
