/*
 * Runs one smoke sprite through its life using per-tick increments taken from its owning `Smoke`.
 * `start` must come first: it records the start time, snapshots the smoke parameters, moves the
 * sprite to the smoke origin in the parent's coordinates, and picks a random velocity, rotation
 * rate and initial scale. Each `update` call then adds the alpha, position, scale and rotation
 * steps. The alpha phase is recomputed whenever elapsed time passes `nextUpdateMs`.
 * `onSmokeChange` refreshes the phase, horizontal velocity and growth after the smoke settings
 * change. When alpha drops below zero the puff hides itself and stays hidden until `start` runs
 * again.
 */
package yo.lib.mp.gl.landscape.parts.smoke

import rs.core.severe
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.sqrt
import kotlin.random.Random

internal class SmokePuff(private val dob: TextureBitmap, private val smoke: Smoke) {
    private var startMs: Long = 0
    var hidden: Boolean = false
    private var alphaSpeed: Float = 0f
    private var startValue: Float = 0f
    private var endValue: Float = 0f
    private var rampDurationMs: Long = 0
    private var holdDurationMs: Long = 0
    private var riseRate: Float = 0f
    private var initialScale: Float = 0f
    private var scaleSpeed: Float = 0f
    private var rotationSpeed: Float = 0f
    /**
     * next manual update time in ms
     */
    private var nextUpdateMs: Long = 0
    var x: Float = 0f
        private set
    var y: Float = 0f
        private set
    private var velocityX: Float = 0f
    private var velocityY: Float = 0f
    private var accelerationY: Float = 0f
    private var baseVelocityX: Float = 0f
    private var baseVelocityY: Float = 0f
    private var alpha = 1f

    fun remove() {
        this.smoke.getParentContainer().removeChild(dob)
    }

    fun hide() {
        dob.isVisible = false
        this.hidden = true
    }

    fun update(currentMs: Long) {
        // `nextUpdateMs` is measured from `startMs`, so it is compared against elapsed time rather
        // than the clock.
        val dt = currentMs - this.startMs
        if (dt >= this.nextUpdateMs) {
            this.updateTimeState2(currentMs)
        }
        // Alpha moves by a fixed step per call, not per millisecond, so it relies on update being
        // called once per tick.
        this.alpha += this.alphaSpeed

        // Returning here also freezes position, scale and rotation on the hidden sprite.
        if (this.alpha < 0) {
            this.hide()
            return
        }
        dob.alpha = this.alpha

        this.x += this.velocityX
        val x = this.x
        this.velocityY += this.accelerationY
        this.y += this.velocityY
        val y = this.y
        dob.x = x
        dob.y = y
        val scale = dob.scale
        dob.scale = scale + this.scaleSpeed
        val rotation = dob.rotation
        dob.rotation = rotation + this.rotationSpeed
    }

    fun onSmokeChange(currentMs: Long) {
        if (currentMs == -1L) {
            severe("handleSmokeChange(), currentMs is undefined")
        }
        this.updateTimeState2(currentMs)

        this.updateVelocityX()

        // Growth speed is only ever raised, never lowered, by a settings change.
        val scaleSpeed = this.smoke.spawnChance / this.smoke.getTicksPerSecond()
        if (scaleSpeed > this.scaleSpeed) {
            this.scaleSpeed = scaleSpeed
        }
    }

    fun start(currentMs: Long) {
        this.startMs = currentMs
        // Zero forces the first `update` to recompute the alpha phase.
        this.nextUpdateMs = 0
        this.copySmokeParams()
        this.alpha = 1f
        this.alphaSpeed = 0f

        this.resetMotion()
        val pos = Point2()
        val parentContainer = smoke.getParentContainer()
        // When the smoke itself is the parent, the origin is already the reset position of 0,0.
        if (this.smoke !== parentContainer) {
            pos.data[0] = 0f
            pos.data[1] = 0f
            smoke.localToGlobal(pos, pos)
            parentContainer.globalToLocal(pos, pos)

            this.x = pos.data[0]
            this.y = pos.data[1]
        }

        val speed = this.smoke.getTicksPerSecond()

        val windSpeed = this.smoke.getWindSpeed()
        // Dividing by this length makes (vx, vy) a vector of length `spreadFactor`. With wind 0,
        // vx equals `spreadFactor` and vy is 0. With wind 5, both are about 0.707 times
        // `spreadFactor`.
        val vector = sqrt(5 * 5 + windSpeed * windSpeed)
        val vx = 5 * this.smoke.spreadFactor / vector
        val vy = windSpeed * this.smoke.spreadFactor / vector

        // Per-second rates are divided by ticks per second to get per-update steps.
        this.baseVelocityX = randomBetween(-vx, vx) / speed
        this.baseVelocityY = randomBetween(-vy, vy) / speed

        baseVelocityX += this.smoke.offsetX / speed
        baseVelocityY += this.smoke.offsetY / speed

        this.updateVelocityX()
        this.updateVelocityY()

        if (this.smoke.loopEnabled) {
            this.rotationSpeed = randomBetween(-0.7853982f, 0.7853982f) / speed
        } else {
            this.rotationSpeed = 0f
        }
        dob.rotation = 0f

        this.initialScale = randomBetween(this.smoke.scaleRange.min, this.smoke.scaleRange.max)
        dob.scaleX = this.initialScale
        dob.scaleY = this.initialScale

        this.scaleSpeed = this.smoke.spawnChance / speed

        dob.isVisible = true
        this.update(currentMs)
    }

    /**
     * Copy required smoke properties (some of them can be changed by user any time)
     */
    private fun copySmokeParams() {
        this.startValue = this.smoke.spawnRate
        this.endValue = this.smoke.sizeScale
        this.rampDurationMs = this.smoke.emitDelay
        this.holdDurationMs = this.smoke.baseLifetime
        this.riseRate = this.smoke.lifeRate
    }

    private fun resetMotion() {
        this.y = 0f
        this.x = this.y
        this.velocityX = 0f
        this.velocityY = this.velocityX
        this.accelerationY = this.velocityY
    }

    private fun updateVelocityX() {
        val speed = this.smoke.getTicksPerSecond()
        this.velocityX = this.baseVelocityX + this.smoke.windForce / speed
    }

    private fun updateVelocityY() {
        val speed = this.smoke.getTicksPerSecond()
        // Subtracting moves the puff towards smaller y at 5.4 per second, slowed by -0.2 per
        // second squared; the acceleration is divided by ticks per second squared.
        this.velocityY = this.baseVelocityY - 5.4f / speed
        this.accelerationY = -0.2f / (speed * speed)
    }

    /**
     * Manual calculation of alpha and its change per update
     */
    private fun updateTimeState2(currentMs: Long) {
        // An undefined time of -1 leaves the alpha state unchanged.
        val t: Long
        if (currentMs == -1L) {
            severe("updateTimeState(), currentMs is undefined")
            return
        } else {
            t = currentMs - startMs
        }
        // Parameters are copied again only when the smoke's `lifeRate` has grown past the copied
        // value.
        if (this.smoke.lifeRate > this.riseRate) {
            this.copySmokeParams()
        }
        val tickMs = this.smoke.getTickMs()
        val value: Float // alpha
        val speed: Float // alpha change per update

        // Ramp phase: alpha goes from `startValue` to `endValue` over `rampDurationMs`. For
        // example, with a ramp of 3000, a tick of 50, a start of 0 and an end of 0.6, there are 60
        // frames, the step is 0.01, and at t=1500 the value is 0.3.
        if (t <= this.rampDurationMs) {
            val frames = this.rampDurationMs / tickMs
            speed = (this.endValue - this.startValue) / frames
            value = this.startValue + t * speed / tickMs
            this.nextUpdateMs = this.rampDurationMs
        } else if (t <= this.holdDurationMs) {
            speed = 0f
            value = this.endValue
            this.nextUpdateMs = this.holdDurationMs
        } else {
            // Fade phase: alpha falls by `riseRate` per second. For example, a tick of 50 gives 20
            // updates per second, so a `riseRate` of 0.4 gives a step of -0.02, and 500 ms after
            // the hold ends the value is `endValue` - 0.2.
            val rate = 1000 / tickMs.toFloat()
            speed = -this.riseRate / rate
            value = this.endValue + (t - this.holdDurationMs) * speed / tickMs
            this.nextUpdateMs = 1000000
        }

        this.alpha = value
        this.alphaSpeed = speed
    }

    companion object {
        private fun randomBetween(min: Float, max: Float): Float {
            return min + Random.nextFloat() * (max - min)
        }
    }
}
