package yo.nativeland.village.grandpa

import kotlin.math.PI
import rs.lib.mp.NativeHolder
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.math.MathUtil
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec4
import yo.lib.mp.gl.landscape.core.Landscape

/*
 * The colour, angle and vector helpers grandpa's scenes (the candle, the gold fish, the kite, the
 * mower) call in the forms they are written in.
 */

/** 0 up to [edge0], 1 from [edge1] on, the smooth Hermite curve between; [edge0] > [edge1] fades out. */
fun MathUtil.smoothStep(edge0: Float, edge1: Float, x: Float): Float {
    val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    return t * t * (3 - 2 * t)
}

/** How far [x] has come from [start] to [end], linearly, in 0..1. */
fun MathUtil.progress(start: Float, end: Float, x: Float): Float = ((x - start) / (end - start)).coerceIn(0f, 1f)

/**
 * The angle (radians) [t] of the way from [target] back to [current] along the shorter turn: 0
 * gives [target], 1 gives [current].
 */
fun MathUtil.interpolateAngle(target: Float, current: Float, t: Float): Float {
    val fullTurn = (2 * PI).toFloat()
    var delta = (current - target) % fullTurn
    if (delta < -PI) delta += fullTurn
    if (delta >= PI) delta -= fullTurn
    return target + delta * t
}

/** A copy of [ct] whose r, g, b and alpha multipliers are the channels of [tint]; the offsets stay. */
fun ColorUtil.setTint(ct: FloatArray, tint: Vec4): FloatArray {
    val result = ct.copyOf()
    for (i in 0..3) result[i] = tint.data[i]
    return result
}

/** A copy of [ct] with its r, g, b and alpha multipliers times the channels of [factor]. */
fun ColorUtil.multiply(ct: FloatArray, factor: Vec4): FloatArray {
    val result = ct.copyOf()
    for (i in 0..3) result[i] *= factor.data[i]
    return result
}

fun ColorUtil.multiplyTransform(ct: FloatArray, factor: Vec4): FloatArray = multiply(ct, factor)

/** The transform [t] of the way from [ct0] to [ct1], entry by entry. */
fun ColorUtil.interpolate(ct0: FloatArray, ct1: FloatArray, t: Float): FloatArray =
    FloatArray(ct0.size) { ct0[it] + (ct1[it] - ct0[it]) * t }

fun Point2.sub(p: Point2): Point2 = minus(p)

fun Point2.mul(k: Float): Point2 = times(k)

/** This vector turned by [degrees] counter-clockwise. */
fun Point2.rotate(degrees: Float): Point2 = rotated(degrees)

/**
 * The actor's rope line as a chain of bodies (see Actor.addRopeShape): [fixedEnd] holds the first
 * point in place, [connectEnds] joins each link's end to the next link's start; without it the
 * links hang loosely, as a kite's tails.
 */
fun Actor.addRopeShape(
    breathSpace: Float,
    density: Float,
    anchor: Point2,
    linearDamping: Float,
    fixedEnd: Boolean,
    connectEnds: Boolean = false,
): ArrayList<Long> = addRopeShape(breathSpace, density, anchor, linearDamping, makeJointsSoft = !connectEnds, holdFirst = fixedEnd)

/** A scene with physics bodies (the kite and its ropes) leaves: they go with the stage's world. */
fun Landscape.onScriptDispose() {
    val world = getContext().stage.physicsWorld
    NativeHolder.getNative().getPhysicsApi().clearWorld(world)
}
