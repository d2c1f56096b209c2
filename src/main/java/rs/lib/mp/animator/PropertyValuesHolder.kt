/*
 * Maps an animation fraction to a value of one property and writes that value to a target. Calls
 * go in this order: the values (ofFloat, ofLong or the setters), setTarget, setupValues, then
 * setFraction and applyTo for each frame. With one value, setupValues reads the target's current
 * property value as the start keyframe, so the target must be set first or checkNotNull throws.
 */
package rs.lib.mp.animator

/**
 * The values one property passes through. With a single value the animation starts from the
 * property's value at [setupValues]; with several they are spread evenly over the fraction.
 */
class PropertyValuesHolder private constructor(private val property: Property<Any, Any>) {

    val propertyName: String? get() = property.name

    private var values: Array<Any> = emptyArray()
    private var evaluator: Evaluator = FLOAT_EVALUATOR
    private var keyframes: Array<Any> = emptyArray()
    private var target: Any? = null
    private var animatedValue: Any? = null

    fun setFloatValues(vararg values: Float) {
        this.values = Array(values.size) { values[it] }
        evaluator = FLOAT_EVALUATOR
    }

    fun setLongValues(vararg values: Long) {
        this.values = Array(values.size) { values[it] }
        evaluator = LongEvaluator()
    }

    fun setTarget(target: Any) {
        this.target = target
    }

    fun setupValues() {
        keyframes = if (values.size == 1) arrayOf(property.get(checkNotNull(target)), values[0]) else values
    }

    fun setFraction(fraction: Float) {
        val frames = keyframes
        if (frames.size < 2) {
            animatedValue = frames.firstOrNull()
            return
        }
        val last = frames.size - 1
        // The fraction is clamped into the keyframe index range, and i is the lower keyframe,
        // capped at last - 1 so that i + 1 stays valid at fraction 1. Example: keyframes 0, 10, 20
        // and fraction 0.75 give position 1.5 and i = 1, a blend of 0.5 between 10 and 20, which
        // is 15.
        val position = (fraction * last).coerceIn(0f, last.toFloat())
        val i = minOf(position.toInt(), last - 1)
        animatedValue = evaluator.evaluate(position - i, frames[i], frames[i + 1])
    }

    fun applyTo(target: Any?) {
        val value = animatedValue ?: return
        property.set(checkNotNull(target), value)
    }

    companion object {
        private val FLOAT_EVALUATOR = Evaluator { fraction, start, end ->
            val s = (start as Number).toFloat()
            s + ((end as Number).toFloat() - s) * fraction
        }

        @Suppress("UNCHECKED_CAST")
        fun ofFloat(property: Property<Any, Float>, vararg values: Float): PropertyValuesHolder =
            PropertyValuesHolder(property as Property<Any, Any>).also { it.setFloatValues(*values) }

        @Suppress("UNCHECKED_CAST")
        fun ofLong(property: Property<*, *>, vararg values: Long): PropertyValuesHolder =
            PropertyValuesHolder(property as Property<Any, Any>).also { it.setLongValues(*values) }
    }
}
