/*
 * Animates a horizontal flip of a display object by scaling it on x: an angle from 0 to 180 maps
 * to an x scale going from 1 through 0 to −1. A 33-unit RsTimer drives tick, which steps the angle
 * toward the target set by rotateToMin or rotateToMax and rebuilds the object's custom matrix on
 * each step. A target must be attached first, through the constructor or setTarget, because
 * attaching installs the matrix and saves the position and pivot that applyTransform builds on.
 */
package yo.lib.mp.gl.landscape.parts.house

import rs.core.event.ObjectEventListener
import rs.core.time.RsTimer
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MatrixUtils

class ObjectRotator(target: DisplayObject? = null) {
    private var target: DisplayObject? = null
    private var angle = 0f
    private var targetAngle = 0f
    private var location: Point2? = null
    private val pivot = Point2()
    /**
     * Each tick moves 540 × 33 / 1000 = 17.82, so a full swing from 0 to 180 takes 11 ticks, and
     * the last one is clamped.
     */
    private var speed = 540f
    private var minAngle = 0f
    /**
     * Changing this redraws at the current angle but neither moves the angle nor starts the
     * ticker.
     */
    var maxAngle = 180f
        set(value) {
            if (field == value) {
                return
            }

            field = value
            this.applyTransform()
        }
    /**
     * Values 1 and 2 choose the matrix layout in applyTransform; any other value leaves the matrix
     * as it was but still reports it updated.
     */
    private var mode = 1
    private val tickListener = TickListener()
    private val ticker = RsTimer(33L)


    private fun attachTarget(target_: DisplayObject) {
        val currentTarget = this.target
        if (currentTarget != null && currentTarget === target_) {
            return
        }

        // Before the switch, the previous target gets back the position and pivot saved when it
        // was attached.
        val old = this.target
        if (old != null) {
            val l = this.location!!
            old.x = l.data[0]
            old.y = l.data[1]
            old.pivotX = this.pivot.data[0]
            old.pivotY = this.pivot.data[1]
        }

        this.target = target_
        target_.customTransform = MatrixUtils.identity3x3()
        this.location = Point2(target_.x, target_.y)
        this.pivot.data[0] = target_.pivotX
        this.pivot.data[1] = target_.pivotY
    }

    private fun applyTransform() {
        val target = this.target ?: return

        val m = target.customTransform ?: throw IllegalStateException("Required value was null.")

        if (this.mode == 1) {
            MatrixUtils.resetAffine(m)
            MatrixUtils.translate(m, 0.0f, 0.0f)
            // Angle 0 gives scale 1, 90 gives 0 and 180 gives −1, which mirrors the object.
            MatrixUtils.scale(m, -((this.angle - 90.0f) / 90.0f), 1.0f)
            val location = this.location!!
            MatrixUtils.translate(m, location.data[0] - target.pivotX, location.data[1] - target.pivotY)
        } else if (mode == 2) {
            MatrixUtils.resetAffine(m)
            // Mode 2 shifts by −pivotX before the scale and adds pivotX back in the final
            // translation.
            MatrixUtils.translate(m, -pivot.data[0], 0.0f)
            MatrixUtils.scale(m, -((angle - 90.0f) / 90.0f), 1.0f)
            val location = this.location!!
            MatrixUtils.translate(
                m, (location.data[0] + pivot.data[0]) - target.pivotX,
                location.data[1] - target.pivotY
            )
        }
        target.customTransformUpdated()
    }

    fun rotateToMin() {
        if (this.angle <= this.minAngle) {
            return
        }
        this.targetAngle = this.minAngle
        this.ticker.start()
    }

    fun stop() {
        // Removes the listener that the init block added, then stops the ticker.
        ticker.tickEvent.removeListener(tickListener)
        ticker.stop()
    }

    fun rotateToMax() {
        if (this.angle >= this.maxAngle) {
            return
        }
        this.targetAngle = this.maxAngle
        this.ticker.start()
    }

    fun setTarget(value: DisplayObject) {
        val target = this.target

        if (target != null && target === value) {
            return
        }

        attachTarget(value)
        this.applyTransform()
    }

    fun setMode(value: Int) {
        if (this.mode == value) {
            return
        }

        this.mode = value
        this.applyTransform()
    }

    fun setActive(value: Boolean) {
        this.ticker.setRunning(value)
    }

    fun tick() {
        val timePassed = this.ticker.delay.toFloat()
        val delta = this.speed * timePassed / 1000f
        val currentTarget = this.targetAngle

        // Steps toward targetAngle; an overshoot is clamped to the target and stops the ticker,
        // and an angle already equal to the target stops it at once.
        if (currentTarget > this.angle) {
            this.angle += delta
            if (this.angle > currentTarget) {
                this.ticker.stop()
                this.angle = this.targetAngle
            }
        } else if (currentTarget < this.angle) {
            this.angle -= delta
            if (this.angle < currentTarget) {
                this.ticker.stop()
                this.angle = this.targetAngle
            }
        } else {
            this.ticker.stop()
        }

        this.applyTransform()
    }

    private inner class TickListener : ObjectEventListener<Any?> {
        fun onTick(value: RsTimer) {
            tick()
        }

        override fun onEvent(e: Any?) {
            val value = e as RsTimer
            onTick(value)
        }
    }


    init {
        if (target != null) {
            attachTarget(target)
            this.applyTransform()
        }
        this.ticker.tickEvent.addListener(this.tickListener)
    }

    companion object
}
