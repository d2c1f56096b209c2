/*
 * Finds the weather for one forecast cell by asking a provider for the periods in a window around
 * the cell's time, then picking the dominant one with WeatherSeverity. weatherIntervalsProvider
 * must be assigned before the first call.
 */
package yo.widget.forecast.view

import yo.core.weather.WeatherPeriod
import yo.core.weather.WeatherSeverity
import rs.core.time.TimeUtil

internal class ForecastCellWeather {
    lateinit var weatherIntervalsProvider: (Long, Long) -> List<WeatherPeriod>

    /**
     * Returns the weather for the time span around the requested cell or null if there's no data.
     */
    fun weatherForCell(cells: List<DateValue>, cellIndex: Int): WeatherPeriod? {
        val cellTime = cells[cellIndex].timestamp.let {
            // A time at second 59 is moved on by 1000 ms, so 11:59:59 counts as 12:00:00.
            if (TimeUtil.getSeconds(it) == 59) it + 1000L else it
        }
        // The window runs halfway to each neighbour; the first cell starts at its own time and the
        // last one ends an hour later. For example, cells at 12:00, 15:00 and 18:00 give 13:30 to
        // 16:30 for the middle cell.
        val fromTime = if (cellIndex == 0) cellTime else cellTime - (cellTime - cells[cellIndex - 1].timestamp) / 2
        val toTime = cellTime + if (cellIndex == cells.size - 1) 3600000L else (cells[cellIndex + 1].timestamp - cellTime) / 2

        val intervals = weatherIntervalsProvider(fromTime, toTime)
        if (intervals.isEmpty()) return null
        return WeatherSeverity.pickDominantInterval(intervals)
    }
}
