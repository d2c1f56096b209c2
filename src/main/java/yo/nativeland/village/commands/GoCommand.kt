/*
 * Plans a walk of an arena actor to a navigation node plus offset, to a fixed point, to an x at
 * the current depth, or with no target at all. Setters and public fields are set before setup,
 * which measures the distance and angle to the destination and decides whether a turn, a gait
 * transition or a start command is needed. When the walk must stop at the end, setup counts whole
 * steps so the stop lands near the goal. The planned sub-commands are inserted at index 0 of the
 * state's command queue, and the command then finishes itself.
 */
package yo.nativeland.village.commands

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt
import rs.core.AngleUtil
import rs.core.formatStackTrace
import rs.core.logMessage
import rs.core.service.CrashReporter
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaDirections
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.command.PlayAnimationCommand
import yo.lib.mp.gl.landscape.arena.command.RunScriptCommand
import yo.lib.mp.gl.landscape.arena.walk.WalkTarget
import yo.nativeland.village.animal.AnimalPose
import yo.nativeland.village.animal.AnimalWalker
import yo.nativeland.village.animal.VillageAnimal
import yo.nativeland.village.cow.Cow
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.human.HumanActor
import yo.nativeland.village.human.RotateHumanCommand
import yo.nativeland.village.human.ScriptHuman

class GoCommand : Command {

    /**
     * Null until a point constructor sets it or setup derives it from targetIndex; a NaN second
     * coordinate means the actor's current depth is kept.
     */
    private var destination: Point2? = null
    /**
     * -1 means no navigation node; otherwise setup reads the node's position each time it runs.
     */
    private val targetIndex : Int
    private val offset : Point2
    /**
     * When true and a distance is known, setup counts steps and appends a stop command so the walk
     * ends near the destination.
     */
    private var stopAtEnd : Boolean = false
    /**
     * Lowers the finish threshold from 5 to 0.000001, forces CLOSEST_TO_DST, and scales speed so
     * the chosen step count covers the distance.
     */
    @JvmField var exact : Boolean = false
    @JvmField var waitCycle : Boolean = false
    /**
     * 0 means no final facing; a non-zero value that differs from the walking direction adds a
     * step or turn command toward it after the move.
     */
    @JvmField var followDirection : Int = 0
    /**
     * Passed to each MoveActorCommand as checkExit, and it also lets a command built without a
     * target pass setup's check.
     */
    @JvmField var continuous: Boolean = false
    /**
     * 0 means unset, and setup picks a random leg when the actor has a start animation.
     */
    private var leadingLeg : Int = 0
    /**
     * This is false only for the no-argument constructor.
     */
    private var hasTarget: Boolean = true
    @JvmField var allowPause = true
    @JvmField var allowTurn = true
    @JvmField var walkMode = WalkTarget.CLOSEST_TO_DST
    /**
     * Takes the first path segment up to '/', so run/loop gives run, and falls back to the current
     * activity when that part is empty.
     */
    private val actorTargetName: String
        get() {
            val segmentName = state2.arenaActor.pathSegments()[0].substringBefore('/')
            return if (segmentName.isEmpty()) state2.arenaActor.currentActivityType else segmentName
        }

    /**
     * Constructor with node index.
     *
     * @param targetIndex navigation node index to go, or -1
     * @param offset offset from the node position
     */
    constructor(targetIndex: Int, offset: Point2) : super() {
        this.targetIndex = targetIndex
        this.offset = offset
    }

    constructor(targetIndex: Int) : this(targetIndex, Point2())

    /**
     * The -1 node index makes setup keep this destination instead of recomputing it from a node.
     */
    constructor(finishPos: Point2) : this(-1, Point2()) {
        destination = Point2(finishPos)
    }

    /**
     * setup replaces the NaN second coordinate with the actor's worldZ, so only x is targeted.
     */
    constructor(x: Float) : this(-1, Point2()) {
        destination = Point2(x, Float.NaN)
    }

    /**
     * Without a target, setup requires continuous to be set first, or its check fails.
     */
    constructor() : this(-1, Point2()) {
        hasTarget = false
    }

    /**
     * Chooses how each state acts on a new direction: AnimalWalker queues a TurnCommand,
     * ScriptHuman queues a StepSoundCommand, and any other state adds nothing.
     */
    private fun addActorStepCommand(list: MutableList<Command>, targetDirection: Int) {
        val state = this.state2
        if (state is AnimalWalker) {
            list.add(state.TurnCommand(targetDirection))
        } else if (state is ScriptHuman) {
            list.add(state.StepSoundCommand(targetDirection))
        }
    }

    /**
     * Returns the stop-data leg part for the leg that is forward after stepCount steps. The leg is
     * the leading leg if it is set and supported, otherwise the stand direction. Its base index
     * plus stepCount, taken mod 2, alternates the leg, so base 1 with 3 steps gives 0 and with 4
     * steps gives 1.
     */
    private fun getStepOffset(stepCount: Int): Float {
        require(stepCount >= 0) {"Unexpected stepCount"}
        val actor = state2.arenaActor
        val leg : Int = if (!actor.hasLeadingLeg() || leadingLeg == 0) {
            actor.standDirection
        } else {
            leadingLeg
        }

        check(leg != 0) {"leadingLeg undefined"}
        val legBase = (AngleUtil.toBaseIndex(leg) + stepCount) % 2
        val angleIndex = AngleUtil.toAngleIndex(AngleUtil.wrapIndex(legBase))
        val stopData = checkNotNull(actor.walkStateStopData)
        return (stopData.getLegPart(actor.toDirectionalAngle(angleIndex)) as Number).toFloat()
    }

    fun setAllowPause(allowPause: Boolean) {
        this.allowPause = allowPause
    }

    fun setExact(exact: Boolean) {
        this.exact = exact
    }

    fun setLeadingLeg(leadingLeg: Int) {
        // The check runs only when the value changes, so setting the same leg again skips it, and
        // a change requires a start_left animation to exist.
        if (this.leadingLeg != leadingLeg) {
            this.leadingLeg = leadingLeg
            check(state2.arenaBase.state.hasAnimation(state2.arenaActor.resolveAnimationName("start_left"))) { "start animation is available for one leg only" }
        }
    }

    /**
     * Used when walk animation is looped and control is required to start next input animation at particular location.
     */
    fun setWalkMode(walkMode: WalkTarget) {
        this.walkMode = walkMode
    }

    fun setFollowDirection(value: Int) {
        this.followDirection = value
    }

    fun setContinuous(continuous: Boolean) {
        this.continuous = continuous
    }

    fun setAllowTurn(value: Boolean) {
        allowTurn = value
    }

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    fun setStopAtEnd(value: Boolean) {
        stopAtEnd = value
    }

    /**
     * Rejects a destination whose second coordinate exceeds 2000 before setup, recording the actor
     * name and the value with CrashReporter.
     */
    override fun onStart() {
        val d = this.destination
        if (d != null) {
            if (d.data[1] > 2000f) {
                CrashReporter.setString("actor.name", state2.actor.name)
                CrashReporter.setFloat("z", d.data[1])
                throw IllegalStateException("Unexpectedly large z")
            }
        }
    }

    override val name3: String
        get() {
            // A -1 index shows the destination point; any other index shows the node and the
            // offset.
            return if (targetIndex == -1) {
                "go($destination, stop=$stopAtEnd, exact=$exact, waitCycle=$waitCycle)"
            } else {
                "go($targetIndex, offset=$offset, stop=$stopAtEnd, exact=$exact, waitCycle=$waitCycle)"
            }
        }

    override fun setup() {
        // A node destination is rebuilt from the node position plus offset on every setup.
        if (targetIndex != -1) {
            destination = Point2(state2.nav.getNode(targetIndex).position.plus(offset))
        }
        val actor = state2.arenaActor
        require(actor.isSpawned) { "Actor " + actor.name + " is not spawned" }
        actor.resetStandDirection()
        // A command without a target is allowed only when continuous is set; otherwise this throws
        // IllegalStateException.
        check(hasTarget || continuous)
        val sequence = ArrayList<Command>()
        val animalWalker = state2 as? AnimalWalker
        // An animal that is not already standing first gets a pose command to STAND, placed first
        // in the sequence.
        if (animalWalker != null) {
            if (animalWalker.animal.pose != AnimalPose.STAND) {
                sequence.add(animalWalker.animal.getPoseCommand(AnimalPose.STAND))
            }
        }
        // Crossfade lets the step counting below advance one step at a time instead of two.
        val isCrossfade = allowPause && actor.isWalkReady()
        // The random leading leg goes through setLeadingLeg, so it also triggers the start_left
        // check.
        if (leadingLeg == 0 && actor.hasStartAnimation) {
            setLeadingLeg(AngleUtil.randomLeg())
        }
        val d = destination
        if (d != null && d.data[1].isNaN()) {
            // keep the current depth when only x is given
            d.data[1] = actor.worldZ
        }
        var direction = actor.direction
        var targetAngle = ArenaDirections.getFlipAngle(direction)
        var d2: Float
        val flipped: Boolean
        val pos: Point2?
        if (d != null) {
            // pos is the destination relative to the actor's origin-relative position; a length of
            // at most one unit snaps the actor onto d and finishes with nothing queued.
            pos = d.minus(state2.positionRelativeToOrigin)
            if (sqrt(pos.data[0] * pos.data[0] + pos.data[1] * pos.data[1]) <= 1f) {
                actor.worldPositionXZ = d
                finish2()
                return
            }
            val imageDelta = state2.getImageSpaceDelta(state2.actor.worldPositionXZ, d)
            // Direction and angle come from the image-space delta, while the distance below comes
            // from the world delta pos.
            direction = AngleUtil.toDirection(imageDelta.data[0])
            // radians to degrees
            targetAngle = ArenaDirections.normalizeAngle(atan2(imageDelta.data[1], imageDelta.data[0]) * 57.29578f)
            // flipped records that the walk heads opposite the current facing, and forceFlip later
            // receives its negation.
            flipped = AngleUtil.toDirection(imageDelta.data[0]) != actor.direction
            // For pos (30, 40), d2 is 50; if the angle counts as horizontal, only the x part is
            // used, giving 30.
            d2 = sqrt(pos.data[0] * pos.data[0] + pos.data[1] * pos.data[1])
            if (ArenaDirections.isHorizontal(targetAngle)) {
                d2 = abs(pos.data[0])
            }
            // This repeats the z guard from onStart after a node-based destination has been
            // computed, and also records the construction stack when one was captured.
            if (d.data[1] > 2000f) {
                CrashReporter.setString("actor.name", state2.actor.name)
                CrashReporter.setFloat("z", d.data[1])
                val throwable = this.creationTrace
                if (throwable != null) CrashReporter.setString("construction stack", formatStackTrace(throwable))
                throw IllegalStateException("Unexpectedly large z")
            }
        } else {
            // With no destination, NaN makes every distance comparison below false, so both the
            // early finish and the step counting are skipped.
            d2 = Float.NaN
            flipped = false
            pos = null
        }
        val position = state2.positionRelativeToOrigin

        logMessage("CommandGo(), pos=$position, dst=$d, actor.name=${actor.name}, angle8=$targetAngle")
        val skeleton = state2.arenaActor.skeletonDescriptor
        val current = skeleton?.flags
        val needAnimateTurn = current != null
        val isHuman = actor is HumanActor
        var isTurnNeeded = false
        // Only humans with skeleton flags can animate a turn. Vertical motion requires the flags
        // to be enabled, and any change of angle sets isTurnNeeded so that a RotateHumanCommand
        // runs before the walk.
        if (isHuman && current != null) {
            if (ArenaDirections.isVertical(targetAngle) && !current.enabled) {
                throw IllegalStateException("CommandGo attempting vertical angle motion")
            }
            val currentAngle = actor.currentAngle
            logMessage("CommandGo(), angle8=$targetAngle, currentAngle8=$currentAngle")
            if (needAnimateTurn) {
                isTurnNeeded = targetAngle != currentAngle
            }
        }
        // turnNeeded covers a direction change on the way, and turnThroughCommand covers a
        // required final facing; setting allowTurn to false disables both.
        val turnNeeded = d2 > 0.000001f && direction != state2.direction2 && allowTurn
        val turnThroughCommand = followDirection != 0 && direction != followDirection && allowTurn

        // The actor is close enough at under 5 units, or under 0.000001 when exact, so with exact
        // false a distance of 4 finishes with nothing queued; a pending final facing overrides
        // this.
        if (!turnThroughCommand && d2 < (if (exact) 0.000001f else 5f)) {
            finish2()
            return
        }
        val startMoveCommand: StartMoveCommand?
        if (isTurnNeeded) {
            startMoveCommand = StartMoveCommand()
            startMoveCommand.setLeg(actor.toDirectionalAngleAlt(2))
        } else if (state2.arenaActor.hasLeadingLeg() || turnNeeded) {
            startMoveCommand = StartMoveCommand()
            startMoveCommand.setLeg(leadingLeg)
        } else {
            startMoveCommand = null
        }
        var totalLength = 0f
        var steps: Int
        var speedFactor: Float
        var last_end: Float
        if (stopAtEnd && !d2.isNaN()) {
            // The end animation falls back from stop to end and, for humans, to the gait name plus
            // _end.
            var end = state2.arenaActor.resolveAnimationName("stop")
            if (!state2.arenaBase.state.hasAnimation(end)) {
                end = state2.arenaActor.resolveAnimationName("end")
            }
            if (!state2.arenaBase.state.hasAnimation(end) && isHuman) {
                end = actor.resolveAnimationName(actor.currentGait() + "_end")
            }
            val walkTrackName = actor.resolveAnimationName(actor.walkTrackName())
            val stepDuration = actor.spineObject.state.getAnimationDuration(walkTrackName)
            // The step duration must exceed 0.001, and NaN also fails this test.
            if (!(stepDuration > 0.001f)) {
                throw IllegalArgumentException("Failed requirement.")
            }
            last_end = state2.arenaActor.getAnimationOffset(end)
            val startData = actor.walkStateStartData
            if (startData != null && startMoveCommand != null) {
                // The start animation's leg part counts toward the distance only when a start
                // command will be queued.
                totalLength = (startData.getLegPart(leadingLeg) as Number).toFloat()
            }
            val stopData = actor.walkStateStopData
            if (actor.isWalkLooped && stopData != null) {
                val stepLengthAbsolute = abs(actor.getScaledWalkDistance(stepDuration))
                // With crossfade the count moves one step at a time; otherwise steps go in pairs,
                // which keeps the parity and so the leg chosen by getStepOffset.
                val stepIncrement = if (isCrossfade) 1 else 2
                // With d2 100, totalLength 10, step length 20 and increment 2, 90 / 40 truncates
                // to 2, giving 4 steps.
                steps = ((d2 - totalLength) / (stepIncrement * stepLengthAbsolute)).toInt() * stepIncrement
                last_end = getStepOffset(steps)
                // Continuing the example, a stop offset of 5 gives a length before the goal of 10
                // + 80 + 5 = 95.
                var walkLengthBeforeDst = totalLength + steps * stepLengthAbsolute + last_end
                val stepsAfterDst: Int
                val endAfterDst: Float
                val walkLengthAfterDst: Float
                // Falling short adds one more increment to form the overshooting candidate, for
                // example 6 steps reaching 10 + 120 plus its own offset.
                if (walkLengthBeforeDst < d2) {
                    stepsAfterDst = steps + stepIncrement
                    endAfterDst = getStepOffset(stepsAfterDst)
                    walkLengthAfterDst = totalLength + stepsAfterDst * stepLengthAbsolute + endAfterDst
                } else {
                    stepsAfterDst = steps
                    endAfterDst = last_end
                    walkLengthAfterDst = walkLengthBeforeDst
                }
                // If the truncated count already passes the goal, the shorter candidate is moved
                // back by one increment.
                if (steps > 0 && walkLengthBeforeDst > d2) {
                    steps -= stepIncrement
                    last_end = getStepOffset(steps)
                    walkLengthBeforeDst = totalLength + steps * stepLengthAbsolute + last_end
                }
                // The overshooting candidate must reach d2; otherwise the lengths are recorded
                // with CrashReporter and an exception is thrown.
                if (walkLengthAfterDst < d2) {
                    CrashReporter.setFloat("walkLengthAfterDst", walkLengthAfterDst)
                    CrashReporter.setFloat("length", d2)
                    CrashReporter.setFloat("stepLength", stepLengthAbsolute)
                    CrashReporter.setFloat("walkLengthBeforeDst", walkLengthBeforeDst)
                    throw IllegalStateException("CommandGo, walkLengthAfterDst > xDistance")
                }
                var actualWalkMode = walkMode
                if (exact) {
                    actualWalkMode = WalkTarget.CLOSEST_TO_DST
                }
                // choose between stopping before and after the destination
                if (walkLengthBeforeDst < d2) {
                    // AFTER_DST always takes the longer candidate here, while CLOSEST_TO_DST takes
                    // it only when its error is smaller. With 95 and 135 for a distance of 100, an
                    // error of 5 beats 35, so 4 steps stay.
                    if (actualWalkMode == WalkTarget.AFTER_DST || (actualWalkMode == WalkTarget.CLOSEST_TO_DST && abs(
                            walkLengthAfterDst - d2
                        ) < abs(walkLengthBeforeDst - d2))
                    ) {
                        last_end = endAfterDst
                        steps = stepsAfterDst
                    }
                }
                // In exact mode the speed is scaled so the chosen length fits, so 95 / 100 gives
                // 0.95; otherwise the speed stays at 1.
                speedFactor = if (exact) (totalLength + steps * stepLengthAbsolute + last_end) / d2 else 1f
            } else {
                // Steps of -1 mean that no counted move command is added later.
                speedFactor = 1f
                steps = -1
            }
        } else {
            last_end = 0f
            speedFactor = 1f
            steps = -1
        }
        if (startMoveCommand != null) {
            startMoveCommand.setSpeed(speedFactor)
        }
        if (isTurnNeeded) {
            // we turn before go
            sequence.add(RunScriptCommand(RotateHumanCommand(targetAngle)))
            if (startMoveCommand != null) {
                sequence.add(startMoveCommand)
            }
        } else {
            // A turning walk or run whose path names the other gait plays a transition first:
            // run/from_walk while walking and run/to_walk while running, both aimed at d.
            if (turnNeeded && state2.frames.hasTrack(0) && listOf("walk", "run").contains(actorTargetName)
                && state2.arenaActor.currentActivityType != actorTargetName
            ) {
                val activityType = state2.arenaActor.currentActivityType
                if (activityType == "walk") {
                    sequence.add(
                        PlayAnimationCommand("run/from_walk").also {
                            it.target = d
                        })
                } else if (activityType == "run") {
                    sequence.add(PlayAnimationCommand("run/to_walk").also { it.target = d })
                }
            }
            if (turnNeeded) {
                // actor turns on-the-fly
                addActorStepCommand(sequence, direction)
            }
            if (startMoveCommand != null) {
                sequence.add(startMoveCommand)
            }
        }

        // Turns are disabled for village animals around the queued moves, and the matching
        // re-enable is appended after them.
        val disableTurnSequence = state2.actor is VillageAnimal
        if (disableTurnSequence) {
            sequence.add(DisableTurnsCommand(true))
        }
        if (stopAtEnd && pos != null) {
            // endOffset is the unit vector toward the goal scaled by the stop's offset, and exact
            // non-looped walks enlarge it by 1.4.
            var endOffset = pos.copy().normalize().multiply(last_end)
            if (exact && !actor.isWalkLooped) {
                endOffset = endOffset.multiply(1.4f)
            }
            // When a final facing is required, node targets move to their offset minus endOffset,
            // then the actor steps toward followDirection, and exact mode adds a second move.
            if (turnThroughCommand) {
                val moveCommand = MoveActorCommand()
                moveCommand.finishNodeIndex = targetIndex
                if (targetIndex != -1) {
                    moveCommand.offset = offset.minus(endOffset)
                }
                moveCommand.finishPos = d
                moveCommand.completeOnEnd = true
                moveCommand.autoTurn = allowPause
                moveCommand.forceFlip = !flipped
                moveCommand.checkExit = continuous
                sequence.add(moveCommand)
                addActorStepCommand(sequence, followDirection)
                if (exact) {
                    val moveCommand2 = MoveActorCommand()
                    moveCommand2.finishNodeIndex = targetIndex
                    if (targetIndex != -1) {
                        moveCommand2.offset = offset.minus(endOffset)
                    }
                    moveCommand2.finishPos = d
                    moveCommand2.checkExit = continuous
                    sequence.add(moveCommand2)
                }
            } else if (steps > 0) {
                // Otherwise a counted move of the chosen steps runs at the computed speed factor.
                val moveCommand2 = MoveActorCommand.create(steps)
                moveCommand2.finishPos = d
                moveCommand2.speed = speedFactor
                moveCommand2.checkExit = continuous
                moveCommand2.worldPositioned = exact
                sequence.add(moveCommand2)
            }
            val stopMoveCommand: StopMoveCommand
            if (d != null) {
                // When an exact, non-looped goal is closer than the stop's own offset, the stop
                // gets the ratio, so d2 30 with last_end 60 passes 0.5.
                if (exact && d2 < last_end && !actor.isWalkLooped) {
                    stopMoveCommand = StopMoveCommand(exact, d, d2 / last_end)
                    stopMoveCommand.setSpeedFactor(speedFactor)
                    sequence.add(stopMoveCommand)
                } else {
                    stopMoveCommand = StopMoveCommand(exact, d)
                    stopMoveCommand.setSpeedFactor(speedFactor)
                    sequence.add(stopMoveCommand)
                }
            }
        } else {
            // Without a stop, a single move targets the node plus offset or the fixed point, and a
            // -1 node from the (index, offset) constructor has no point and fails checkNotNull.
            val moveCommand = MoveActorCommand()
            moveCommand.worldPositioned = exact
            if (hasTarget) {
                if (targetIndex != -1) {
                    moveCommand.finishNodeIndex = targetIndex
                    moveCommand.offset = offset
                } else {
                    checkNotNull(d) { "Unexpected destination" }
                    moveCommand.finishPos = d
                }
            }
            moveCommand.checkExit = continuous
            moveCommand.completeOnEnd = waitCycle
            moveCommand.autoTurn = allowPause
            sequence.add(moveCommand)
            if (turnThroughCommand) {
                addActorStepCommand(sequence, followDirection)
            }
        }
        // Walks that are not looped, not stopping and not exact, and that asked for waitCycle,
        // also wait on the tracks: half a cycle for GrandpaActor and Cow, a full cycle otherwise.
        if (!actor.isWalkLooped && !stopAtEnd && !exact && waitCycle) {
            val waitTracksCommand = WaitTracksCommand()
            if (actor is GrandpaActor || actor is Cow) {
                waitTracksCommand.setWaitHalfCycle(true)
            } else {
                waitTracksCommand.setWaitCycle(true)
            }
            sequence.add(waitTracksCommand)
        }
        if (disableTurnSequence) {
            sequence.add(
                DisableTurnsCommand(
                    false
                )
            )
        }
        // The plan is inserted at index 0 of the queue before this command finishes, and the
        // sub-commands carry out the walk.
        state2.commandQueue.addAllAt(0, sequence)

        finish2()
    }
}
