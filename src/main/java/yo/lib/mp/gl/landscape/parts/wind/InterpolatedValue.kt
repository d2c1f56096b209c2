/*
 * Keeps a value that moves between random targets inside [base - offset, base + offset] while
 * enabled, advanced by a timer whose delay follows the rate. Each tick turns the seconds since the
 * segment began into a distance through the curve and moves from the start toward the target; on
 * arrival it picks a new target from there. Changing the base, range or rate clears the segment
 * start so the next tick restarts from the base, and value changes during interpolation fire
 * changeEvent.
 */
package yo.lib.mp.gl.landscape.parts.wind

import kotlin.math.abs
import kotlin.random.Random
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.FunctionSignal
import rs.core.service.CrashReporter
import rs.core.time.RsTimer

/**
 * A value that drifts randomly within a range around a base value, driven by a timer.
 */
class InterpolatedValue {
    private var base = 0f
    private var enabled = false
    val changeEvent = FunctionSignal<Any?>()
    private var value = 0f
    private var stepMode = false
    private var stepSize = 0.05f
    private var upperOffset = 0f
    private var lowerOffset = 0f
    private var curve: Curve = QuadraticCurve(1f, 5f)
    /**
     * NaN marks that no segment is in progress, so the next tick starts one from base.
     */
    private var startValue = Float.NaN
    private var startTime = 0L
    private var endValue = 0f
    private val timer: RsTimer
    private var rate = 25f

    init {
        setRange(2f)
        // The initial delay of 40 ms times density matches the default rate of 25, since 1000 / 25
        // = 40.
        this.timer = RsTimer((CoreConfig.density * 40).toLong())
        this.timer.tickEvent.subscribe(::interpolationTick)
    }

    private fun stepValue() {
        if (abs(this.value + this.stepSize) > 10f) {
            this.stepSize = -this.stepSize
        }
        this.value += this.stepSize
        notifyChanged()
    }

    private fun notifyChanged() {
        this.changeEvent.fire(null)
    }

    private fun upperBound() = this.base + this.upperOffset

    private fun lowerBound() = this.base - this.lowerOffset

    private fun resetStart() {
        this.startValue = Float.NaN
    }

    private fun interpolationTick(rsTimer: RsTimer) {
        if (this.stepMode) {
            stepValue()
        } else if (startValue.isNaN()) {
            beginInterpolation(base)
        } else {
            var f = (App.now() - this.startTime) / 1000f
            var a = this.curve.valueAt(f)
            // The curve gives a positive distance, so it is negated when the target lies below the
            // start.
            if (this.endValue - this.startValue < 0) {
                a = -a
            }
            this.value = this.startValue + a
            // Overshoot is clamped to the target and a new segment begins there; with curve (0, 5)
            // a gap of 0.5 is covered after about 0.45 s, since 5 * f * f / 2 reaches 0.5 at f =
            // sqrt(0.2).
            if (abs(a) > abs(this.endValue - this.startValue)) {
                this.value = this.endValue
                notifyChanged()
                beginInterpolation(this.value)
            } else {
                notifyChanged()
            }
        }
    }

    private fun beginInterpolation(start: Float) {
        this.startValue = start
        this.startTime = App.now()
        // Random.nextFloat lies in [0, 1), so with base 5 and range 1 the target falls in [4, 6).
        this.endValue = lowerBound() + Random.nextFloat() * (upperBound() - lowerBound())
    }

    private fun setUpper(value: Float) {
        if (this.upperOffset == value) return
        this.upperOffset = value
        resetStart()
    }

    private fun setLower(value: Float) {
        if (this.lowerOffset == value) return
        this.lowerOffset = value
        resetStart()
    }

    private fun updateTimerRate() {
        val delay = (1000 / this.rate * CoreConfig.density).coerceAtLeast(0f)
        this.timer.setDelay(delay.toLong())
    }

    private fun updateTimerState() {
        val enabled = this.enabled
        if (this.timer.isRunning == enabled) return
        if (enabled) {
            this.timer.start()
        } else {
            this.timer.stop()
        }
        // After a stop, the next start begins a fresh segment from base.
        if (!enabled) {
            resetStart()
        }
    }

    /**
     * Only detaches the tick handler and stops the timer; enabled keeps its value.
     */
    fun stop() {
        this.timer.tickEvent.unsubscribe(::interpolationTick)
        this.timer.stop()
    }

    fun isEnabled() = this.enabled

    fun getValue() = this.value


    fun setValue(v: Float) {
        // A NaN is reported and dropped, leaving base and value unchanged.
        if (v.isNaN()) {
            CrashReporter.recordException(IllegalStateException("v is NaN"))
            return
        }
        if (this.base == v) return
        this.base = v
        // The value jumps straight to the new base instead of interpolating toward it.
        this.value = v
        resetStart()
    }

    fun setRate(value: Float) {
        if (this.rate == value) return
        this.rate = value
        updateTimerRate()
        resetStart()
    }

    fun setCurve(value: Curve) {
        this.curve = value
    }

    fun setEnabled(value: Boolean) {
        if (this.enabled == value) return
        this.enabled = value
        updateTimerState()
    }

    fun setRange(value: Float) {
        if (this.upperOffset == value && this.lowerOffset == value) return
        setUpper(value)
        setLower(value)
        resetStart()
    }


    abstract class Curve(val linear: Float, val quadratic: Float) {
        abstract fun valueAt(f: Float): Float
    }

    class QuadraticCurve(linear: Float, quadratic: Float) : Curve(linear, quadratic) {
        /**
         * Gives the displacement after f seconds from a start speed of linear under a constant
         * acceleration of quadratic.
         */
        override fun valueAt(f: Float) = this.linear * f + this.quadratic * f * f / 2
    }
}
