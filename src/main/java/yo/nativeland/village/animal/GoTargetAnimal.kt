/*
 * Walks an animal to a fixed ArenaTarget by queuing commands on its command queue. On each update
 * it loads and shows the actor. It then does one of three things: places the actor on the target
 * at once when flag 1 is set or it is paused, turns it in place when the target is disabled, or
 * walks it to the target, first leaving the viewport and switching level when the target's level
 * differs. onThinkStep and those shortcuts call chooseNextCommand, which picks a random exit node
 * matching the current direction and turns, starts a TransitionScript, or runs the target's built
 * script before exiting.
 */
package yo.nativeland.village.animal

import kotlin.math.abs
import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.formatStackTrace
import rs.core.random.RndUtil
import rs.core.service.CrashReporter
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaLevel
import yo.lib.mp.gl.landscape.arena.ArenaResult
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.ArenaTarget
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.BaseVillageActivity
import yo.nativeland.village.DebugDestinationActor
import yo.nativeland.village.commands.GoCommand
import yo.nativeland.village.commands.IdleCommand
import yo.nativeland.village.commands.SetModeCommand
import yo.nativeland.village.map.VillageLevel

class GoTargetAnimal(private val target: ArenaTarget) : AnimalWalker("goTargetAnimal") {

    /**
     * Passed to SetModeCommand before each GoCommand, so setMoveType only affects walks queued by
     * later onUpdate calls.
     */
    private var moveType = "walk"
    /**
     * When true, onUpdate attaches debugActor to the actor's parent and places it at the walk
     * destination.
     */
    private var showActor = CoreConfig.debug
    /**
     * Lazy, so landscapeContext is read on first use; detachActor also touches it, which creates
     * it if it was never shown.
     */
    private val debugActor by lazy { DebugDestinationActor(landscapeContext) }
    /** Where this walker was made, reported with an unexpected target z. */
    private val constructionStack: Throwable? = Exception()
    /**
     * While true, onUpdate applies the target directly and picks the next command instead of
     * walking.
     */
    private var paused = false

    /**
     * Accepts every activity id, unlike TransitionScript, which rejects them all.
     */
    override fun resolveActivity(activityId: String): ArenaResult {
        return ArenaResult.PASS
    }

    /**
     * outLevel is a direction: for a VillageAnimal, up (3) or down (4) starts a TransitionScript,
     * and the same backyard/above_road guards as chooseNextCommand throw first; any other
     * direction, or a non-VillageAnimal, only queues a turn.
     */
    private fun goToLevel(outLevel: Int) {
        check(animal.villageLevel.levelId != ArenaLevel.LevelId.undefined)

        // This local shadows the inherited animal property; if the cast fails, up/down directions
        // fall through to the turn branch.
        val animal = arenaActor as? VillageAnimal
        if (animal != null && AngleUtil.isDownOrUpDirection(outLevel)) {
            if (outLevel == 3 && animal.villageLevel.levelId == VillageLevel.LevelId.BACKYARD) {
                CrashReporter.setString("animal.name", animal.name)
                CrashReporter.setString("target", target.toString())
                throw IllegalStateException("up from backyard")
            } else if (outLevel == 4 && animal.villageLevel.levelId == VillageLevel.LevelId.ABOVE_ROAD) {
                CrashReporter.setString("animal.name", animal.name)
                throw IllegalStateException("down from above_road")
            }
            startCommand(TransitionScript(outLevel))
        } else {
            // A turn is queued only when the direction differs, so a repeated call with the
            // current heading adds nothing.
            if (outLevel != direction2) addCommand(TurnCommand(outLevel))
        }
    }

    /**
     * The z check runs here because target.getZ needs arenaActor, which exists only once an actor
     * is attached; crash keys are set before throwing so the report holds the target, z and
     * construction stack.
     */
    override var actor: Actor
        get() = super.actor
        set(value) {
            super.actor = value
            val z = target.getZ(arenaActor)
            if (z > 2000f) {
                CrashReporter.setString("target", target.toString())
                CrashReporter.setFloat("resolvedZ", z)
                CrashReporter.setString("actor.name", actor.name)
                constructionStack?.let { CrashReporter.setString("construction stack", formatStackTrace(it)) }
                throw IllegalStateException("Unexpectedly large z")
            }
        }

    fun setMoveType(value: String) {
        moveType = value
    }

    fun setPaused(value: Boolean) {
        paused = value
    }

    override fun onThinkStep() {
        chooseNextCommand()
    }


    override fun detachActor() {
        debugActor.parent?.removeChild(debugActor)
    }


    /**
     * Loading and making the actor visible happen on every update, before any branch, so even the
     * paused shortcut shows a loaded actor.
     */
    override fun onUpdate() {
        if (!arenaActor.isLoaded) arenaActor.loadAsync()
        if (!arenaActor.isVisible) arenaActor.isVisible = true
        // Skips walking entirely: the actor is put on the target and the next step is chosen
        // immediately.
        if (hasFlag(1) || paused) {
            target.applyTo(arenaActor)
            chooseNextCommand()
            return
        }
        // A disabled target is reached by turning only: stand and face target.direction, then
        // choose the next command once already facing it.
        if (!target.enabled) {
            if (actor.direction != target.direction) {
                addCommand(animal.getPoseCommand(AnimalPose.STAND))
                addCommand(TurnCommand(target.direction))
            } else {
                chooseNextCommand()
            }
            return
        }

        // This block does not return, so the walk to the target below is queued after the level
        // switch and starts from the screen edge.
        if (target.level != ArenaLevel.LevelId.undefined &&
            target.level != animal.level) {
            // we need to hide the animal and see if we need to change direction
            addCommand(animal.getPoseCommand(AnimalPose.STAND))
            // Acts as a bias: the animal turns only if the opposite edge is more than 100 units
            // nearer. Example: 400 ahead and 250 behind gives 250+100=350<400, so it turns; with
            // 320 behind, 420 is not less than 400, so it keeps going.
            val speedInviewport = 100f
            var direction = animal.direction
            val rawLengthToEdgeThisWay = abs(animal.worldX - animal.getOffViewportWorldX(direction))
            val rawLengthToEdgeOppositeWay = abs(animal.worldX - animal.getOffViewportWorldX(AngleUtil.reverse(direction)))
            if (rawLengthToEdgeOppositeWay + speedInviewport < rawLengthToEdgeThisWay) {
                direction = AngleUtil.reverse(direction)
                addCommand(TurnCommand(direction))
            }
            addCommand(SetModeCommand(moveType))
            addCommand(GoCommand(Point2(animal.getOffViewportWorldX(direction), animal.worldZ)))
            // Queued after the GoCommand, so the animal disappears only after reaching the
            // off-viewport point.
            enqueueCallback {
                animal.isVisible = false
            }
            val frames = animal.getTransitionDelay(target.level)
            // A zero transition delay adds no wait between hiding and switching level.
            if (frames != 0L) {
                addDelay(frames)
            }
            enqueueCallback {
                // Throws if a cat already on a defined level is moved to another one.
                if (animal.level != ArenaLevel.LevelId.undefined && animal.level != target.level && animal.name == "cat") {
                    error("Unexpected cat level change")
                }
                animal.level = target.level
                // With direction d, the animal left at the d-side edge; setting direction to
                // reverse(d) puts worldX back at that same d-side edge, facing inward.
                animal.direction = AngleUtil.reverse(direction)
                // re-enter from the edge the animal left through
                animal.worldX = animal.getOffViewportWorldX(AngleUtil.reverse(animal.direction))
            }
        }

        // Inertia is switched off before queuing the walk, so the skeleton uses NO_INERTIA for
        // this transition.
        cmdTransition.inertia = SkeletonActor.InertiaMode.NO_INERTIA
        // resolvePosition yields both the x to reach and the direction passed to
        // setFollowDirection.
        val (targetX, direction) = target.resolvePosition(animal)
        val targetZ = target.getZ(animal)
        addCommand(animal.getPoseCommand(AnimalPose.STAND))
        addCommand(SetModeCommand(moveType))
        val command = GoCommand(Point2(targetX, targetZ))
        // The target flags map inversely onto the command: stopOnArrive disables pausing, and
        // keepDirection disables turning.
        command.setAllowPause(!target.stopOnArrive)
        command.setExact(target.immediate)
        command.setWalkMode(target.mode)
        command.setAllowTurn(!target.keepDirection)
        command.setFollowDirection(direction)
        addCommand(command)
        // An idle with argument 0 is queued after arrival, following the walk.
        addCommand(IdleCommand(0))
        if (showActor) {
            actor.requireParent().addChild(debugActor)
            // Offset by one in z from the destination point.
            debugActor.worldPositionXZ = Point2(targetX, targetZ + 1)
        }
    }

    /**
     * Picks one exit node at random among those whose matchesDirection accepts direction2; with
     * none, outLevel is null and no exit is taken.
     */
    private fun chooseNextCommand() {
        val outTargets = target.nodes
            .filter { it.matchesDirection(direction2) }.toTypedArray()
        val out = RndUtil.randomElementOrNull(outTargets)
        val outLevel = out?.index
        if (outLevel == 3 && animal.villageLevel.levelId == VillageLevel.LevelId.BACKYARD) {
            CrashReporter.setString("animal.name", animal.name)
            CrashReporter.setString("target.level", target.level.asString)
            CrashReporter.setString("target", target.toString())
            CrashReporter.setString("direction", AngleUtil.directionToString(direction2))
            // Folding from an empty string gives text starting with ", ", followed by each node.
            CrashReporter.setString("outDirections", target.nodes.fold("") { acc, node -> "$acc, $node" })
            throw IllegalStateException("up from backyard")
        } else if (outLevel == 4 && animal.villageLevel.levelId == VillageLevel.LevelId.ABOVE_ROAD) {
            CrashReporter.setString("animal.name", animal.name)
            CrashReporter.setString("target.level", target.level.asString)
            CrashReporter.setString("target", target.toString())
            CrashReporter.setString("direction", AngleUtil.directionToString(direction2))
            CrashReporter.setString("outDirections", target.nodes.fold("") { acc, node -> "$acc, $node" })
            throw IllegalStateException("down from above_road")
        } else if (target !is BaseVillageActivity) {
            if (outLevel != null) goToLevel(outLevel)
            commandQueue.processQueue()
        } else if (!target.isFinished()) { // script not finished, work on it
            if (outLevel != null) {
                goToLevel(outLevel)
                commandQueue.processQueue()
            }
        } else {
            // Before building the script, a defined target level must equal the animal's village
            // level, or this throws with both ids.
            if (target.level != ArenaLevel.LevelId.undefined) {
                val s = arenaActor as? VillageAnimal
                if (s != null && target.level != s.villageLevel.levelId) {
                    error("target.levelId=${target.level} mismatch to s.level.id=${s.villageLevel.levelId}, target=${target::class}")
                }
            }
            val script = target.buildScript(animal)
            if (script is ArenaScript) {
                // The walker's flagMask is copied only when the built script is an ArenaScript.
                script.flagMask = flagMask
            }
            // The exit chosen above is held back until the script finishes, so the animal leaves
            // only after the activity's script completes.
            script.onFinishCallback = {
                if (outLevel != null) {
                    goToLevel(outLevel)
                }
                commandQueue.processQueue()
            }
            startCommand(script)
        }
    }
}
