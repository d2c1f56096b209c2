/*
 * Animates one airplane sprite that drifts across the landscape and, after its first tap, speeds
 * up and loops one to three times before flying off. Each tick turns the sprite by its angular
 * velocity. It then eases angular velocity and linear speed toward their targets in fixed
 * per-millisecond steps, and moves the sprite along its heading scaled by distanceFactor /
 * distanceMeters. A loop is counted each time the rotation sweeps past targetRotation, the angle
 * captured at the tap, and the last crossing returns the airplane to idle. doAdded subscribes to
 * context changes for lighting and attaches the tap handler, and doRemoved drops both.
 */
package yo.lib.mp.gl.landscape.parts.airplane

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import rs.core.AngleUtil
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.random.RandomUtils
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.math.AngleMath
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TouchEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView

class Airplane(landscapeView: LandscapeView, mc: DisplayObjectContainer) : LandscapeActor(landscapeView, mc) {
    /**
     * Rotation in [0, 2π) at the moment of the tap; each time a loop sweeps past it, one turn is
     * finished.
     */
    private var targetRotation = 0f
    private var angularVelocity = 0f
    var targetAngularVelocity = 0f
    private var initialized = false
    private var remainingTurns = 0
    private var state = idleState
    var speed = 0.05f
    var targetSpeed = 0.05f
    private var speedStep = 0.00020000001f
    var bankFactor = 5f
    var angularAccel = 1.7453293e-6f
    var distanceFactor = 1000f
    var scaleFactor = 0.5f
    private val frameListeners = TapListener()
    private val initListener: TapListener.TapHandler
    private val contextListener: ObjectEventListener<DeltaEvent>

    init {
        name = "airplane-" + (nameCounter++)
        setMcDirection(1)
        distanceMeters = 1000f
        isInteractive = true
        // A tap makes the airplane speed up and fly one to three loops
        initListener = object: TapListener.TapHandler() {
            override fun onTap(event: TouchEvent) {
                // Only the first tap counts; later taps are ignored for the life of this airplane.
                if (!initialized) {
                    initialized = true
                    targetAngularVelocity = (PI / 1200).toFloat()
                    angularAccel = 1.7453293e-6f
                    targetSpeed = speed * RandomUtils.randomFloatBetween(3.5f, 5f)
                    state = flyingState
                    var r = (rotation + 2 * PI) % (2 * PI)
                    targetRotation = r.toFloat()

                    // Turn count from one draw: v < 0.05 gives 3 (5%), 0.05 ≤ v < 0.2 gives 2
                    // (15%), anything else keeps 1 (80%).
                    remainingTurns = 1
                    var v = Random.nextDouble()
                    if (v < 0.05) {
                        remainingTurns = 3
                    } else if (v < 0.2) {
                        remainingTurns = 2
                    }
                }
            }
        }

        contextListener =
            object: ObjectEventListener<DeltaEvent> {
                override fun onEvent(value: DeltaEvent) {
                    if (this@Airplane.isDisposed) return
                    var delta = value.delta as ContextDelta
                    if (delta.allChanged || delta.lightChanged) this@Airplane.updateLight()
                }
            }
    }

    private fun updateLight() {
        // The colour transform is looked up 1000 beyond the airplane's own distance, e.g. at 2400
        // for an airplane at 1400.
        var distance = distanceMeters + 1000f
        var ct = requestColorTransform()
        landscapeView.getContext().findColorTransform(ct, distance)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.getContext().changeEvent.add(contextListener)
        frameListeners.attach(this, initListener)
        updateLight()
    }

    override fun doRemoved() {
        landscapeView.getContext().changeEvent.remove(contextListener)
        frameListeners.detach()
        super.doRemoved()
    }

    override var color: Int
        get() = super.color
        set(value) {
            super.color = value
            // Tints the child named "color" so the sprite's body follows this property.
            container.getChildByName("color").setColorLight(value)
        }

    override fun tick(dt: Long) {
        super.tick(dt)
        var passedTarget = false
        if (angularVelocity != 0f) {
            // The step is mirrored by the direction sign; both angles are wrapped into [0, 2π) so
            // isAngleBetween can test whether targetRotation or π lies in the swept arc, and an
            // exact landing on either also counts.
            var frameRotation = -angularVelocity * AngleUtil.directionSign(direction) * dt.toFloat()
            var r = ((rotation + 2 * PI) % (2 * PI)).toFloat()
            var rotation = (r + frameRotation + 2 * PI) % (2 * PI)
            var rotation2 = rotation.toFloat()
            passedTarget = AngleMath.isAngleBetween(r, rotation2, targetRotation, frameRotation < 0)
            var targetPassed = rotation2 == targetRotation
            passedTarget = passedTarget || targetPassed
            var passedTurnBottom = AngleMath.isAngleBetween(r, rotation2, PI.toFloat(), frameRotation < 0) || rotation2 == PI.toFloat()
            // On the last loop the turn slows down once the airplane is upside down
            if (passedTurnBottom && (remainingTurns == 1)) {
                targetAngularVelocity = (PI / 4500).toFloat()
                angularAccel = 1.0471975e-6f
            }
            this.rotation = rotation2
        }

        if (state == flyingState) {
            var acc = angularVelocity != targetAngularVelocity
            if (acc) {
                // Steps angular velocity toward its target by angularAccel per ms and snaps to the
                // target when the step would cross it, so it never oscillates; from 0 toward
                // π/1200 ≈ 0.00262 at 1.745e-6 × 16 ms per frame takes about 94 frames.
                var frameAcc = if (angularVelocity < targetAngularVelocity) angularAccel else -angularAccel
                frameAcc *= dt
                var diff = targetAngularVelocity - (angularVelocity + frameAcc)
                if (diff * frameAcc > 0) {
                    angularVelocity += frameAcc
                } else {
                    angularVelocity = targetAngularVelocity
                }
            }

            // Each pass over targetRotation ends a loop; at zero the airplane goes idle and stops
            // turning, otherwise with one loop left there is a 50% chance targetSpeed grows by
            // 1.2×.
            if (passedTarget) {
                remainingTurns--
                if (remainingTurns == 0) {
                    state = idleState
                    angularVelocity = 0f
                    targetAngularVelocity = 0f
                } else if (Random.nextDouble() < 0.5) {
                    if (remainingTurns == 1) {
                        targetSpeed *= 1.2f
                    }
                }
            }
        }

        // Same snap-on-overshoot ramp as angular velocity, moving speed by speedStep per ms.
        if (speed != targetSpeed) {
            var frameSpeed = if (speed < targetSpeed) speedStep else -speedStep
            frameSpeed *= dt
            var speedDiff = targetSpeed - (speed + frameSpeed)
            if (speedDiff * frameSpeed > 0) {
                speed += frameSpeed
            } else {
                speed = targetSpeed
            }
        }

        // Nearer airplanes move faster: distanceFactor 1000 at distanceMeters 2000 halves the
        // step. Direction 2 adds π, so rotation 0 heads right (x = +1) while direction 1 heads
        // left.
        var scale = distanceFactor / distanceMeters
        var r = rotation
        var rotation = if (direction == 2) r + (PI).toFloat() else r

        var y = -sin(rotation.toDouble()).toFloat()
        var x = -cos(rotation.toDouble()).toFloat()

        var vx = x * speed * dt * scale
        worldX += vx
        worldY += y * speed * dt * scale
        // Exit fires only once the whole sprite is past the edge it moves toward and it is not
        // mid-loop.
        if (vx < 0) {
            if (worldX + width < 0 && state != flyingState) exited()
        } else {
            if (worldX - width > landscapeView.width && state != flyingState) exited()
        }
    }

    companion object {
        /**
         * Shared by all airplanes, so each one gets a distinct name suffix.
         */
        private var nameCounter = 0

        private var idleState = 0

        var flyingState = 1
            private set
    }
}
