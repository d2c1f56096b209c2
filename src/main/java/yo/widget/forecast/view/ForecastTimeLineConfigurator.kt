/*
 * Chooses how a day's forecast timeline is split into cells and returns a CellSize whose width is
 * the cell count, height the hours per cell and depth an hour bound. For a view that is not today,
 * it shrinks the count until the slots divide 24 evenly. For today, it covers the hours from the
 * clamped current hour up to 24 and widens the interval until the gap before the first stepped
 * cell is no more than one interval.
 */
package yo.widget.forecast.view

import rs.core.CoreConfig
import rs.lib.AppLog

class ForecastTimeLineConfigurator {

    var maxCellCount = DEFAULT_CELL_COUNT
    var today: Boolean = false
    @JvmField
    var maxNowHour = 12
    var nowHour = 0

    fun configure(): CellSize {
        if (loggingEnabled) AppLog.logTagged("ForecastTimeLineConfigurator", "configure: today=" + this.today + ", maxCellCount=" + maxCellCount + ", nowHour=" + nowHour)
        check(nowHour in 0..23)
        var maxCells = maxCellCount
        // Below two cells there is no timeline: debug builds throw, and other builds fall back to
        // one span for the rest of the day.
        if (maxCells < 2) {
            if (CoreConfig.debug) throw IllegalStateException("Check failed.")
            return singleCellConfig(nowHour)
        }
        val cellSize = CellSize()
        if (!today) {
            // Consider only configurations with the same number of hours per cell.
            while (24 % (maxCells - 1) != 0) {
                maxCells--
            }

            cellSize.width = maxCells
            cellSize.height = 24 / (cellSize.width - 1)
            cellSize.depth = 0
            return cellSize
        }

        // Hours later than maxNowHour are treated as maxNowHour, so at least 24 - maxNowHour hours
        // are covered.
        val nowHourClamp = nowHour.coerceAtMost(maxNowHour)
        val hoursToCoverWithCells = 24 - nowHourClamp
        val slotCount = maxCells - 1
        check(hoursToCoverWithCells > 0)
        var forecastCellInterval = (hoursToCoverWithCells / slotCount.toFloat()).toInt()
        while (forecastCellInterval < 1) {
            maxCells--
            check(maxCells - 1 > 0)
            forecastCellInterval = ((24.0f - nowHourClamp) / (maxCells - 1)).toInt()
        }
        var cellCount = maxCells
        var cellEnd: Int
        var isValid = false
        val forecastSlotCount = maxCells - 2
        cellEnd = 24
        // This steps back from 24 by the interval for up to maxCells - 2 cells and widens the
        // interval when the gap above the now hour is too big. For example, nowHour 9 with 5 cells
        // starts at interval 3 and ends at 15, a 6-hour gap; it retries with 4 and ends at 12,
        // giving 5 cells, 4 hours each and depth 12.
        while (!isValid && maxCells > 2) {
            check(forecastSlotCount > 0)
            val cellStart = 24
            cellEnd = cellStart
            cellCount = 0
            while (cellEnd > nowHourClamp && cellCount < forecastSlotCount) {
                cellEnd -= forecastCellInterval
                cellCount++
            }
            if (cellEnd <= nowHourClamp) {
                cellEnd += forecastCellInterval
                cellCount--
            }
            if (cellEnd - nowHourClamp > forecastCellInterval) {
                forecastCellInterval++
            } else {
                isValid = true
                // The two cells outside the stepped slots are added back to the count.
                cellCount += 2
            }
        }
        if (loggingEnabled) AppLog.logTagged("ForecastTimeLineConfigurator", "configure: cellCount=" + cellCount + ", forecastCellInterval=" + forecastCellInterval)

        cellSize.width = cellCount
        cellSize.height = forecastCellInterval
        cellSize.depth = cellEnd
        return cellSize
    }

    private fun singleCellConfig(nowHour: Int): CellSize {
        val cellSize = CellSize()
        cellSize.width = 2
        cellSize.height = 24 - nowHour
        cellSize.depth = 24
        return cellSize
    }

    companion object {
        private const val DEFAULT_CELL_COUNT = 2

        private var loggingEnabled = false
    }
}
