/*
 * Keeps the periods that overlap the window from fromMs to toMs, in input order; a period that
 * only touches either edge is dropped.
 */
package yo.core.weather

object IntervalFilter {
    @JvmStatic
    fun filterIntervals(
        intervals: List<WeatherPeriod>,
        fromMs: Long,
        toMs: Long
    ): List<WeatherPeriod> {
        val filtered = mutableListOf<WeatherPeriod>()
        for (i in intervals) {
            if (i.endMs > fromMs && i.startMs < toMs) {
                filtered.add(i)
            }
        }
        return filtered
    }
}
