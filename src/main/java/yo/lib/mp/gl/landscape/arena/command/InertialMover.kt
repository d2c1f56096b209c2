package yo.lib.mp.gl.landscape.arena.command

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sqrt
import rs.lib.mp.math.Point2
import rs.lib.mp.math.Vec3
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.arena.ArenaActor
import yo.lib.mp.gl.landscape.arena.ArenaScript
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor.InertiaMode
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonActor.StandMode

/**
 * Moves the arena actor from a force input. Planar motion is converted through screen space so
 * that ground speed follows the actor's animation speeds.
 */
class InertialMover(private val script: ArenaScript) {
    var velocity = Vec3(0f)
    var damping = 2f
    var snapToGround = true
    var inertia = InertiaMode.NO_INERTIA
    /** Multiplies the target ground velocity in [update] (cats and dogs walk at twice the speed). */
    var speedFactor = 1f
    /**
     * A disabled mover moves nothing: flying insects move themselves along their flight loops, a
     * human seated on the bench stays where he is.
     */
    private var enabled = true

    fun setEnabled(value: Boolean) {
        enabled = value
    }
    private var pendingLift = 0f
    private val actor: ArenaActor
        get() = script.arenaActor
    private val spineObject: SpineObject
        get() = script.spineObject

    /** Seconds the velocity takes to reach a new target in update. */
    var duration = 0.25f

    /**
     * Turns the ground velocity (x, z) toward [target] over [duration] seconds, and moves the
     * actor by it for [dt] seconds.
     */
    fun update(target: Point2, duration: Float, dt: Float) {
        if (!enabled) return
        val k = if (duration > 0f) min(1f, dt / duration) else 1f
        velocity.v[0] += (target.v[0] * speedFactor - velocity.v[0]) * k
        velocity.v[2] += (target.v[1] * speedFactor - velocity.v[2]) * k
        actor.worldX += velocity.v[0] * dt
        actor.worldZ += velocity.v[2] * dt
    }

    /** [update] toward the ground part (x, z) of [target]. */
    fun move(target: Vec3, duration: Float, dt: Float) = update(Point2(target.v[0], target.v[2]), duration, dt)

    fun stop() {
        velocity = Vec3(0f)
    }

    /** The ground velocity the village commands read and seed (the same vector as [velocity]). */
    val vector: Vec3
        get() = velocity

    /** The transition's speed scale: the velocity a command seeds is divided by it (same as [speedFactor]). */
    val speed: Float
        get() = speedFactor

    /** How fast (units per second, per second) [moveTowards] may change the ground velocity. */
    var maxSpeed = 6f

    /**
     * Turns the ground velocity (x, z) toward [target], changing it by at most [maxChange] per
     * second, and moves the actor by it for [dt] seconds.
     */
    fun moveTowards(target: Point2, maxChange: Float, dt: Float) {
        if (!enabled) return
        val dx = target.v[0] * speedFactor - velocity.v[0]
        val dz = target.v[1] * speedFactor - velocity.v[2]
        val d = sqrt(dx * dx + dz * dz)
        val step = maxChange * dt
        val k = if (d <= step || d < 1e-6f) 1f else step / d
        velocity.v[0] += dx * k
        velocity.v[2] += dz * k
        advance(dt)
    }

    /** Sets the ground velocity (x, z) to [target] times [speed]; [advance] then moves the actor by it. */
    fun moveTo(target: Point2, speed: Float, dt: Float) {
        if (!enabled) return
        velocity.v[0] = target.v[0] * speed
        velocity.v[2] = target.v[1] * speed
    }

    /** Moves the actor by the ground velocity for [dt] seconds. */
    fun advance(dt: Float) {
        if (!enabled) return
        actor.worldX += velocity.v[0] * dt
        actor.worldZ += velocity.v[2] * dt
    }

    /** Linear (pinned) move: the x velocity is a direction factor, [distance] the units a second it stands for. */
    fun update(dt: Float, distance: Float) {
        if (!enabled) return
        actor.worldX += velocity.v[0] * distance * dt
    }

    /** Screen units per world unit at the actor's depth: a screen speed over this is a world velocity. */
    val scale: Float
        get() = script.landscapeView.requireProjector().getScaleAtDepth(actor.worldZ)

    fun addDelta(dt: Float, scale: Float) {
        if (!enabled) return
        // `dt` is capped at 0.1, so a long frame moves at most 0.1 * scale. For example, dt 0.5
        // with scale 100 moves 10.
        actor.worldX += min(dt, 0.1f) * scale
    }

    fun applyZBoundary(dt: Float) {
        val nav = script.nav
        // Runs only if planes 9, 3 and 15 all exist. Between their X bounds, Z decays toward 1217.
        // For example, dt 0.1 gives a factor of e^-1 ≈ 0.37, so Z 1317 becomes about 1254.
        if (listOf(9, 3, 15).all { it in nav.nodes }) {
            val plane9Polygon = nav.getNode(9).position
            val plane3Polygon = nav.getNode(3).position
            val plane15Polygon = nav.getNode(15).position
            if (actor.worldX > plane9Polygon.v[0] + 5 && actor.worldX < plane3Polygon.v[0]) {
                val left = (plane15Polygon.v[1] + plane9Polygon.v[1]) / 2
                if (actor.worldZ < left && actor.worldZ > 1217) {
                    velocity.v[2] = 0f
                    actor.worldZ = 1217 + (actor.worldZ - 1217) * exp(-(dt * 10)).toFloat()
                }
            }
        }
    }

    fun applyForce(force: Point2, dt: Float, scale: Float) {
        applyForce(Vec3(force.v[0], 0f, force.v[1]), dt, scale)
    }

    fun applyForce(force: Vec3, dt: Float, scale: Float) {
        if (!enabled) return
        check(force.isValid())
        // Applies the same 0.1 cap as addDelta.
        val concreteScale = min(scale, 0.1f)
        val origin = script.positionRelativeToOrigin
        // When snapping, each call adds 200 plus any pending lift to Y. The pending lift is used
        // up once.
        val lift = Vec3(0f, if (snapToGround) pendingLift + 200 else 0f, 0f)
        pendingLift = 0f
        check(origin.isValid())
        val desiredVelocityValue = force + lift
        when (inertia) {
            InertiaMode.INERTIA -> {
                val velocityValue = velocity * dt
                val dampingValue = velocityValue * 0.9f
                val appliedForceValue = desiredVelocityValue - dampingValue
                velocity += appliedForceValue * concreteScale
            }

            InertiaMode.NO_INERTIA -> {
                // Velocity becomes half the desired value. A force of (10, 0, 4) plus a lift of
                // 200 gives (5, 100, 2).
                velocity = desiredVelocityValue * 0.5f
            }
        }
        check(velocity.isValid())
        if (actor.turnRate > 1 + 1e-4f) {
            // The scaled planar vector is not written back to the velocity
            Point2(velocity.v[0], velocity.v[2]).div(actor.turnRate)
            check(velocity.isValid())
        }
        if (snapToGround) {
            val groundY = -script.getDirectionIndexValue(script.positionRelativeToOrigin)
            actor.worldY += velocity.v[1] * concreteScale
            // Y rises until it reaches `groundY`, then clamps there and vertical velocity is
            // zeroed.
            if (actor.worldY >= groundY) {
                actor.worldY = groundY
                velocity.v[1] = 0f
            }
            check(abs(actor.worldY) <= Float.MAX_VALUE)
        }
        if (origin.v[0] > 10000 || origin.v[1] < 1e-6f) {
            return
        }
        val velocityValue = Point2(velocity.v[0], velocity.v[2])
        // Near-zero planar velocity or screen travel returns early, before any normalize of a zero
        // vector.
        if (velocityValue.v[0] * velocityValue.v[0] + velocityValue.v[1] * velocityValue.v[1] <= 1e-6f) {
            return
        }
        val point2 = origin + Point2(velocity.v[0], velocity.v[2]) * concreteScale
        val origin3 = script.toImageSpace2(origin)
        check(origin3.isValid())
        val destination = script.toImageSpace2(point2)
        check(destination.isValid())
        val travel = destination - origin3
        if (travel.v[0] * travel.v[0] + travel.v[1] * travel.v[1] <= 1e-6f) {
            return
        }
        travel.normalize()
        check(travel.isValid())
        val turnAngle =
            when (actor.standMode) {
                // Horizontal screen travel gives 0, since acos(1) = 0. Vertical travel gives 1,
                // since acos(0) * 2 / π = 1.
                StandMode.BY_DIRECTION -> acos(abs(travel.v[0])) * 2 / PI.toFloat()

                StandMode.BY_ANIMATION -> abs(actor.getAngleByTrack(checkNotNull(spineObject.state.getCurrent(0)))) / 90f
            }
        check(abs(turnAngle) <= Float.MAX_VALUE)
        val strafeSpeed = actor.strafeSpeed
        val rawSpeed = actor.rawSpeed
        // A turn of 0 to 0.5 blends strafe speed into raw speed; 0.5 to 1 blends raw speed into
        // back speed. A turn of 0.25 gives the midpoint of strafe and raw.
        val blendedSpeed = strafeSpeed + (rawSpeed - strafeSpeed) * inverseLerp(turnAngle, 0f, 0.5f)
        val animSpeed =
            (blendedSpeed + (actor.backSpeed - blendedSpeed) * inverseLerp(turnAngle, 0.5f, 1f)) *
                script.landscapeView.requireProjector().getScaleAtDepth(origin.v[1])
        val velocityPlaneLength = Point2(velocity.v[0], velocity.v[2]).let { sqrt(it.v[0] * it.v[0] + it.v[1] * it.v[1]) }
        val scaledSpeed = animSpeed * velocityPlaneLength * script.timeFactor
        check(abs(scaledSpeed) <= Float.MAX_VALUE)
        val destination2 = origin3 + travel * concreteScale * scaledSpeed
        check(destination2.isValid())
        val newPosition = script.toWorldSpace(destination2)
        check(newPosition.isValid())
        // Adding `script.origin` turns the origin-relative result back into world X and Z.
        val localPosition = Point2(newPosition.v[0], newPosition.v[2]) + script.origin
        check(localPosition.isValid())
        actor.worldX = localPosition.v[0]
        actor.worldZ = localPosition.v[1]
        check(abs(actor.worldX) <= Float.MAX_VALUE)
        check(abs(actor.worldZ) <= Float.MAX_VALUE)
    }
}

/** Where value lies from a to b, 0 at a and 1 at b, held within 0..1. */
private fun inverseLerp(value: Float, a: Float, b: Float): Float = ((value - a) / (b - a)).coerceIn(0f, 1f)

private fun Vec3.isValid(): Boolean = v.all { it.isFinite() }

private fun Point2.isValid(): Boolean = v.all { it.isFinite() }
