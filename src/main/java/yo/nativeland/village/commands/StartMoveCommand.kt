/*
 * Plays an actor's start-of-movement animation and moves the actor along with it until the walk
 * can take over. setup must run first: it picks the leg and the animation for track 0, adds a hand
 * track on track 1 for some actors and, for diagonal non-horizontal angles, works out the end
 * position. update2 runs each frame and either pulls the actor through cmdTransition or, for
 * pinned actors, adds speed compensation and interpolates virtualWorldZ. When track 0 completes,
 * is missing or has no animation name, finishStart snaps the actor to its end position, freezes a
 * stand pose and calls finish2.
 */
package yo.nativeland.village.commands

import rs.lib.mp.spine.frame
import rs.core.AngleUtil
import rs.lib.mp.math.Point2
import yo.lib.mp.gl.landscape.arena.ArenaDirections
import yo.lib.mp.gl.landscape.arena.command.Command
import yo.lib.mp.gl.landscape.arena.walk.ArenaWalkLookup
import yo.lib.mp.gl.landscape.parts.skeleton.AnimationData
import yo.nativeland.village.grandma.Grandma
import yo.nativeland.village.human.HumanActor

class StartMoveCommand : Command() {
    /**
     * Zero means no leg came through setLeg, and setup then derives one from the actor, so setLeg
     * only counts when it is called before setup.
     */
    private var leg = 0
    private lateinit var startPos: Point2
    private var angle8 = 0
    /**
     * World position where a diagonal, non-horizontal start ends; it stays null otherwise, and
     * finishStart then places the actor by leg length instead.
     */
    private var screenPos: Point2? = null
    override val name3: String get() {
        return commandName
    }

    private val commandName = "startMove"
    /**
     * Playback rate of the start animation and also the divisor for the leg length in finishStart,
     * so speed 0.5 doubles the distance the snap covers.
     */
    private var speed = 1f

    /**
     * Seeks the angle animation to the frame offset for the stand direction and stops it there, so
     * the actor holds a still pose.
     */
    private fun resetAnimation() {
        val actor = state2.arenaActor
        val entry = actor.setTrackAnimation(0, actor.getActivityPath(actor.getAngleAnimationName()))
        entry.frame = actor.getFrameOffset(entry, actor.standDirection)
        entry.stop()
    }

    /**
     * Snaps the actor to where the start step ends instead of keeping the accumulated motion. For
     * example, start x 100, directionX 1, leg part 30 and speed 0.5 give worldX 160. Setting
     * virtualWorldZ to NaN ends the vertical interpolation done in update2.
     */
    private fun finishStart() {
        val actor = state2.arenaActor
        if (actor.diagonalAnimation && !ArenaDirections.isHorizontal(angle8)) {
            val screenPos = screenPos
            if (screenPos != null) {
                actor.worldPositionXZ = screenPos
                actor.virtualWorldZ = Float.NaN
            }
        } else {
            val walkStateData = actor.walkStateTurnData
            if (walkStateData != null) {
                actor.worldX = startPos.values[0] + AngleUtil.directionX(actor.direction) * (walkStateData.getLegPart(actor.toDirectionalAngle(actor.standDirection)) as Number).toFloat() / speed
            }
        }
        resetAnimation()
        finish2()
    }

    fun setLeg(leg: Int) {
        this.leg = leg
    }

    override fun update2(dt: Float) {
        val actor = state2.arenaActor
        // Both update and setup throw unless the actor is shown.
        if (!actor.isShown) {
            throw IllegalStateException("Check failed.")
        }
        // With no entry on track 0 there is nothing to wait for, so the command ends at once.
        val track = state2.arenaActor.animationTracks[0]
        if (track == null) {
            finishStart()
            return
        }
        // walkStateIndex marks the frame where motion begins; before that frame the actor stays
        // where it is.
        val frame0 = state2.arenaActor.walkStateIndex
        if (frame0 != null && track.currentFrame < frame0) {
            return
        }
        val animationProgress = state2.arenaActor.getAnimationProgress()
        // While animation progress is effectively zero, a fixed cap of 6 replaces the transition's
        // own maximum speed.
        val maxSpeed = if (animationProgress > 1e-8f) state2.cmdTransition.maxSpeed else 6f
        // The target grows with animation progress, so a non-pinned actor is pulled along its
        // direction offset as the animation plays.
        val destination = actor.directionOffset.scaled(animationProgress)
        if (actor.pinned) {
            val walkStateData = actor.walkStateTurnData
            val stepSize = (walkStateData?.getLegPart(leg) as Number?)?.toFloat()
            if (stepSize != null) {
                // Only the part of the track after frame0 carries motion: a 2 s track of 20 frames
                // with frame0 5 leaves 1.5 s.
                var trackDuration = track.trackDuration
                if (frame0 != null) {
                    trackDuration = track.trackDuration - frame0 * track.trackDuration / track.frameCount
                }
                // At speed 1 the animation's own motion is used. Otherwise the x rate of one step
                // over the moving part, times (1 - speed), goes to addDelta: step 30 over 1.5 s at
                // speed 0.5 gives 20 times 0.5.
                if (speed != 1f) {
                    val xdelta = AngleUtil.directionX(actor.direction) * stepSize / trackDuration
                    state2.cmdTransition.addDelta(dt, xdelta * (1 - speed))
                }
            }
            // Loop progress is replaced, when frame0 exists, by the share of frames past it: frame
            // 10 with frame0 5 of 20 frames gives 5/15.
            var alpha = track.trackTime / track.trackDuration
            alpha %= 1f
            if (frame0 != null) {
                alpha = (track.currentFrame - frame0).toFloat() / (track.frameCount - frame0)
            }
            val screenPos = screenPos
            // virtualWorldZ moves linearly from the start z to the precomputed end z as alpha goes
            // from 0 to 1.
            if (screenPos != null && !track.isComplete) {
                val deltaY = screenPos.values[1] - startPos.values[1]
                actor.virtualWorldZ = startPos.values[1] + alpha * deltaY
            }
        } else {
            state2.cmdTransition.moveTowards(destination, maxSpeed, dt)
        }
        // Completion is checked after moving, so the last frame's motion is applied before the
        // snap.
        if (track.isComplete || track.animationName == null) {
            finishStart()
            return
        }
    }

    override fun setup() {
        val actor = state2.arenaActor
        if (!actor.isShown) {
            throw IllegalStateException("Check failed.")
        }
        state2.actor.isVisible = true
        // This eight-way angle decides, here, in update2 and in finishStart, whether the diagonal
        // path is taken.
        angle8 = actor.currentAngle

        if (leg == 0) {
            leg = actor.toDirectionalAngleAlt(actor.layerCount)
        }

        actor.isDirectionLocked = false
        startPos = actor.worldPositionXZ
        actor.standDirection = leg
        var animationName = actor.getActivityPath("start")
        var legName: String
        val angleUtil = AngleUtil
        // Pinned actors need a start animation for the leg. setup throws when that is missing,
        // unless diagonal animation is on or the leg's directional angle equals layerCount. It
        // then falls back to the plain start.
        if (actor.pinned) {
            legName = actor.getActivityPath("start_" + angleUtil.toName(leg))
            if (
                !actor.diagonalAnimation
                && !state2.spineObject.state.hasAnimation(legName)
                && actor.toDirectionalAngle(leg) != actor.layerCount
            ) {
                throw IllegalStateException("No animation for requested leg \"" + angleUtil.toName(actor.toDirectionalAngle(leg)) + "\"")
            }
            if (actor.diagonalAnimation) {
                legName = actor.getActivityPath(ArenaDirections.getAngleName(angle8) + "_start")
            }
            if (!state2.spineObject.state.hasAnimation(legName)) {
                // Falling back to animation name without leg info, e.g. "start"
                legName = actor.getActivityPath("start")
            }
        } else {
            // Non-pinned actors try the plain start, then a start for a random angle, then for a
            // HumanActor one named by directionSuffix2. Failing all of these, the last name tried
            // is kept.
            if (!state2.spineObject.state.hasAnimation(animationName)) animationName = actor.getActivityPath("start_" + angleUtil.toName(angleUtil.randomAngle()))
            if (!state2.spineObject.state.hasAnimation(animationName) && actor is HumanActor) {
                val suffix = "_start"
                legName = actor.getActivityPath(actor.directionSuffix2 + suffix)
                if (!state2.spineObject.state.hasAnimation(legName)) legName = animationName
            } else {
                legName = animationName
            }
        }
        state2.animationTracks.playTrackAnimation(0, AnimationData(legName, false, mixDuration = 0f, timeScale = speed))
        // Actors whose profile has flags get no hand track.
        val hasEyeTrack = state2.arenaActor.getActorProfile()?.flags != null

        // Hand track follows the start animation
        if ((actor.isTurnReady || actor is Grandma) && !hasEyeTrack) {
            val trackIndex = 1
            val animationName = "tracks/hand/start/" + (actor as HumanActor).handAnimationName
            state2.animationTracks.playTrackAnimation(trackIndex, AnimationData(animationName, false, mixDuration = 0f))
        }
        // The grid vector from the walk lookup, scaled by zScale and the projector's scale, is
        // subtracted from the start in screen space, and the result is mapped back to world
        // coordinates.
        if (actor.diagonalAnimation && !ArenaDirections.isHorizontal(angle8)) {
            val walkState = actor.activeWalkState
            val diagonalWalkState = walkState as? ArenaWalkLookup
            if (diagonalWalkState != null) {
                val projector = actor.requireProjector()
                val gridWorldVector = diagonalWalkState.getClosestToDstPoint(angle8, actor.standDirectionalAngle)
                if (gridWorldVector != null) {
                    val newStartPosRAW = gridWorldVector.scaled(actor.zScale)
                    val newStartPosSC = newStartPosRAW.times(projector.scale)
                    val startPosSC = projector.worldToScreen(startPos)
                    screenPos = projector.screenToWorld(startPosSC.minus(newStartPosSC))
                }
            }
        }
    }

    /**
     * Read by setup for timeScale and later by update2 and finishStart, so it has to be set before
     * setup.
     */
    fun setSpeed(speed: Float) {
        this.speed = speed
    }
}
