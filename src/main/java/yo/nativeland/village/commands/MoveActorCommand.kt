/*
 * Moves an arena actor either toward a destination or for a fixed number of animation steps, and
 * keeps its skeleton animation matched to the motion. The destination is a world point, or a
 * navigation node position plus an offset. setup() must run first: it records the start position
 * and its screen projection, snaps the move direction to a 45-degree bucket, and then either
 * starts a step move or picks and plays a walk animation, sometimes after a flip or turn
 * animation. update2() then runs each frame to advance the position through linear, projected or
 * transition-driven motion, and to check for arrival, step count, viewport exit or a finished
 * track. Most endings pass through stopMove(), which snaps the position, clears the hand track and
 * calls finish2().
 */
package yo.nativeland.village.commands

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt
import rs.core.AngleUtil
import rs.core.CoreConfig
import rs.core.service.CrashReporter
import rs.core.warn
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaDirections
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.human.HumanActor
import rs.lib.mp.spine.frame

open class MoveActorCommand : Command {
    companion object {
        /**
         * Builds a step-based command: a stepCount other than -1 makes setup() pin the actor and
         * go through startMove() instead of the destination path.
         */
        fun create(steps: Int): MoveActorCommand =
            MoveActorCommand().apply { stepCount = steps }
    }

    override val name3 = "move"

    /**
     * World destination; destination prefers it over finishNodeIndex, and startMove() overwrites
     * it with the computed end of the steps.
     */
    var finishPos: Point2? = null

    /**
     * -1 means no node target; otherwise destination is read from this navigation node and
     * stopMove() reports the turn for it.
     */
    var finishNodeIndex = -1

    /**
     * -1 disables step mode; any other value is the number of half animation cycles that
     * updateArrival() counts before stopping.
     */
    var stepCount = -1

    /**
     * When set, the pinned paths end the move through actor.exited() and stopMove() once the actor
     * is outside the viewport.
     */
    var checkExit = false

    /**
     * Only read while finishing a walk with completeOnEnd, where it allows stopping at the
     * half-cycle frame.
     */
    var autoTurn = true

    /**
     * Added to the node position in destination; it has no effect when finishPos is set.
     */
    var offset = Point2()

    private var speedOffset = 0f

    /**
     * With a destination that lies against direction2, this makes setup() play the move animation
     * at once instead of a flip animation first.
     */
    var forceFlip = false

    /**
     * When true, playAnim() and startMove() leave a track alone if it is already playing the same
     * animation.
     */
    private var keepCurrentAnimation = false

    private var paused = false

    /**
     * Time scale of the step animation; startMove() also divides the step distance by it.
     */
    var speed = 1f

    /**
     * When set, position is interpolated in world space from startPos to destination instead of
     * unprojecting the screen position, and stopMove() snaps to destination and zeroes the
     * transition vector.
     */
    var worldPositioned = false

    private var startPos = Point2(0f)

    /**
     * Screen-space start, current and finish points used by moveProjected(); viewFinish is only
     * set in setup() with a destination, or in startMove() for non-horizontal buckets.
     */
    private lateinit var viewStart: Point2

    private lateinit var viewPos: Point2

    private lateinit var viewFinish: Point2

    /**
     * Last loop position seen by crossedLoop(), in whole-track units (1.0 is one full cycle).
     */
    private var progress = 0f

    /**
     * Unit world direction of travel, used by update2() to build unpinned motion.
     */
    protected lateinit var worldOrt: Point2

    /**
     * When false, setup() plays no move animation at all.
     */
    private var allowFlip = true
    /**
     * When true, reaching the destination does not stop at once: looping is turned off and the
     * move ends at the end of the animation cycle.
     */
    var completeOnEnd = false

    /**
     * When set, stopMove() also stops track 0 and, for turn-ready actors or Grandma, track 1.
     */
    var stopTracksOnExit = false

    /**
     * Set once the destination is reached with completeOnEnd; update2() then only waits for the
     * end of the animation.
     */
    private var finishing = false

    /**
     * Move direction snapped to 45 degrees; it decides between linear and projected motion and
     * which directional animation is used.
     */
    private var angleBucket = 0

    /**
     * Frame at which the step animation began; updateArrival() counts steps from it.
     */
    private var startFrame = 0

    /**
     * Track frame at the previous update, used to detect the moment the half-cycle frame is
     * passed.
     */
    private var lastFrame = 0

    constructor()
    constructor(finishPos: Point2) : this() {
        this.finishPos = finishPos
    }

    constructor(finishNodeIndex: Int) : this() {
        this.finishNodeIndex = finishNodeIndex
    }

    constructor(finishNodeIndex: Int, offset: Point2) : this(finishNodeIndex) {
        this.offset = offset
    }

    val actor: ArenaActor
        get() = state2.arenaActor

    /**
     * For example, node position (10, 5) with offset (2, 0) gives (12, 5). Callers must check
     * hasDestination first, because this throws when neither target is set.
     */
    val destination: Point2
        get() {
            val finishPos = this.finishPos
            if (finishPos == null) {
                if (finishNodeIndex == -1) {
                    throw IllegalStateException("No destination")
                }
                return state2.nav.getNode(finishNodeIndex).position + offset
            }
            return finishPos
        }

    val hasDestination: Boolean
        get() = finishPos != null || finishNodeIndex != -1

    // estimated time left to reach the destination, NaN when there is none
    fun estimateTimeToFinish(): Float {
        // Pinned actors use only the x distance divided by strafeDistance, so the sign of the
        // result follows the direction of travel.
        if (!hasDestination) return Float.NaN
        if (actor.pinned) {
            return (destination.values[0] - actor.worldPosition.values[0]) / actor.strafeDistance
        }
        // Otherwise the time is distance / (moveScale * walkScale * velocity); for example,
        // distance 10, moveScale 1, walkScale 0.5 and velocity 2 give 10.
        val delta = destination - actor.worldPositionXZ
        val distance = sqrt(delta.values[0] * delta.values[0] + delta.values[1] * delta.values[1])
        var velocity = state2.cmdTransition.vector.length
        // With no transition velocity, an estimate is taken from animation progress, raised by 35%
        // under inertia.
        if (abs(velocity - 0f) < 1e-6f) {
            velocity = actor.animationProgress * 0.5f
            if (state2.cmdTransition.inertia == SkeletonActor.InertiaMode.INERTIA) {
                velocity *= 1.35f
            }
        }
        // A zero velocity returns 0 rather than dividing by zero.
        if (abs(velocity - 0f) < 1e-6f) return 0f
        return distance / (actor.moveScale * state2.walkScale * velocity)
    }

    /**
     * Splits track time into whole cycles and the fraction within the current one, then reports a
     * crossing when the stored progress lies in an earlier cycle or before the half while the
     * current time is past it. For example, stored 0.4 with time 0.6 returns true and stores 0.6;
     * stored 0.6 with time 1.2 gives relative progress -0.4, which also returns true.
     */
    private fun crossedLoop(track: SpineTrackEntry): Boolean {
        val animationTime = track.trackTime / track.trackDuration
        val frameTime = floor(animationTime)
        val currentTime = animationTime - frameTime
        val progress = this.progress - frameTime
        if (progress < 0 && currentTime >= 0 || progress < 0.5f && currentTime >= 0.5f) {
            this.progress = animationTime
            return true
        }
        return false
    }

    /**
     * Ends the move in a fixed order: final position, node turn, clearing of the hand track,
     * optional track stops, and finish2() last.
     */
    private fun stopMove() {
        if (worldPositioned) {
            state2.actor.worldPositionXZ = destination
            val vector = state2.cmdTransition.vector
            vector.values[0] = 0f
            vector.values[1] = 0f
            vector.values[2] = 0f
        }
        if (finishNodeIndex != -1) {
            state2.onTurn(finishNodeIndex)
        }
        // Track 1 is cleared in the name list, the track reference and the spine state together,
        // so the three stay consistent.
        if (actor.isTurnReady || actor is Grandma) {
            actor.trackNames[1] = ""
            actor.animationTracks[1] = null
            actor.spineObject.state.setEmptyAnimation(1, 0f)
        }

        if (stopTracksOnExit) {
            val track = actor.animationTracks[0]
            track?.stop()
            if (actor.isTurnReady || actor is Grandma) {
                val line = actor.animationTracks[1]
                line?.stop()
            }
        }

        finish2()
    }

    /**
     * Image-space delta from the start to the destination; it reads destination, so it needs a
     * destination.
     */
    private val moveVector: Point2
        get() = state2.getImageSpaceDelta(startPos, destination)


    private val unitMoveVector: Point2
        get() = moveVector.normalized()

    /**
     * Without a destination the current direction is kept. A human moving in a vertical bucket
     * keeps direction2; otherwise the sign of the image-space x delta decides the direction.
     */
    private val facingDirection: Int
        get() =
            if (!hasDestination) actor.direction
            else if (state2.actor is HumanActor)
                if (ArenaDirections.isVertical(angleBucket)) state2.direction2
                else AngleUtil.directionOf(moveVector.values[0])
            else AngleUtil.directionOf(moveVector.values[0])

    /**
     * The transition advances x; z is derived from how far x has moved along the
     * start-to-destination line, clamped to [0, 1]. For example, start (0, 0), destination (10, 4)
     * and worldX 5 give fraction 0.5 and z = 2.
     */
    private fun moveLinear(elapsedTime: Float) {
        state2.cmdTransition.update(elapsedTime, actor.strafeDistance)
        if (hasDestination) {
            val fraction = (actor.worldX - startPos.values[0]) / (destination.values[0] - startPos.values[0])
            actor.setWorldZ(
                startPos.values[1] + (destination.values[1] - startPos.values[1]) * fraction.coerceIn(0f, 1f)
            )
        }
    }

    /**
     * Advances in screen space along the bucket's direction vector, measures the travelled screen
     * distance against the total, and ends the move once the fraction reaches 1. For example, 50
     * of 100 screen units gives 0.5.
     */
    private fun moveProjected(elapsedTime: Float) {
        // diagonal motion
        val projector = actor.requireProjector()
        val dv = state2.arenaActor.getDirectionVector(angleBucket)
        val pos = viewPos + dv * elapsedTime
        val passed = pos - viewStart
        val maxDistance = sqrt(passed.values[0] * passed.values[0] + passed.values[1] * passed.values[1])
        val total = viewFinish - viewStart
        val totalDistance = sqrt(total.values[0] * total.values[0] + total.values[1] * total.values[1])
        val fraction = maxDistance / totalDistance
        viewPos = pos

        if (worldPositioned) {
            actor.worldPositionXZ = startPos + (destination - startPos) * fraction.coerceIn(0f, 1f)
        } else {
            val worldPos = projector.screenToWorld(pos)
            actor.worldPositionXZ = worldPos
        }

        if (fraction >= 1f) stopMove()
    }

    /**
     * Actors with diagonal animation use projected motion for every bucket except the horizontal
     * ones.
     */
    private fun moveStep(elapsedTime: Float) {
        if (state2.arenaActor.isDiagonalAnimation)
            if (ArenaDirections.isHorizontal(angleBucket)) moveLinear(elapsedTime) else moveProjected(elapsedTime)
        else moveLinear(elapsedTime)
    }

    /**
     * Tries animations in order: the directional path for two-sided humans, the activity path (or
     * its diagonal variant), walk_normal or walk_flip, then fallbackAnimationName. If none exists,
     * it throws with stateDump listing every attempt.
     */
    private fun playMoveAnim() {
        val human = state2.arenaActor
        var stateDump = ""
        fun trace(s: String) {
            stateDump += s
        }
        trace(
            "\ncmd=$name3" +
                "\nmoveMode=${state2.arenaActor.currentActivityType}" +
                "\nrenderer=${state2.landscapeView.stage.name}" +
                "\nactor=${state2.actor.name}" +
                "\ndisposed=${state2.arenaActor.isDisposed}" +
                "\nskeleton=${state2.arenaActor.spineObject.skelHash}" +
                "\nhandle=${state2.arenaActor.spineObject.getSkeletonHandle()}" +
                "\nisLoaded=${state2.arenaActor.spineObject.isLoaded}" +
                "\nuseOmnidirectionalMovement=${state2.arenaActor.isDiagonalAnimation}"
        )
        val actorProfile = state2.arenaActor.getActorProfile()
        // An actor counts as two-sided when its profile has non-null flags.
        val isTwoSided = actorProfile?.flags != null
        if (isTwoSided && human is HumanActor) {
            val animName = human.getActivityPath(human.directionSuffix2)
            state2.animationTracks.playTrackAnimation(0, AnimationData(animName))
            state2.isStopped = true
            return
        }

        var animName0 = state2.arenaActor.getActivityPath(state2.arenaActor.getActivityType())
        trace("\ntrying #1 animName=\"$animName0\"...")

        // The angle from horizontal comes from acos of |x| converted to degrees; for example, u =
        // (0.707, 0.707) gives 45. The diagonal name is only used if the skeleton has it.
        if (state2.arenaActor.isDiagonalAnimation) {
            val u = moveVector.normalized()
            val onTop = u.values[1] > -0.1f
            val angle = acos(abs(u.values[0])) * 57.29578f
            val animName1 = state2.getAnimationName(angle, onTop)
                ?: human.getActivityPath(ArenaDirections.getAngleName(angleBucket))
            if (human.spineObject.state.hasAnimation(animName1)) {
                animName0 = animName1
            }
        }
        if (state2.spineObject.state.hasAnimation(animName0)) {
            val actor1 = state2.arenaActor
            // With no current track-0 name, the direction is left to playAnim() alone.
            if (actor1.trackNames[0] == "") {
                playAnim(animName0)
                return
            }
            // GrandpaActor changes side through turnAround(); other actors get their direction
            // assigned.
            if (actor1 is GrandpaActor) {
                if (actor.direction != facingDirection) actor1.turnAround()
            } else actor1.direction = facingDirection

            playAnim(animName0)
            return
        }
        trace("\nfailed with animName=\"$animName0\"")

        // direction2 == 1 selects walk_normal, and any other value selects walk_flip.
        val mode2d = if (state2.direction2 == 1) "walk_normal" else "walk_flip"
        trace("\ntrying #2 animName=\"$mode2d\"...")
        if (state2.spineObject.state.hasAnimation(mode2d)) {
            state2.animationTracks.playTrackAnimation(0, AnimationData(mode2d, mix = 0f))
            state2.isStopped = true
            return
        }
        trace("\nfailed with animName=\"$mode2d\"")

        val modeOmni = state2.arenaActor.fallbackAnimationName
        trace("\ntrying #3 animName=\"$modeOmni\"...")
        if (state2.spineObject.state.hasAnimation(modeOmni)) {
            state2.animationTracks.playTrackAnimation(0, AnimationData(modeOmni))
            state2.isStopped = true
        } else { // print all executed paths in error.
            trace("\nfailed with animName=\"$modeOmni\"")
            throw IllegalStateException("${state2.actor.name}.setState() Can't find animation to move${stateDump}")
        }
    }

    /**
     * A change of facing always restarts the animation. Without a change, keepCurrentAnimation can
     * keep a matching track that is still playing.
     */
    private fun playAnim(animName: String) {
        val dir = facingDirection
        if (state2.actor.direction != dir) {
            state2.actor.direction = dir
        } else {
            val track = state2.arenaActor.animationTracks[0]
            val isPlaying =
                (track != null) && (track.animationName == animName) && (track.isPlaying)
            if (keepCurrentAnimation && isPlaying) return
        }
        val actor = state2.arenaActor
        val track1 = checkNotNull(
            state2.animationTracks.playTrackAnimation(
                0, AnimationData(animName, true, mix = 0f)
            )
        )
        // Except for running, the frame is aligned to the stand direction through
        // getFrameOffset().
        if (actor.currentActivityType != "run")
            track1.frame = actor.getFrameOffset(track1, actor.standDirection)
        // The hand track name is built from the last path segment; for example, "a/walk_45"
        // becomes "tracks/hand/walk_45/" plus handAnimationName.
        if (actor.isTurnReady || actor is Grandma) {
            val actorAnimName = animName.substringAfterLast("/")
            val track2 = state2.animationTracks.playTrackAnimation(
                1, AnimationData(
                    "tracks/hand/" + actorAnimName + "/" + (actor as HumanActor).handAnimationName,
                    true, mix = 0f
                )
            ) ?: return
            track2.frame = actor.getFrameOffset(track2, actor.standDirection)
        }
        // A zero-time update applies the new pose at once.
        state2.spineObject.update(0f)
    }

    /**
     * Requires a pinned actor. It restarts track 0 at the command's speed unless
     * keepCurrentAnimation keeps a matching track, then computes where the steps will end.
     */
    private fun startMove() {
        check(actor.pinned)
        val actorProfile = state2.arenaActor.getActorProfile()
        val isTwoSided = actorProfile?.flags != null
        val human = state2.arenaActor
        val animName =
            if (human is HumanActor && isTwoSided) {
                state2.isStopped = true
                human.getActivityPath(human.directionSuffix2)
            } else if (state2.arenaActor.isDiagonalAnimation) {
                human.getActivityPath(ArenaDirections.getAngleName(angleBucket))
            } else {
                state2.arenaActor.getActivityPath(state2.arenaActor.getActivityType())
            }

        val actor = state2.arenaActor
        val track = state2.arenaActor.animationTracks[0]
        val isPlaying =
            (track != null) && (track.animationName == animName) && (track.isPlaying)
        if (!keepCurrentAnimation || !isPlaying) {
            if (track != null && track.isPlaying) {
                track.stop()
            }
            val track1 = checkNotNull(
                state2.animationTracks.playTrackAnimation(
                    0,
                    AnimationData(animName, true, mix = 0f, timeScale = speed)
                )
            )
            // startFrame stays 0 for running; otherwise it is the stand-direction offset, shared
            // by the body and hand tracks.
            startFrame = 0
            if (actor.currentActivityType != "run") {
                startFrame = actor.getFrameOffset(track1, actor.standDirection)
            }
            track1.frame = startFrame
            if (actor.isTurnReady || actor is Grandma) {
                val actorAnimName1 = animName.substringAfterLast("/")
                val track2 = state2.animationTracks.playTrackAnimation(
                    1,
                    AnimationData(
                        "tracks/hand/" + actorAnimName1 + "/" + (actor as HumanActor).handAnimationName,
                        true, mix = 0f
                    )
                )
                track2?.frame = startFrame
            }
        }
        // calculate end point
        if (ArenaDirections.isHorizontal(angleBucket)) {
            val d = actor.getScaledWalkDistance(actor.firstTrack.trackDuration)
            finishPos = Point2(
                startPos.values[0] + d * stepCount / speed,
                finishPos?.let { it.values[1] } ?: startPos.values[1]
            )
        } else {
            // Other buckets offset the start point in screen space by one per-cycle offset per
            // step, and then unproject that point to get the world finish.
            val u = actor.getOffsetForDirection(angleBucket, actor.firstTrack.trackDuration)
            val projector = actor.requireProjector()
            val finish = projector.worldToScreen(startPos) + u * stepCount.toFloat() / speed
            finishPos = projector.screenToWorld(finish)
            viewFinish = finish
        }
        state2.spineObject.update(0f)
    }

    /**
     * Moves one step, then counts half cycles since startFrame as steps.
     */
    private fun updateArrival(elapsedTime: Float) {
        check(actor.pinned)
        moveStep(elapsedTime)

        // estimate track progress
        val track = actor.firstTrack
        // For example, frameCount 40 gives endFrame 20; with startFrame 5 and currentFrame 47, (47
        // - 5) / 20 is below 3 steps, so movement goes on.
        val endFrame = track.frameCount / 2
        val currentFrame = track.currentFrame
        val handleSteps = (currentFrame - startFrame) / endFrame
        if (handleSteps >= stepCount) {
            // x is snapped to the computed finish before stopping, so the position does not depend
            // on the frame timing.
            actor.worldX = destination.values[0]
            stopMove()
            return
        }
        if (checkExit && actor.isOutsideViewport()) {
            actor.exited()
            stopMove()
        }
    }

    override fun setup() {
        // Setup expects a shown actor. Otherwise the state is recorded, and in strict mode a
        // non-disposed actor throws.
        if (!state2.arenaActor.isShown) {
            CrashReporter.second.setString("actor.name", state2.actor.name)
            CrashReporter.second.setString("script.id", state2.scriptId)
            CrashReporter.second.setBoolean("script.isRunning", state2.isRunning)
            CrashReporter.second.setInt("finishNode", finishNodeIndex)
            CrashReporter.second.setBoolean("actor.isDisposed", actor.isDisposed)
            val e = IllegalStateException("Actor ${state2.arenaActor.name} is not spawned")
            if (CoreConfig.strictMode && !actor.isDisposed) {
                throw e
            }
            CrashReporter.second.recordException(e)
        }
        // Step mode pins the actor, which moves it by strafe and step motion instead of through
        // the transition.
        state2.arenaActor.pinned = stepCount != -1
        // A tiny positive value, so crossedLoop() starts inside the first cycle rather than in an
        // earlier (negative) one.
        progress = Float.MIN_VALUE

        val projector = actor.requireProjector()

        startPos = state2.positionRelativeToOrigin
        viewStart = projector.worldToScreen(startPos)
        viewPos = viewStart

        if (hasDestination) viewFinish = projector.worldToScreen(destination)
        // Without a destination, the direction is the x axis signed by the actor's facing.
        worldOrt = if (hasDestination)
            (destination - state2.positionRelativeToOrigin).normalized()
        else
            Point2(AngleUtil.toFactor(state2.actor.direction) * 1.0f, 0.0f)


        // atan2 gives radians, and 57.29578 converts them to degrees; for example, moveVector (1,
        // 1) gives 45 before snapping. Without a destination, the actor's start direction is used.
        angleBucket = if (hasDestination) ArenaDirections.snapTo45(
            atan2(
                moveVector.values[1], moveVector.values[0]
            ) * 57.29578f
        )
        else actor.startDirection

        // A pinned actor that starts outside the viewport leaves before any animation is set up.
        if (actor.pinned && checkExit && actor.isOutsideViewport()) {
            actor.exited()
            stopMove()
            return
        }

        // Step moves are handled entirely by startMove() and updateArrival().
        if (stepCount != -1) {
            startMove(); return
        }

        // A destination z above 2000 is recorded and rejected.
        if (hasDestination && destination.values[1] > 2_000f) {
            CrashReporter.second.setString("actor.name", state2.actor.name)
            CrashReporter.second.setFloat("z", destination.values[1])
            throw IllegalStateException("Unexpectedly large z")
        }
        state2.setCancelled(false)
        if (speedOffset > 1e-6f) {
            state2.setCancelled(false)
            offset = Point2.xAxis(speedOffset)
        }
        if (allowFlip) {
            state2.actor.isVisible = true

            // True when the move goes against direction2, so the actor has to flip before walking.
            val isNotOnStage = hasDestination && facingDirection != state2.direction2
            val toMove = (forceFlip || state2.isCancelled) && isNotOnStage

            // The move animation plays directly when the actor has no turn animation, needs no
            // flip, or the flip is forced; otherwise a flip animation runs first.
            if (!state2.arenaActor.isTurnAnimated || !isNotOnStage || toMove) playMoveAnim()
            else {
                val onTop = unitMoveVector.values[1] > -.1f
                val angle = acos(abs(unitMoveVector.values[0])) * 57.29578f
                val flipAnimName = state2.getAnimationName(angle, onTop)
                    ?: actor.getActivityPath(
                        ArenaDirections.getAngleName(
                            angleBucket
                        )
                    )
                // The pair links the current track-0 animation to the flip target; element 0 must
                // exist in the skeleton, and element 1 is played on track 0 when present.
                val animPair =
                    state2.resolveAnimations(state2.arenaActor.trackNames[0], flipAnimName)
                if (animPair != null) {
                    // A missing full flip only logs a warning under debug logging, and then falls
                    // through to flipWithCallback() below.
                    if (!state2.spineObject.state.hasAnimation(animPair[0])) {
                        if (state2.debugLogging || state2.arenaActor.trackDebug) {
                            warn("=== WARNING: ${state2.actor.name}: no full flip animation found from: \"${state2.arenaActor.trackNames[0]}\" to \"$flipAnimName\". Animation can look weird")
                        }
                    } else {
                        var flipEntry: SpineTrackEntry? = null
                        if (animPair.size > 1) {
                            flipEntry = state2.animationTracks.playTrackAnimation(
                                0,
                                AnimationData(animPair[1], false, true)
                            )
                        }
                        // once the flip is played, turn the actor around and start moving
                        flipEntry?.runOnComplete {
                            // The completion work is posted to the stage and run later, not inside
                            // the spine callback.
                            state2.landscapeView.stage.post {
                                state2.arenaActor.direction =
                                    AngleUtil.invertDirection(state2.arenaActor.direction)
                                // After a turn animation, the x velocity is set from turnSpeed and
                                // the facing, and walking also scales it by walkSpeed and the
                                // global time scale.
                                if (animPair[0] == state2.arenaActor.getActivityPath("turn")) {
                                    val vector = state2.cmdTransition.vector
                                    vector.values[0] = state2.turnSpeed *
                                        AngleUtil.toFactor(state2.direction2) / state2.cmdTransition.speed
                                    if (state2.arenaActor.currentActivityType == "walk") {
                                        val walkVector = state2.cmdTransition.vector
                                        walkVector.values[0] = walkVector.values[0] *
                                            (state2.arenaActor.walkSpeed * CoreConfig.timeScale)
                                    }
                                }
                                playMoveAnim()
                            }
                        }
                            ?: return
                        // setup() ends here; with a one-element pair no flip is played and no
                        // callback is registered.
                        return
                    }
                }
                // Only a HumanActor gets this flip with a callback into playMoveAnim(); other
                // actors start no animation here.
                val actor = state2.actor
                if (actor is HumanActor) {
                    actor.flipWithCallback(
                        onTop,
                        flipAnimName
                    ) { playMoveAnim() }
                }
            }
        }
    }


    override fun update2(elapsedTime: Float) {
        // Positions beyond 20000 on either axis are recorded with context and then raised as an
        // error.
        if (abs(actor.worldX) > 2e4f || abs(actor.worldZ) > 2e4f) CrashReporter.second.run {
            setString("actor", actor.name)
            setString("script", state2.scriptId)
            setFloat("worldX", actor.worldX)
            setFloat("worldZ", actor.worldZ)
            setBoolean("toCheckExit", checkExit)
            setString("view.transform", state2.landscapeContext.view.transform.toString())
            error("worldX or worldZ is out of bounds")
        }
        // Caps the step at 0.1 s; for example, a 0.25 s frame moves the actor as if 0.1 s had
        // passed.
        val elapsedTime = min(elapsedTime, 0.1f)

        if (paused) return
        val track = actor.animationTracks[0]
        // A track that is not playing ends the command through finish2().
        if (track != null && track.isPlaying) {
            require(track.timeScale > 1e-4f) { "time scale is 0" }
            if (prepared && crossedLoop(track)) {
                finish2(); return
            }
            // Step moves are driven only by updateArrival().
            if (stepCount != -1) {
                updateArrival(elapsedTime); return
            }
            if (finishing) {
                val frame = track.currentFrame
                val endFrame = track.frameCount / 2
                if (completeOnEnd) {
                    if (actor.currentActivityType == "walk" && actor.isWalkReady() && autoTurn) {
                        // Stops when the half-cycle frame is passed between two updates, or when
                        // the track completes; for example, endFrame 20, lastFrame 18 and frame
                        // 21.
                        if ((lastFrame <= endFrame && endFrame <= frame) || track.isComplete) {
                            track.stop()
                            if (actor.isTurnReady || actor is Grandma) {
                                val trackL = state2.spineObject.state.getCurrent(1)
                                trackL?.stop()
                            }
                            stopMove()
                            return
                        }
                    } else if (track.isComplete || !track.isPlaying) {
                        stopMove()
                        return
                    }
                }
                lastFrame = frame
            } else {
                // Projected diagonal motion ends itself in moveProjected(), so only other cases
                // are checked here.
                val rejectAnimation =
                    state2.arenaActor.isDiagonalAnimation && !ArenaDirections.isHorizontal(angleBucket)
                if (hasDestination && !rejectAnimation) {
                    val destDelta = state2.toImageSpace2(destination) - state2.toImageSpace2(startPos)
                    val currentPos = state2.toImageSpace2(state2.positionRelativeToOrigin)

                    val pos = (currentPos - state2.toImageSpace2(startPos))

                    // Ratio of image-space distance travelled to the total distance; for example,
                    // 30 of 40 gives 0.75 and movement goes on.
                    val dd = sqrt(pos.values[0] * pos.values[0] + pos.values[1] * pos.values[1]) /
                        sqrt(destDelta.values[0] * destDelta.values[0] + destDelta.values[1] * destDelta.values[1])

                    if (dd >= 1f) {
                        state2.cmdTransition.advance(elapsedTime)
                        if (!completeOnEnd) {
                            stopMove()
                            return
                        }
                        // Turning looping off and wrapping track time into the current cycle makes
                        // the track end at the close of this cycle.
                        finishing = true
                        track.setLoop(false)
                        track.setTrackTime(track.trackTime % track.trackDuration)
                    }
                }
            }
            if (actor.pinned) {
                moveStep(elapsedTime)
                if (checkExit && actor.isOutsideViewport()) {
                    actor.exited()
                    stopMove()
                    return
                }
            } else {
                // Forward motion along worldOrt scaled by animation progress, plus a sideways part
                // along the perpendicular (-z, x) scaled by speedMultiplier and facing; for
                // example, worldOrt (1, 0) has perpendicular (0, 1).
                val newPosition = worldOrt * actor.animationProgress + Point2(-worldOrt.values[1], worldOrt.values[0]) * (state2.speedMultiplier * AngleUtil.toFactor(
                    state2.direction2
                ))
                state2.cmdTransition.moveTo(newPosition, state2.cmdTransition.speed, elapsedTime)
                state2.cmdTransition.advance(elapsedTime)
            }
            // Stored for the half-cycle check in the next update.
            lastFrame = track.currentFrame
        } else {
            finish2()
        }
    }
}
