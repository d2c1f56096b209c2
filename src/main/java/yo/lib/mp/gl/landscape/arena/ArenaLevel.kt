/*
 * Describes one depth layer of an arena landscape that, once init has stored its part and
 * populated it, reports which horizontal ranges at its offset are free. Both range queries bound
 * themselves by two values projected from the arena config at this level's offset. Because config
 * reads the stored part, init must run before either query.
 */
package yo.lib.mp.gl.landscape.arena

import rs.core.FloatRange
import yo.lib.mp.gl.landscape.core.Landscape

abstract class ArenaLevel(val baseId: LevelId, val offset: Float) {

    class AnimSpec(val animName: String, val isLoop: Boolean)

    protected lateinit var landscape: ArenaPart
    /** The level's depth (its offset). */
    fun getZ(): Float = offset

    open val enterAnim: AnimSpec? = null
    open val exitAnim: AnimSpec? = null
    val config: ArenaLandscape
        get() = landscape.baseArena

    var obstacles = arrayOf<ArenaTarget>()
    open val defaultRanges = arrayOf<FloatRange>()

    open fun init(landscape: ArenaPart) {
        this.landscape = landscape
        populate(landscape)
    }

    /**
     * Without a minWidth, NaN turns the width filter off and every gap between the default ranges
     * is returned.
     */
    fun findVacantXRanges(minWidth: Float = Float.NaN) = filterRanges(defaultRanges, minWidth)

    /**
     * Sweeps a cursor across the obstructions in array order, so the gaps are right only when
     * obstructedRanges are ordered by start. Example with bounds 0..10 and obstructions
     * [2,3],[5,7]: this yields gaps [0,2] and [3,5], then the tail [7,10].
     */
    fun filterRanges(obstructedRanges: Array<FloatRange>, minWidth: Float): Array<FloatRange> {
        var x1 = config.getProjectedValue(1, offset)
        val x2 = config.getProjectedValue(2, offset)
        val ranges = mutableListOf<FloatRange>()
        obstructedRanges.forEach { r ->
            if (x1 > r.start) x1 = maxOf(x1, r.end) else {
                val l = FloatRange(x1, r.start)
                ranges.add(l)
                x1 = r.end
            }
        }
        // The tail gap from the last obstruction to the right bound is skipped when obstructions
        // reach that bound.
        if (x2 > x1) ranges.add(FloatRange(x1, x2))
        return if (minWidth.isNaN()) ranges.toTypedArray() else ranges.filter { it.length >= minWidth}.toTypedArray()
    }

    /**
     * Returns true only if the range lies inside the projected bounds and overlaps none of
     * defaultRanges; the obstacles array is not consulted.
     */
    fun isRangeFree(range: FloatRange): Boolean {
        // An inverted range throws IllegalArgumentException.
        require(range.start <= range.end)
        val x1 = config.getProjectedValue(1, offset)
        val x2 = config.getProjectedValue(2, offset)
        if (range.start < x1 || range.end > x2) return false

        defaultRanges.forEach {
            if (it.overlaps(range)) return false
        }
        return true
    }

    interface LevelId {
        val asString: String

        companion object {
            val undefined: LevelId = object : LevelId {
                override val asString = "undef"
            }
        }
    }

    abstract fun populate(landscape: Landscape)
}
