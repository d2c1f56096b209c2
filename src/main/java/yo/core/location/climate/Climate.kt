package yo.core.location.climate

import rs.core.time.TimeUtil

/**
 * A location's yearly season calendar, from the server's season_map:
 * "02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter" (month.day:season).
 */
class Climate(val seasons: List<Season>) {

    /**
     * A season starting on a month and day of every year.
     */
    class Season(val month: Int, val day: Int, private val seasonId: String) {
        fun id(): String = seasonId

        /**
         * The start of this season in the year of gmt, at GMT midnight.
         */
        fun startIn(gmt: Long): Long {
            val year = TimeUtil.getYear(gmt)
            return TimeUtil.makeGmt(year, month, day)
        }
    }

    /**
     * Index of the season that covers gmt: the last one started by then, else the last of the
     * year before.
     */
    fun indexAt(gmt: Long): Int {
        var result = seasons.size - 1
        for (i in seasons.indices) {
            if (seasons[i].startIn(gmt) <= gmt) result = i
        }
        return result
    }

    /**
     * The season after the one at index.
     */
    fun findSeason(index: Int, gmt: Long): Season? {
        if (seasons.isEmpty()) return null
        return seasons[(index + 1) % seasons.size]
    }

    /**
     * The moment a fraction into the first season with this id, in the year of now.
     */
    fun getSeasonTime(seasonId: String, fraction: Float): Long {
        val now = TimeUtil.now()
        val i = seasons.indexOfFirst { it.id() == seasonId }
        if (i == -1) return 0L
        val start = seasons[i].startIn(now)
        var end = seasons[(i + 1) % seasons.size].startIn(now)
        if (end <= start) end += DAYS_IN_YEAR * DAY_MS
        return start + ((end - start) * fraction).toLong()
    }

    /**
     * The id of the season at gmt and how far into that season gmt lies: 0 at its start, 1 at the
     * next season's. NaN without seasons.
     */
    fun getValueAt(gmt: Long): Pair<String?, Float> {
        if (seasons.isEmpty()) return Pair(null, Float.NaN)
        val i = indexAt(gmt)
        var start = seasons[i].startIn(gmt)
        if (start > gmt) start -= DAYS_IN_YEAR * DAY_MS
        var end = seasons[(i + 1) % seasons.size].startIn(gmt)
        while (end <= start) end += DAYS_IN_YEAR * DAY_MS
        return Pair(seasons[i].id(), (gmt - start).toFloat() / (end - start))
    }

    override fun toString(): String = seasons.joinToString("/") { "${it.month}.${it.day}:${it.id()}" }

    companion object {
        private const val DAY_MS = 86400000L
        private const val DAYS_IN_YEAR = 365L

        fun parse(seasonMap: String): Climate {
            val seasons = seasonMap.split("/").mapNotNull { entry ->
                val date = entry.substringBefore(":", "")
                val id = entry.substringAfter(":", "")
                val month = date.substringBefore(".").toIntOrNull()
                val day = date.substringAfter(".").toIntOrNull()
                if (month == null || day == null || id.isEmpty()) null else Season(month, day, id)
            }
            return Climate(seasons)
        }
    }
}
