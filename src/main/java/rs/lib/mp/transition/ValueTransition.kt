/*
 * Interpolates one numeric Property in a straight line. The start defaults to the property's value
 * at construction and the end to 1, and each applyProgress writes the result back to the property.
 */
package rs.lib.mp.transition

import rs.core.Property

class ValueTransition(private val wrapper: Property) : Transition() {

    private var start = 0f
    private var end = 1f

    init {
        // The cast throws ClassCastException if the property does not hold a Number.
        setStart((wrapper.value as Number).toFloat())
    }

    public fun setEnd(value: Float) {
        if (this.end == value) return
        this.end = value;
    }

    public fun setStart(value: Float) {
        if (this.start == value) return
        this.start = value;
    }

    /**
     * Interpolates between start and end and writes the result to the wrapper
     */
    override fun applyProgress(progress:Float) {
        // Start 10, end 20 and progress 0.25 give 12.5; progress outside 0..1 goes past the
        // bounds.
        val v = this.start + (this.end - this.start) * progress
        this.wrapper.value = v
    }
}
