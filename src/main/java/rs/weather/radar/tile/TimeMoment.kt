/*
 * A radar time point whose equality and hash use only timeMillis, so moments that differ in api or
 * isNow compare equal. formatted is computed once, and construction fails if formatting returns
 * null.
 */
package rs.weather.radar.tile

import rs.core.time.TimeUtil

class TimeMoment(
    val timeMillis: Long,
    @JvmField val api: RadarApi = RadarApi.FORECA_PRECIP_FORECAST,
    @JvmField var isNow: Boolean = false
) {
    val formatted: String = TimeUtil.formatTimestamp(timeMillis)
        ?: error("Required value was null.")

    override fun equals(other: Any?): Boolean {
        if (other !is TimeMoment) return false
        return this.timeMillis == other.timeMillis
    }


    override fun hashCode(): Int = timeMillis.toInt()

    override fun toString(): String = "$formatted, isNow=$isNow"
}
