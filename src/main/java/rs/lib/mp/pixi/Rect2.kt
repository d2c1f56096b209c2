/*
 * Holds a mutable rectangle whose four fields report each real change through a lazily made
 * signal. setTo and copyFrom go through the same setters, so each differing field fires once. The
 * edges, area, intersects and contains read the fields live, and equality compares all four.
 */
package rs.lib.mp.pixi

import rs.core.event.FunctionSignal

/** An axis-aligned rectangle: its top-left corner and its size. */
open class Rect2(x: Float = 0f, y: Float = 0f, width: Float = 0f, height: Float = 0f) {
    open var x: Float = x
        set(value) { if (field != value) { field = value; changed() } }
    open var y: Float = y
        set(value) { if (field != value) { field = value; changed() } }
    open var width: Float = width
        set(value) { if (field != value) { field = value; changed() } }
    open var height: Float = height
        set(value) { if (field != value) { field = value; changed() } }

    private var changeSignal: FunctionSignal<Rect2>? = null

    /** Fires after a field takes a new value; made on the first read, so a rect nobody watches keeps none. */
    val onChange: FunctionSignal<Rect2>
        get() = changeSignal ?: FunctionSignal<Rect2>().also { changeSignal = it }

    /**
     * No signal yet means no listener was ever added, so nothing fires.
     */
    private fun changed() {
        changeSignal?.fire(this)
    }

    val area: Float get() = width * height

    val right: Float get() = x + width

    val bottom: Float get() = y + height

    /**
     * Up to four fires, one per changed field, so a listener may see the rect half updated.
     */
    fun setTo(x: Float, y: Float, width: Float, height: Float) {
        this.x = x
        this.y = y
        this.width = width
        this.height = height
    }

    /** Edges touching count as overlap. */
    fun intersects(r: Rect2): Boolean = x <= r.right && r.x <= right && y <= r.bottom && r.y <= bottom

    /** Edges included. */
    fun contains(px: Float, py: Float): Boolean = px >= x && px <= x + width && py >= y && py <= y + height

    fun copyFrom(r: Rect2) {
        x = r.x
        y = r.y
        width = r.width
        height = r.height
    }

    /**
     * Equal rects hash alike, but the hash shifts whenever a field changes.
     */
    override fun equals(other: Any?): Boolean =
        other is Rect2 && other.x == x && other.y == y && other.width == width && other.height == height

    override fun hashCode(): Int = ((x.hashCode() * 31 + y.hashCode()) * 31 + width.hashCode()) * 31 + height.hashCode()

    override fun toString(): String = "Rect2(x=$x, y=$y, width=$width, height=$height)"
}
