/*
 * Builds the row of weather icon cells shown along the radar timeline and runs the weather load
 * behind it. loadWeather starts one composite task that fetches current and forecast weather in
 * parallel and reports PROGRESS, SUCCESS or ERROR through loadState. getWeatherCells then splits
 * the normalized timeline of forecastTiles into cells, maps each cell back to a time span and
 * picks the forecast icon with the strongest precipitation for it, preferring current weather for
 * the cell that holds now. Cell count and size come from screen dimensions, and applyToBar pushes
 * the size to a WeatherCellsBar. location and forecastTiles must be set before these calls, and
 * dispose cancels any pending load.
 */
package yo.radar.weathercells

import android.content.Context
import rs.core.CoreConfig
import rs.core.android.getNavigationBarWidth
import rs.core.android.getNavigationMode
import rs.core.event.Observable
import rs.core.event.ObjectEventListener
import rs.core.service.CrashReporter
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.lib.AppLog
import rs.lib.RsSystemContext
import rs.lib.android.util.DimenUtil
import rs.lib.util.ScreenUtils
import rs.weather.radar.tile.TimeMoment
import rs.weather.radar.utils.RadarLog
import rs.weather.radar.weathercells.RangeSequence
import rs.weather.radar.weathercells.TimeRange
import yo.core.location.LocationSelector
import yo.core.location.weather.CurrentWeatherProvider
import yo.core.location.weather.ForecastWeather
import yo.core.location.weather.LocationWeatherManager
import yo.core.weather.CurrentWeather
import yo.core.weather.WeatherIconPicker
import yo.core.weather.WeatherLoadTask
import yo.core.weather.WeatherPeriod
import yo.core.weather.WeatherSeverity
import yo.lib.widget.WidgetIcons
import yo.os.resources.DimenIds
import yo.os.resources.DrawableIds
import yo.radar.view.WeatherCell
import yo.radar.view.WeatherCellsBar
import yo.viewmodel.ViewStatus
import kotlin.math.roundToInt

class WeatherCellsController {
    /**
     * Moves to PROGRESS in loadWeather, then to SUCCESS or ERROR in onLoadFinished.
     */
    val loadState = Observable(ViewStatus.DEFAULT)
    /**
     * Must be set before loadWeather or getWeatherCells, since both read its weatherLocation.
     */
    lateinit var location: LocationSelector
    private var disposed = false
    /**
     * Non-null only while a load is running, and loadWeather refuses to start a second one.
     */
    private var weatherLoadTask: CompositeTask? = null
    var reserveLeftColumn = false
    /**
     * Needs at least two tiles and one tile with isNow set; with a single tile buildTimeRanges
     * yields no ranges, and prepareCellsData throws at the sequence lookup.
     */
    var forecastTiles: List<TimeMoment> = listOf()

    private var weatherCells: ArrayList<WeatherCell> = ArrayList()

    private val weatherIconMapper = WeatherIconPicker()

    fun getWeatherCells(): List<WeatherCell> {
        prepareCellsData()
        return weatherCells
    }

    private fun cancelLoad() {
        weatherLoadTask?.onFinishSignal?.clear()
        weatherLoadTask?.cancel()
        weatherLoadTask = null
    }

    /**
     * Returns null for an empty list and throws on a null entry; because the comparison is strict,
     * the earliest period wins a tie in precipitation weight.
     */
    private fun findMaxPrecipForecast(forecastIntervals: List<WeatherPeriod?>): WeatherPeriod? {
        var result = forecastIntervals.let { if (!it.isEmpty()) forecastIntervals[0] else null }
        if (forecastIntervals.isEmpty()) {
            return result
        }

        for (i in forecastIntervals.indices) {
            val weather = checkNotNull(forecastIntervals[i])
            val w = weather.weatherData
            val intensity = WeatherSeverity.precipitationWeight(w.sky.precipitation.mode)
            if (intensity > WeatherSeverity.precipitationWeight(result!!.weatherData.sky.precipitation.mode)) {
                result = weather
            }
        }
        return result
    }

    private fun findSequenceInRange(start: Float, end: Float, ranges: List<TimeRange>): RangeSequence? {
        var sequence: RangeSequence? = null
        val size: Int = ranges.size
        for (i in 0 until size) {
            val timeRange: TimeRange = ranges[i]
            if (timeRange.overlaps(start, end)) {
                if (sequence == null) {
                    sequence = RangeSequence()
                }
                sequence.add(timeRange)
            }
        }
        return sequence
    }

    private fun computeCellCount(): Int {
        val cellSize = computeCellSize()
        val availableWidth = computeAvailableWidth()
        // The count comes from the current available width, while the cell size comes from the
        // short screen edge; 900 px over a 90 px stride gives 10 cells, and a 945 px width rounds
        // 10.5 up to 11.
        val ratio = availableWidth / cellSize.stride
        val cells = ratio.roundToInt()
        return cells
    }

    /**
     * Failure is reported even after disposal, while success is dropped if the controller was
     * disposed.
     */
    private fun onLoadFinished(task: CompositeTask) {
        val success: Boolean = task.isSuccess
        RadarLog.log("YoRadar::WeatherCellsController", "weather load finished: success=$success")
        weatherLoadTask = null
        if (!success) {
            loadState.value = ViewStatus.ERROR
            return
        }
        if (disposed) {
            return
        }
        loadState.value = ViewStatus.SUCCESS
    }

    /**
     * Splits the 0..1 timeline into one range per pair of neighbouring tiles; 5 tiles give 4
     * ranges of width 0.25, the second spanning 0.25 to 0.5 between tiles 1 and 2.
     */
    private fun buildTimeRanges(tiles: List<TimeMoment>): List<TimeRange> {
        val result: MutableList<TimeRange> = ArrayList<TimeRange>()
        val tileWidth: Float = 1.0f / (tiles.size - 1).toFloat()
        val lastTile: Int = tiles.size - 2
        var i = 0
        while (i <= lastTile) {
            val range: TimeRange = TimeRange()
            result.add(range)
            range.startMoment = tiles[i]
            range.endMoment = tiles[i + 1]
            range.start = i.toFloat() * tileWidth
            range.end = range.start + tileWidth
            i++
        }
        return result
    }

    /**
     * Computes the width of the cell using the screen width
     */
    private fun computeCellSize(): CellSize {
        val context: Context = RsSystemContext.getInstance().appContext
        val contentWidth: Float = computeAvailableSpan()

        val baseCellWidth: Float = DimenUtil.dpToPx(context, 35.0f)
        val widthRatio = contentWidth / baseCellWidth
        // Up to ten base widths, ten cells share the span; beyond that the width equals the span
        // divided by the whole number of base widths, since base + leftover/flat*base = span/flat.
        // A 400 dp span gives a ratio of 11.43, so 11 cells of about 36.4 dp each.
        val basedCellWidth: Float = if (widthRatio <= 10.0f) {
            contentWidth / 10f
        } else {
            val flatCells = widthRatio.toInt().toFloat()
            val leftoverRatio: Float = widthRatio - flatCells
            baseCellWidth + (leftoverRatio / flatCells * baseCellWidth)
        }

        val plain = CellSize(basedCellWidth, 0f)

        // Without a reserved left column, cells sit edge to edge with no gap.
        if (!this.reserveLeftColumn) {
            return plain
        }
        val leftColumnWidth: Float = DimenUtil.dpToPx(context, 30.0f)
        val screenWidth: Float = computeAvailableWidth()
        val plainWidthRatio = screenWidth / leftColumnWidth
        if (plainWidthRatio <= 10.0f) {
            return plain
        }

        // The width left per cell after ten 30 dp cells becomes the gap when it stays within 30
        // percent of a cell; 360 dp gives (360 - 300) / 10 = 6 dp, a ratio of 0.2, so cells of 30
        // dp with a 6 dp gap.
        val equalCellsWidth: Float = (screenWidth - leftColumnWidth * 10.0f) / 10.0f
        val equalCellRatio: Float = equalCellsWidth / leftColumnWidth
        if (equalCellRatio <= 0.3f) {
            return CellSize(leftColumnWidth, equalCellsWidth)
        }
        // Otherwise cells keep a 6 dp minimum gap and the remainder is spread evenly; 400 dp fits
        // 11 strides of 36 dp, and the 4 dp left over adds about 0.36 dp to each gap.
        val gapWidth: Float = leftColumnWidth * 0.2f
        val stride: Float = leftColumnWidth + gapWidth
        val cells = (screenWidth / stride).toInt()
        val gap: Float = (screenWidth - cells * stride) / cells.toFloat() + gapWidth
        return CellSize(leftColumnWidth, gap)
    }

    private fun computeAvailableSpan(): Float {
        val context: Context = RsSystemContext.getInstance().appContext
        val realScreenSize: IntArray = ScreenUtils.getRealScreenSize(context)
        val minEdge: Float = realScreenSize[0].coerceAtMost(realScreenSize[1]).toFloat()
        val marginH: Float = DimenUtil.dpToPx(context, 9.5f)
        val paddingH: Float = DimenUtil.dpToPx(context, 16.0f)
        return minEdge - 2 * (marginH + paddingH)
    }

    private fun computeAvailableWidth(): Float {
        var contentWidth: Float
        val context: Context = RsSystemContext.getInstance().appContext
        val realScreenSize: IntArray = ScreenUtils.getRealScreenSize(context)
        contentWidth = realScreenSize[0].toFloat()
        if (getNavigationMode(context) == 2) {
            contentWidth -= getNavigationBarWidth(context)
        }
        val edgeSpacing: Float = context.resources.getDimensionPixelSize(DimenIds.leftColumnSpacing).toFloat()
        val leftColumnWidth: Float = DimenUtil.dpToPx(context, 48.0f)
        // A reserved left column removes its 48 dp plus the leftColumnSpacing dimension, before
        // the same side margins as computeAvailableSpan are taken off.
        if (this.reserveLeftColumn) {
            contentWidth = contentWidth - edgeSpacing - leftColumnWidth
        }
        val marginH: Float = DimenUtil.dpToPx(context, 9.5f)
        val sidePaddingH: Float = DimenUtil.dpToPx(context, 16.0f)
        return contentWidth - 2 * (marginH + sidePaddingH)
    }

    private fun getIconForPrecip(weather: CurrentWeather?): Int {
        val weatherId: Int = WidgetIcons.defaultIconId + this.weatherIconMapper.getAdjustedIconId(weather, false)
        // The cells bar tints every icon white, as the "shape" icon set does, so it takes that set's swap.
        if (weatherId == DrawableIds.shapeReplacedIcon) {
            return DrawableIds.shapeReplacementIcon
        }
        return weatherId
    }

    private fun prepareCellsData() {
        // Also requires location to be set and an isNow tile to exist; otherwise the checks below
        // throw.
        check(forecastTiles.isNotEmpty())
        val t0: Long = System.currentTimeMillis()

        val cellCount: Int = computeCellCount()
        val cells = ArrayList<WeatherCell>(cellCount)

        // Cell boundaries are fractions of the 0..1 timeline, so 8 cells are each 0.125 wide.
        val cellWidth: Float = 1.0f / cellCount.toFloat()
        val tileNow: TimeMoment = checkNotNull(forecastTiles.firstOrNull { it.isNow })

        val location: LocationWeatherManager = this.location.weatherLocation
        val current: CurrentWeatherProvider = location.current
        val forecast: ForecastWeather = location.forecast

        val timeRanges = buildTimeRanges(forecastTiles)
        val logBuilder = "cellCount=" + cellCount + ", iconWidth=" + cellWidth + ", timeRanges=" + timeRanges.size
        RadarLog.log("YoRadar::WeatherCellsController", "prepareWeatherCellsData: $logBuilder")
        for (i in 0 until cellCount) {
            val cellStart: Float = i.toFloat() * cellWidth
            var cellEnd: Float = cellStart + cellWidth

            // Repeated float addition can leave the last cell short of 1.0, so it is stretched to
            // the end of the timeline.
            if (i == cellCount - 1 && cellEnd != 1.0f) {
                RadarLog.log(
                    "YoRadar::WeatherCellsController",
                    "prepareWeatherCellsData: setting cellEnd to 1.0 instead of $cellEnd"
                )
                cellEnd = 1.0f
            }
            val rangeSequence: RangeSequence = findSequenceInRange(cellStart, cellEnd, timeRanges)
                ?: throw IllegalStateException("Required value was null.")
            // timeAt maps timeline positions back to milliseconds, and -1 marks a position the
            // sequence does not cover.
            val start: Long = rangeSequence.timeAt(cellStart)
            val end: Long = rangeSequence.timeAt(cellEnd)
            if (start == -1L || end == -1L) {
                if (CoreConfig.strictChecks) {
                    throw IllegalStateException("Range sequences does NOT contain value")
                }
                // Outside strict mode the method returns early and leaves the previously built
                // weatherCells unchanged.
                return
            }
            // The end is exclusive, so a now moment on a shared boundary highlights only the later
            // cell.
            val isNow = start <= tileNow.timeMillis && tileNow.timeMillis < end
            val periods: List<WeatherPeriod?> = forecast.getIntervalsBetween(start, end)
                ?: throw IllegalStateException("Required value was null.")
            val maxIntensityForecast = findMaxPrecipForecast(periods)
            val cell = maxIntensityForecast?.let {
                WeatherCell(getIconForPrecip(it.weatherData))
            } ?: let {
                WeatherCell(0)
            }
            cell.highlighted = isNow
            if (isNow) {
                val weatherData: CurrentWeather = current.weatherData
                // Current weather replaces the forecast icon only when it has a precipitation mode
                // and either there is no forecast mode or the forecast's weight is at most the
                // current one; ties go to current weather.
                var useCurrent = weatherData.hasWeather
                if (useCurrent) {
                    val currentMode = weatherData.sky.precipitation.mode
                    val forecastMode = maxIntensityForecast?.weatherData?.sky?.precipitation?.mode

                    useCurrent = (currentMode != null && forecastMode == null) || (
                            currentMode != null && WeatherSeverity.precipitationWeight(forecastMode)
                                    <= WeatherSeverity.precipitationWeight(currentMode))
                    if (currentMode == null) {
                        CrashReporter.setString("currentWeather", current.toString())
                        CrashReporter.recordException(IllegalStateException("Current precip mode is null"))
                    }
                    if (maxIntensityForecast != null && forecastMode == null) {
                        CrashReporter.setString("forecastInterval", maxIntensityForecast.toString())
                        CrashReporter.recordException(IllegalStateException("Forecast precip mode is null"))
                    }
                }
                if (useCurrent) {
                    cell.icon = getIconForPrecip(weatherData)
                }
            }
            cells.add(cell)
        }
        if (CoreConfig.debugLogging) {
            var nonEmpty: WeatherCell? = null
            val count: Int = cells.size
            for (index in 0 until count) {
                val weatherCell: WeatherCell = cells[index]
                if (!weatherCell.isBlank()) {
                    nonEmpty = weatherCell
                    break
                }
            }
            AppLog.logTagged("YoRadar::WeatherCellsController", "prepareWeatherCellsData: nonEmpty=" + (nonEmpty != null))
        }
        // Assigned only after every cell is built, so a pass that stops early never leaves a
        // partial row.
        weatherCells = cells

        AppLog.logTagged("YoRadar::WeatherCellsController", "prepareWeatherCellsData: finished in " + (System.currentTimeMillis() - t0) + " ms")
    }

    fun dispose() {
        cancelLoad()
        loadState.dispose()
    }

    fun loadWeather() {
        RadarLog.logFormatted("YoRadar::WeatherCellsController", "loadWeather: %s", location!!.getCurrentLocationId())
        // Only one load may run at a time, and the task reference is cleared in onLoadFinished or
        // cancelLoad.
        if (weatherLoadTask != null) {
            throw IllegalStateException("Check failed.")
        }
        loadState.value = ViewStatus.PROGRESS
        val weatherLocation = location.weatherLocation
        val current = weatherLocation.current
        val forecast = weatherLocation.forecast
        current.setLocale("foreca-nowcasting")
        forecast.setLocale("foreca")
        location!!.publishPending()
        val task = CompositeTask()
        val requestCurrent = current.createRequest()
        // Both requests run in parallel inside one composite task, so onLoadFinished fires once
        // for the pair.
        task.add(WeatherLoadTask(requestCurrent), true, "parallel")
        val requestForecast = forecast.createRequest()
        task.add(WeatherLoadTask(requestForecast), true, "parallel")
        task.onFinishSignal.addListener(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onLoadFinished(task)
            }
        })
        this.weatherLoadTask = task
        task.start()
    }

    /**
     * The cell width becomes the bar's cell height, which makes cells square, and both values are
     * truncated to whole pixels; call this before setWeatherCells, which reads the height when it
     * creates children.
     */
    fun applyToBar(weatherCellsBar: WeatherCellsBar) {
        val size = computeCellSize()
        weatherCellsBar.setCellHeight(size.width.toInt())
        weatherCellsBar.cellGap = size.gap.toInt()
    }

    /**
     * Width of one cell and the gap after it; stride is the horizontal step from one cell to the
     * next.
     */
    private class CellSize(val width: Float, val gap: Float) {
        val stride
            get() = width + gap
    }
}
