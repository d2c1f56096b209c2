/*
 * Animates one Property on a target object over time, driven by events from the current thread's
 * ThreadHost. The factories build an instance and install a single PropertyValuesHolder through
 * setFloatValues or setLongValues; holders must exist before start, or initValues and
 * applyFraction throw. start seeks to time zero, notifies listeners, then subscribes tick. Each
 * tick calls advance, which turns elapsed time into a fraction, handles repeats and pushes the
 * interpolated value through the holders. When advance reports completion, endAnimation
 * unsubscribes and sends the end callbacks; playState and running are shared by all these steps.
 */
package rs.lib.mp.animator

import rs.core.App
import rs.core.CoreConfig
import rs.core.severe
import rs.core.thread.ThreadHost
import rs.lib.mp.animator.Animator.AnimatorListener

open class PropertyAnimator private constructor(target: Any?, property: Property<*, *>): Animator() {

    companion object {

        /**
         * Shared by every instance; passing null to setInterpolator selects LinearEase, not this
         * default.
         */
        private val defaultInterpolator: Interpolator = EaseInOutSine()

        /**
         * In debug builds more than one value makes setFloatValues throw.
         */
        fun ofFloat(target: Any, property: Property<*, *>, vararg values: Float): PropertyAnimator {
            val animator = PropertyAnimator(target, property)
            animator.setFloatValues(*values)
            return animator
        }

        fun ofLong(target: Any, property: Property<*, *>, vararg values: Long): PropertyAnimator {
            val animator = PropertyAnimator(target, property)
            animator.setLongValues(*values)
            return animator
        }


    }

    private var initialized = false
    // 0 - stopped, 1 - running, 2 - seeked
    private var playState = 0
    private var startTime = 0L
    private var running = false
    /**
     * running is set by startInternal and cleared only by endAnimation, so this stays true between
     * start and the first tick while playState is still 0.
     */
    open val isRunning: Boolean
        get() {
            return this.playState == 1 || this.running
        }


    private val property: Property<*, *>

    private var started = false
    private var valuesInitialized = false
    private var seekTime = 0L
    private var currentIteration = 0
    /**
     * Zero is allowed and makes advance treat every frame as fraction 1, so the end value is
     * applied at once.
     */
    open var duration = 300L
        set(value) {
            if (value < 0){
                throw IllegalArgumentException("Animators cannot have negative duration: $value")
            }
            field = value
        }

    /**
     * -1 repeats forever; otherwise advance restarts while currentIteration is below this count.
     */
    private var repeatCount = 0
    private var reversing = false

    private var interpolator: Interpolator = defaultInterpolator
    private var target = target

    /**
     * -1 means no offset; otherwise it is consumed by the next advance that finds playState at 0.
     */
    private var pendingStartTime = -1L
    // 1 - restart, 2 - reverse
    private val repeatMode = 1


    /**
     * Built by setValues, keyed by each holder's propertyName.
     */
    private var valuesByName: HashMap<String, PropertyValuesHolder>? = null
    private var propertyValuesHolders: Array<out PropertyValuesHolder>? = null
    private var interpolatedFraction = 0f


    private val ticker: ThreadHost

    /**
     * Throws if the constructing thread has no ThreadHost, so animators must be created on such a
     * thread.
     */
    init {
        this.property = property
        ticker = checkNotNull(App.currentThreadHost())
        ticker.start()
    }


    /**
     * Unsubscribing first stops further ticks; onAnimationEnd goes only to animations that reached
     * running, using a copy so listeners may change the list.
     */
    private fun endAnimation() {
        checkNotNull(ticker.events).unsubscribe(::tick)
        playState = 0
        val listeners: MutableList<AnimatorListener>? = listeners
        if (running && listeners != null) {
            val tmpListeners = ArrayList(listeners)
            val count = tmpListeners.size
            for (i in 0 until count) {
                tmpListeners[i].onAnimationEnd(this)
            }
        }
        running = false
        started = false
    }

    /**
     * Resets iteration and state, but a second start while running only reports through severe
     * before restarting.
     */
    private fun startInternal(isReverse: Boolean) {
        super.start()
        if (isRunning) severe("start while running")
        reversing = isReverse
        currentIteration = 0
        playState = 0
        started = true
        initialized = false
        // Example: playState is 0 here, so elapsedTime returns 0; seek(0) sets pendingStartTime to
        // 0 and applies the start value, then playState returns to 0 so the first tick sets
        // startTime to that tick's time.
        if (seekTime == 0L) {
            seek(elapsedTime())
            playState = 0
            running = true

            val listeners: MutableList<AnimatorListener>? = listeners
            if (listeners != null) {
                val listenersCopy: ArrayList<AnimatorListener> = ArrayList(listeners)
                val numListeners = listenersCopy.size
                for (i in 0 until numListeners) {
                    listenersCopy[i].onAnimationStart(this)
                }
            }

        }


        checkNotNull(ticker.events).subscribe(::tick)
    }


    /**
     * The event payload is ignored; only the current clock matters.
     */
    private fun tick(e: Any?) {
        if (advance(App.currentTimeMs())) {
            endAnimation()
        }
    }

    /**
     * Cancel callbacks need playState other than 0, so cancelling before the first tick skips
     * them, yet endAnimation still sends onAnimationEnd because running is true.
     */
    override fun cancel() {
        super.cancel()
        if (playState != 0) {
            val listeners: MutableList<AnimatorListener>? = listeners
            if (running && listeners != null) {
                for (animationListener in ArrayList(listeners)) {
                    animationListener.onAnimationCancel(this)
                }
            }

        }
        if (playState != 0 || running) {
            endAnimation()
        }
    }

    override fun start() {
        startInternal(false)
    }

    /**
     * Each holder receives the eased fraction and then writes its value onto the target.
     */
    fun applyFraction(f: Float) {
        val interpolatedFraction = interpolator.getInterpolation(f)
        this.interpolatedFraction = interpolatedFraction
        for (holder in checkNotNull(propertyValuesHolders)){
            holder.setFraction(interpolatedFraction)
            holder.applyTo(target)
        }
    }

    /**
     * Returns true only when the final iteration has reached fraction 1. Example: duration 300,
     * startTime 1000, t 1450 gives 1.5; with repeats left, currentIteration becomes 1, fraction
     * 0.5 and startTime 1300.
     */
    fun advance(t: Long): Boolean {
        var fraction: Float
        // The first advance after start fixes the clock, shifted back by any pending seek offset.
        if (playState == 0) {
            playState = 1
            if (pendingStartTime < 0L) {
                startTime = t
            } else {
                startTime = t - pendingStartTime
                pendingStartTime = -1L
            }
        }
        when (playState) {
            1, 2 -> {

                fraction = if (duration > 0L) {
                     (t - startTime).toFloat() / duration.toFloat()
                } else {
                    1f
                }
                var done = true
                if (fraction >= 1.0f) {
                    if (currentIteration < repeatCount || repeatCount == -1) {
                        val listeners: MutableList<AnimatorListener>? = listeners
                        if (listeners != null) {
                            val numListeners = listeners.size
                            for (i in 0 until numListeners) {
                                val animationListener = listeners[i]
                                animationListener.onAnimationRepeat(this)

                            }
                        }
                        if (repeatMode == 2) {
                            reversing = !reversing
                        }
                        currentIteration += fraction.toInt()
                        fraction %= 1.0f
                        startTime += duration
                        done = false
                    } else {
                        // No repeats left: values past 1 are clamped so the end value is applied
                        // exactly.
                        fraction = fraction.coerceAtMost(1.0f)
                    }
                } else {
                    done = false
                }
                // Reversed playback maps fraction f to 1 - f, so the same holders run backwards.
                applyFraction(if (reversing) 1 - fraction else fraction)
                return done
            }

        }
        return false
    }
    /**
     * Gives 0 until values are set up and the clock has begun.
     */
    fun elapsedTime(): Long {
        if (valuesInitialized) {
            if (playState != 0) {
                return App.currentTimeMs() - startTime
            }
            return 0L
        }
        return 0L
    }

    /**
     * Runs once per value change; setting values clears the flag so holders are re-bound to the
     * target, which must be non-null.
     */
    fun initValues() {
        if (valuesInitialized) return
        val holders = checkNotNull(propertyValuesHolders)
        val length = holders.size
        for (i in 0 until length) {
            holders[i].setTarget(checkNotNull(target))
            holders[i].setupValues()
        }
        valuesInitialized = true
    }

    /**
     * When not playing, the offset is stored for the next restart of the clock; the value for time
     * t is applied immediately via advance.
     */
    fun seek(t: Long) {
        initValues()
        val now = App.currentTimeMs()
        if (playState != 1) {
            pendingStartTime = t
            playState = 2
        }
        startTime = now - t
        advance(now)
    }

    @Suppress("UNCHECKED_CAST")
    fun setFloatValues(vararg values: Float) {
        if (CoreConfig.debug) ticker.start()
        if (values.size > 1 && CoreConfig.debug){
            throw RuntimeException("values > 1, values[0]=" + values[0] + ", object=" + target)
        }

        if (values.isEmpty()) return

        var valuesHolder: PropertyValuesHolder
        val holders = propertyValuesHolders
        if (holders.isNullOrEmpty()) {
            valuesHolder = PropertyValuesHolder.ofFloat(property as Property<Any, Float>, *values)
            setValues(valuesHolder)
        } else {
            valuesHolder = holders[0]
            valuesHolder.setFloatValues(*values)
        }
        valuesInitialized = false

    }

    open fun setInterpolator(value: Interpolator?) {
        this.interpolator = value ?: LinearEase()
    }

    /**
     * Same flow as setFloatValues, without the debug checks.
     */
    fun setLongValues(vararg values: Long) {
        if (values.isEmpty()) return

        var valuesHolder: PropertyValuesHolder
        val holders = propertyValuesHolders
        if (holders.isNullOrEmpty()) {
            valuesHolder = PropertyValuesHolder.ofLong(property, *values)
            setValues(valuesHolder)
        } else {
            valuesHolder = holders[0]
            valuesHolder.setLongValues(*values)
        }
        valuesInitialized = false
    }

    /**
     * Holders with a null propertyName throw; with duplicate names the later holder wins in the
     * map while the array keeps both.
     */
    fun setValues(vararg values: PropertyValuesHolder) {
        val numValues: Int = values.size
        this.propertyValuesHolders = values.copyOf()
        val valuesByName = HashMap<String, PropertyValuesHolder>(numValues)
        for (i in 0 until numValues) {
            val valuesHolder = values[i]
            valuesByName[checkNotNull(valuesHolder.propertyName)] = valuesHolder
        }
        this.valuesByName = valuesByName
        this.valuesInitialized = false
    }
}
