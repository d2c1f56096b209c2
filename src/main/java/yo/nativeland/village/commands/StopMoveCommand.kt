/*
 * Plays an actor's stop animation and brings the actor to rest, optionally at an exact x
 * destination. setup runs first: it records the start position, chooses a stop animation through a
 * chain of fallbacks, can shorten it by trimFactor, starts a hand track for some human actors and,
 * for diagonal non-horizontal angles, works out the end position. update2 moves the actor each
 * frame until walkStateStopIndex, compensates for speedFactor on pinned actors and, in exact
 * non-pinned mode, eases x onto the destination. Once track 0 completes within bounds, finishStop
 * snaps the position, clears the hand track and calls finish2.
 */
package yo.nativeland.village.commands

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin
import rs.core.AngleUtil
import rs.core.debug
import rs.core.severe
import rs.core.service.CrashReporter
import rs.lib.mp.math.Point2
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.gl.landscape.arena.ArenaDirections
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.walk.ArenaWalkLookup
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.grandpa.GrandpaActor
import yo.nativeland.village.human.HumanActor

/**
 * exact asks for the actor to end at legacyDestination's x; a NaN trimFactor means the stop
 * animation plays at full length.
 */
class StopMoveCommand(private val exact: Boolean, private val legacyDestination: Point2, private val trimFactor: Float = Float.NaN) : Command() {
    /**
     * Builds a non-exact stop, so the origin destination only shows up in the name and in the sign
     * test.
     */
    constructor() : this(false, Point2(0f, 0f))

    /**
     * Leg used for the stop step; for pinned actors setup replaces it with one derived from the
     * stand direction.
     */
    private var leg = 1

    private lateinit var startPos: Point2
    private var angle8 = 0
    private var speedFactor = 1f

    /**
     * World position where a diagonal, non-horizontal stop ends; null otherwise.
     */
    private var screenDestination: Point2? = null
    /**
     * setup sets it on every path that starts an animation; finishStop checks isInitialized
     * because setup can return without one.
     */
    private lateinit var track: SpineTrackEntry
    override val name3: String get() {
        return commandName
    }

    private val commandName = "stopMove(isExact=$exact, dst=$legacyDestination, trimFactor=$trimFactor)"

    /**
     * Candidate names in the order setup tries them when nothing was chosen earlier; the first one
     * the skeleton has wins.
     */
    private fun getStopAnimationNames(): Array<String> {
        return arrayOf( state2.arenaActor.getActivityPath("stop"), state2.arenaActor.getActivityPath("end"), state2.arenaActor.getActivityPath("end_left"), state2.arenaActor.getActivityPath("end_right"),
                        state2.arenaActor.getActivityPath(state2.arenaActor.currentActivityType + "_stop"),
                        state2.arenaActor.getActivityPath(state2.arenaActor.currentActivityType + "_finish"))
    }

    fun setSpeedFactor(value: Float) {
        this.speedFactor = value
    }

    /**
     * Diagonal stops take screenDestination. Other stops put x at start plus directionX times the
     * stop leg part divided by speedFactor. With no stop data, the direction is locked instead.
     */
    private fun finishStop() {
        debug("stop.done()")
        val actor = state2.arenaActor
        if (actor.diagonalAnimation && !ArenaDirections.isHorizontal(angle8)) {
            val screenPos = screenDestination
            if (screenPos != null) {
                actor.worldPositionXZ = screenPos
                actor.virtualWorldZ = Float.NaN
            }
            actor.resetCurrentAnimation()
        } else {
            val walkStateData = actor.walkStateStopData
            if (walkStateData != null) {
                actor.resetCurrentAnimation()
                actor.worldX = startPos.values[0] + AngleUtil.directionX(actor.direction) * (walkStateData.getLegPart(actor.toDirectionalAngle(leg)) as Number).toFloat() / speedFactor
            } else {
                actor.isDirectionLocked = true
            }
        }
        if (::track.isInitialized) track.stop()

        // Clear the hand track
        if (actor.isTurnReady || actor is Grandma) {
            val entry = state2.arenaActor.animationTracks[1]
            entry?.stop()
            state2.arenaActor.trackNames[1] = ""
            state2.arenaActor.animationTracks[1] = null
            val trackIndex = 1
            actor.spineAnimation.state.setEmptyAnimation(trackIndex, 0f)
        }

        // A running actor goes straight back to walking after the stop.
        if (state2.arenaActor.currentActivityType == "run") {
            state2.startWalking()
        }

        // Throws unless the direction is locked by now; within this method, only the branch
        // without stop data locks it.
        if (!actor.isDirectionLocked) {
            throw IllegalStateException("Check failed.")
        }
        finish2()
    }

    override fun update2(deltaTime: Float) {
        val actor = state2.arenaActor
        val leftX = legacyDestination.values[0]
        val distX = actor.worldX - leftX
        // Records which side of the destination the actor is on before this call moves it, so an
        // overshoot can be caught below.
        val signBeforeUpdate = sign(distX)
        val animationProgress = state2.arenaActor.getAnimationProgress()
        val maxSpeed = if (animationProgress > 1e-8f) state2.cmdTransition.maxSpeed else 6f
        val destination = actor.directionOffset.scaled(animationProgress)
        val track = state2.arenaActor.animationTracks[0] ?: throw IllegalStateException("Required value was null.")
        // Unlike the start, motion here runs only before walkStateStopIndex; from that frame on
        // the actor counts as delayed and is not moved.
        val frame0 = state2.arenaActor.walkStateStopIndex
        val isDelayed = frame0 != null && track.currentFrame >= frame0
        if (actor.pinned) {
            val walkStateData = actor.walkStateStopData
            val stepSize = (walkStateData?.getLegPart(actor.toDirectionalAngle(leg)) as Number?)?.toFloat()
            if (stepSize != null && speedFactor != 1f) {
                if (!isDelayed){
                    val trackDuration = track.trackDuration
                    var xdelta = 0f
                    val frameDuration: Float
                    // Compensation spreads one step over the frames before frame0. A 2 s, 20-frame
                    // track with frame0 5 gives 0.5 s, so step 30 means 60 per second, passed to
                    // addDelta times (1 - speedFactor).
                    if (frame0 != null) {
                        frameDuration = track.trackDuration * frame0 / track.frameCount
                    } else {
                        frameDuration = trackDuration
                    }
                    xdelta = AngleUtil.directionX(actor.direction) * stepSize / frameDuration
                    state2.cmdTransition.addDelta(deltaTime, xdelta * (1 - speedFactor))
                }
            }
            var alpha = track.trackTime / track.trackDuration
            alpha %= 1f
            // alpha reaches 1 at frame0 and is capped there: frame 3 with frame0 6 gives 0.5.
            if (frame0 != null && frame0 > 0) {
                alpha = (track.currentFrame.toFloat() / frame0).coerceAtMost(1f)
            }

            val screenPos = screenDestination
            // virtualWorldZ is interpolated linearly from the start z toward the end z while the
            // track plays.
            if (screenPos != null && !track.isComplete) {
                val deltaY = screenPos.values[1] - startPos.values[1]
                actor.virtualWorldZ = startPos.values[1] + alpha * deltaY
            }
        } else if (!isDelayed){
            state2.cmdTransition.moveTowards(destination, maxSpeed, deltaTime)
        }

        val hasMoved = track.isComplete
        // Only exact non-pinned stops must be within one unit of the destination x; all others
        // finish as soon as the track completes.
        val isWithinBounds = if (!actor.pinned && exact) {
            abs(actor.worldX - legacyDestination.values[0]) < 1f
        } else true


        // An exact stop snaps x and zeroes all three velocity components before finishing.
        if (hasMoved && isWithinBounds && exact) {
            actor.worldX = legacyDestination.values[0]
            val transitionVelocity = state2.cmdTransition.velocity
            transitionVelocity.values[0] = 0f
            transitionVelocity.values[1] = 0f
            transitionVelocity.values[2] = 0f
        }
        if (hasMoved && isWithinBounds) {
            finishStop()
        }
        // This easing still runs on the call that finished the stop.
        if (exact && !actor.pinned) {
            val alpha = (track.trackTime / track.trackDuration).coerceIn(0f, 1f)
            // Ease position and velocity exponentially towards the destination
            val speed = state2.cmdTransition.velocity.values[0]
            val x = actor.worldX
            val x0 = legacyDestination.values[0]
            val k = 6
            // The easing rate grows with the square of track progress. At dt 0.016 and alpha 0.5,
            // t is 0.024 and exp(-t) is about 0.976, so a gap of 10 shrinks to about 9.76; at
            // alpha 0 nothing changes.
            val t = deltaTime * (k * alpha * alpha)

            actor.worldX = x0 + (x - x0) * exp(-t)
            state2.cmdTransition.velocity.values[0] = 0f + (speed - 0f) * exp(-t)

            // If the actor crossed the destination during this call, including through moveTowards
            // above, it is clamped onto the destination with zero velocity.
            if (signBeforeUpdate != sign(actor.worldX - legacyDestination.values[0])) {
                actor.worldX = legacyDestination.values[0]
                val transitionVelocity = state2.cmdTransition.velocity
                transitionVelocity.values[0] = 0f
                transitionVelocity.values[1] = 0f
                transitionVelocity.values[2] = 0f
            }
        }
    }

    override fun setup() {
        val actor = state2.arenaActor
        angle8 = actor.currentAngle
        startPos = actor.worldPositionXZ
        var stopAnimationName: String? = null
        if (actor.pinned) {
            // A zero stand direction is reported with the script id and replaced by 2.
            val standDirection = if (state2.arenaActor.standDirection != 0) state2.arenaActor.standDirection else {
                CrashReporter.setString("s.id", state2.scriptId)
                CrashReporter.recordMessage("CommandStopMode, leadingLeg undefined for ${actor.name}")
                2
            }
            leg = AngleUtil.toLeg(standDirection)
            stopAnimationName = actor.getActivityPath("end")
            // Walking actors try the diagonal end for the angle, then the end for the leg's
            // direction, then the plain end. A pinned actor whose final choice is missing makes
            // setup throw.
            if (actor.currentActivityType == "walk") {
                if (actor.diagonalAnimation) {
                    stopAnimationName = actor.getActivityPath(ArenaDirections.getAngleName(angle8) + "_end")
                }
                if (!state2.spineObject.state.hasAnimation(stopAnimationName)) {
                    stopAnimationName = actor.getActivityPath("end_" + AngleUtil.toName(actor.toDirectionalAngle(leg)))
                }
                if (!state2.spineObject.state.hasAnimation(stopAnimationName)) stopAnimationName = actor.getActivityPath("end")
            }
            if (!state2.spineObject.state.hasAnimation(stopAnimationName)) {
                throw IllegalStateException("Check failed.")
            }
            // The end point comes from getAfterDstPoint: the grid vector, scaled by zScale and the
            // projector scale, is subtracted from the start in screen space and mapped back to
            // world coordinates.
            if (actor.diagonalAnimation && !ArenaDirections.isHorizontal(angle8)) {
                val walkState = actor.activeWalkState
                val diagonalWalkState = walkState as? ArenaWalkLookup
                if (diagonalWalkState != null) {
                    val projector = actor.requireProjector()
                    val gridWorldVector = diagonalWalkState.getAfterDstPoint(angle8, actor.standDirectionalAngle)
                    if (gridWorldVector != null) {
                        val newStartPosRAW = gridWorldVector.scaled(actor.zScale)
                        val newStartPosSC = newStartPosRAW.times(projector.scale)
                        val startPosSC = projector.worldToScreen(startPos)
                        screenDestination = projector.screenToWorld(startPosSC.minus(newStartPosSC))
                    }
                }
            }
        }
        // Non-pinned actors search the candidate list; a GrandpaActor then tries directionSuffix
        // plus _end.
        if (stopAnimationName == null) {
            for (legName in getStopAnimationNames()) {
                if (state2.spineObject.state.hasAnimation(legName)) {
                    stopAnimationName = legName
                    break
                }
            }
        }
        if (stopAnimationName == null && actor is GrandpaActor) {
            val suffix = "_end"
            stopAnimationName = actor.getActivityPath(actor.directionSuffix + suffix)
            if (!state2.spineObject.state.hasAnimation(stopAnimationName)) stopAnimationName = null
        }
        // With no animation found, setup logs and returns without starting anything or setting
        // track.
        if (stopAnimationName == null) {
            severe(state2.actor.name + " CommandStopMove.set() Can't find animation to stop walking")
            return
        }
        debug("stop.set(), angle8=" + angle8 + ", animName=" + stopAnimationName)
        if (!trimFactor.isNaN()) {
            // Shorten the stop animation according to trimFactor
            val entry = state2.animationTracks.playTrackAnimation(0, AnimationData(stopAnimationName, false, false)) ?:
            throw IllegalStateException("Required value was null.")
            // Maps trimFactor in 0..1 to a duration factor: 0 gives 0, 0.5 gives about 0.326 and 1
            // gives 1. A magnitude above 1 puts the asin argument below -1, and the result is NaN.
            val x = 0.5f - sin(asin(1f - 2 * trimFactor * trimFactor) / 3)
            entry.setTrackDuration(entry.trackDuration * x)
            this.track = entry
            // The same animation is played again with a 0.25 s mix and its time set to its full
            // duration. track keeps the first, shortened entry, and the early return skips the
            // hand track.
            val entry1 = state2.animationTracks.playTrackAnimation(0, AnimationData(stopAnimationName, false, true))
            if (entry1 != null) {
                entry1.setMixDuration(0.25f)
                entry1.setTrackTime(entry1.trackDuration)
            }
            return
        } else {
            if (actor.pinned) {
                // Pinned stops play at speedFactor; a dog gets a NaN mix duration and every other
                // actor gets 0.
                state2.animationTracks.playTrackAnimation(0, AnimationData(stopAnimationName, false, mixDuration = if (actor.name == "dog") Float.NaN else 0f, timeScale = speedFactor))
            } else {
                // Non-pinned stops go through state2, using track 0's current name.
                state2.playTrackAnimation(state2.arenaActor.trackNames[0], stopAnimationName, false)
            }
        }

        // Hand track follows the stop animation
        val hasEyeTrack = state2.arenaActor.getActorProfile()?.flags != null
        if (actor is HumanActor) {
            // The hand track plays only for a Grandma or turn-ready human without profile flags,
            // and only when the end hand animation for the leg's angle exists.
            if ((actor is Grandma || actor.isTurnReady) && !hasEyeTrack) {
                val angleName = AngleUtil.toName(actor.toDirectionalAngle(leg))
                val locationName = "end_$angleName"
                val trackIndex = 1
                val animationName = "tracks/hand/$locationName/" + actor.handAnimationName
                if (actor.spineAnimation.state.hasAnimation(animationName)) {
                    state2.animationTracks.playTrackAnimation(trackIndex, AnimationData(animationName, false, mixDuration = 0f))
                }
            }
        }
        // Track 0 must hold an entry by now; it becomes the track that finishStop stops.
        val entry = state2.arenaActor.animationTracks[0] ?: throw IllegalStateException("Required value was null.")
        this.track = entry
    }
}
