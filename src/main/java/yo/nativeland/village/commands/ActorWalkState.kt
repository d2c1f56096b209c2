package yo.nativeland.village.commands

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.arena.walk.WalkParams
import yo.lib.mp.gl.landscape.parts.skeleton.LegPair
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonDescriptor

/**
 * The walk-state reads of the move commands, as properties over the actor's active walk
 * parameters (SkeletonActor.getActiveWalkState) and its animation state.
 */
val SkeletonActor.activeWalkState: WalkParams?
    get() = getActiveWalkState()

val SkeletonActor.walkStateTurnData: LegPair?
    get() = getWalkStateTurnData()

/** The start animation's leg distances (the walk state's start point). */
val SkeletonActor.walkStateStartData: LegPair?
    get() = getActiveWalkState()?.startPoint

/** The frame of the stop animation from which the actor no longer moves. */
val SkeletonActor.walkStateStopIndex: Int?
    get() = walkStateFrameOffset

/** A looped walk steps on in whole cycles up to the stop animation. */
val SkeletonActor.isWalkLooped: Boolean
    get() = getActiveWalkState()?.looping ?: false

val SkeletonActor.isDiagonalAnimation: Boolean
    get() = diagonalAnimation

val SkeletonActor.standDirectionalAngle: Int
    get() = getStandDirectionalAngle()

val SkeletonActor.directionOffset: Point2
    get() = getDirectionOffset()

val SkeletonActor.animationProgress: Float
    get() = getAnimationProgress()

/** The animation of the current activity by its short name, e.g. "stop" → "walk/stop". */
fun ArenaActor.resolveAnimationName(name: String): String = getActivityPath(name)

val ArenaScript.arenaBase: SpineObject
    get() = spineObject

/** The actor's direction lock (set by a stop without stop data and by setStand; a start clears it). */
var SkeletonActor.isDirectionLocked: Boolean
    get() = directionLocked
    set(value) {
        directionLocked = value
    }

/** The actor's name for the route logs and crash reports. */
fun DisplayObject.getName(): String? = name

/** The actor's spine skeleton, whose animation state the stop command reads and clears. */
val SkeletonActor.spineAnimation: SpineObject
    get() = spineObject

/** The actor's skeleton profile (flags, walk part); null before one is set. */
val SkeletonActor.skeletonDescriptor: SkeletonDescriptor?
    get() = getActorProfile()

/** The stand side's animation suffix ("_left" unless the stand angle names another). */
val SkeletonActor.directionSuffix: String
    get() = getDirectionSuffix()

/** The activity the actor moves in ("walk", "run"). */
fun SkeletonActor.getActivityType(): String = activityType

/** The move command's depth write, as a call. */
fun Actor.setWorldZ(z: Float) {
    worldZ = z
}
