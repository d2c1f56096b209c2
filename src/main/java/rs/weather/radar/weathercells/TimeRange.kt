package rs.weather.radar.weathercells

import rs.weather.radar.tile.TimeMoment

/** The span [start]..[end] of the timeline (0..1) between two radar frames. */
class TimeRange {
    var startMoment: TimeMoment? = null
    var endMoment: TimeMoment? = null
    var start = 0f
    var end = 0f

    /** True when the span s..e shares more than an edge with this range. */
    fun overlaps(s: Float, e: Float): Boolean = s < end && start < e

    /** The time at [position], linear between the two frames. */
    fun timeAt(position: Float): Long {
        val t0 = checkNotNull(startMoment).timeMillis
        val t1 = checkNotNull(endMoment).timeMillis
        return t0 + ((t1 - t0) * ((position - start) / (end - start))).toLong()
    }
}

/** Consecutive time ranges, read as one timeline. */
class RangeSequence {
    private val ranges = ArrayList<TimeRange>()

    fun add(range: TimeRange) {
        ranges.add(range)
    }

    /** The time at [position], or -1 when no range holds it. */
    fun timeAt(position: Float): Long = ranges.firstOrNull { position in it.start..it.end }?.timeAt(position) ?: -1L
}
