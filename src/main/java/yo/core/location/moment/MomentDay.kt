/*
 * Keeps the day-level state of a MomentModel's clock: the local day start, the day of year, the
 * season, the temperature range, the polar-day flag and the sun, human-dark and moon rise/set
 * objects. validate() runs updateDate once, which clears every cached value and moves the date
 * when the clock's day start lands on another day. The getters then rebuild each value lazily for
 * that date. While enabled, location events and ClockTicker changes call invalidate(), which sets
 * dayChanged on the model's delta so that the model's scheduled validation calls validate() again.
 * validate() does nothing again until invalidate() has run, and invalidate() only acts after a
 * validate().
 */
package yo.core.location.moment

import rs.core.severe
import rs.core.service.CrashReporter
import rs.core.astro.RiseSetAstro
import rs.core.event.DeltaEvent
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.time.ClockTicker
import rs.core.time.Moment
import rs.core.time.TimeUtil
import rs.core.time.TimedNumber
import rs.core.util.TextUtil
import yo.core.location.LocationSelector
import yo.core.location.climate.Climate
import yo.core.location.weather.MinMaxTracker
import yo.core.weather.WeatherPeriod
import obralio.FloatDataEntity

/**
 * Day level data of a [MomentModel]: season, temperature range, sun and moon astro.
 */
class MomentDay(private val momentModel: MomentModel) {
    /**
     * Start of the tracked day. It is set from the clock's dayStart on the first setEnabled call
     * and by updateDate, and dispose resets it to 0.
     */
    private var date: Long = 0
    private var isEnabled = false
    private var isDisposed = false
    private var ticker: ClockTicker? = null
    private var isPolarDay: Boolean = false
    private var temperatureRange: MinMaxTracker? = null
    /**
     * False means the cached temperatureRange is stale. This differs from the range being null,
     * which is a valid computed result.
     */
    private var rangeCalculated = false

    /**
     * Summer, winter, naked, etc...
     */
    private var seasonId: String? = null
    private var dayOfYear: Int = 0
    private var isValidated: Boolean = false
    private var sunAstro: RiseSetAstro? = null
    private var humanDarkAstro: RiseSetAstro? = null
    private var moonAstro: RiseSetAstro? = null
    /**
     * Starts at 0.0, and updateDate sets it to NaN. isPolarDay() recomputes only while it is NaN,
     * so before the first updateDate it returns false without computing.
     */
    private var sunAngle = 0.0

    /**
     * Season id that takes precedence over the computed one
     */
    private var seasonOverride: String? = null

    /**
     * Subscribed to the location dispatcher while enabled; any location event invalidates the day.
     */
    private val listener: Function1<Any?, Unit> = { onChangedEvent(it) }
    private fun onChangedEvent(e: Any?) {
        invalidate()
    }

    /**
     * Fires with null only when updateDate moves date to another day, not on every validation.
     */
    val changed = FunctionSignal<Any?>()
    /**
     * Added to the ClockTicker's change event while enabled, so clock ticks invalidate the day
     * just as location events do.
     */
    private val eventListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            invalidate()
        }
    }

    /**
     * Computes the sun elevation at the local midnight of date by converting the day start into
     * the location's zone and passing it to the sun/moon computer. Without location info it
     * returns early, leaving sunAngle NaN so the next isPolarDay() call tries again.
     */
    private fun updateAstro() {
        val info = this.location.getCurrentInfo() ?: return
        val dayStart: Long = TimeUtil.dayStartOf(this.date)
        val localTime: Long = TimeUtil.toZoneTime(dayStart, info.timeZone)

        val c = momentModel.location.sunMoonStateComputer
        // The computer is shared through the location, so its time is set right before the
        // position is read.
        c.setTime(localTime)
        val result = c.getSunPosition(checkNotNull(info.coordinates))
        sunAngle = result.elevation
        // The sun above the horizon at local midnight.
        isPolarDay = sunAngle > 0.0
    }

    /**
     * Clears the per-day caches first, so they are rebuilt lazily even when location info is
     * missing and the method returns early. date only moves when TimeUtil.dayOffset reports
     * another day, so clock movement within the same day changes nothing. temperatureRange itself
     * is kept; resetting rangeCalculated is what forces a recompute.
     */
    private fun updateDate() {
        rangeCalculated = false
        seasonId = null
        sunAstro = null
        humanDarkAstro = null
        moonAstro = null
        sunAngle = java.lang.Double.NaN

        val info = this.location.getCurrentInfo() ?: return
        val newDate = this.moment.dayStart
        var dateChanged = false
        if (TimeUtil.dayOffset(this.date, newDate) != 0L) {
            dateChanged = true
            date = newDate
        }

        // A NaN day start is reported to CrashReporter, and dayOfYear keeps its previous value.
        if (TimeUtil.isNaNTime(newDate)) {
            CrashReporter.setString("moment", "" + moment)
            CrashReporter.recordException(IllegalStateException("moment.date is NaN"))
        } else {
            dayOfYear = TimeUtil.dayOfYearOf(newDate)
        }

        // Fired last, after dayOfYear is updated, so listeners read the new day's values.
        if (dateChanged) {
            changed.fire(null)
        }
    }

    /**
     * Current temperature when [moment] falls on the current local day, NaN otherwise.
     */
    private fun getCurrentTemperature(moment: Long): Float {
        val info = this.location.requireCurrentInfo()
        val localTimeShift = TimeUtil.zoneOffsetMs(info.timeZone)
        val currentWeather = this.location.weatherLocation.current
        // The reading is used only when current weather has data and both day starts match;
        // otherwise the result is NaN. In findSeasonId a NaN fails both the below-zero check and
        // the exactly-zero check, so the range alone decides the season.
        if (currentWeather.hasData() && TimeUtil.dayStartOf(localTimeShift)==TimeUtil.dayStartOf(moment)) {
            return currentWeather.weatherData.temperature.value
        }
        return java.lang.Float.NaN
    }

    /**
     * Interpolates linearly between the temperature at the start of weatherInterval and the
     * temperature at the start of the next interval. Example: a start at 12:00 with 10 and a next
     * start at 15:00 with 16, with gmt at 13:00, give t = 1/3 and a result of 12. A null interval
     * gives NaN, and the last interval, which has no next, gives its own temperature.
     */
    private fun findForecastTemperatureAt2(gmt: Long, weatherInterval: WeatherPeriod?): Float {
        if (weatherInterval == null) return java.lang.Float.NaN
        val next = weatherInterval.next
        if (next == null) return weatherInterval.weatherData.temperature.value

        val gmtStart = weatherInterval.startMs
        val gmtEnd = next.startMs
        var t = (gmt - gmtStart).toFloat() / (gmtEnd - gmtStart).toFloat()
        // A gmt outside the interval is reported and clamped, so the result stays between the two
        // interval temperatures.
        if (t < 0) {
            CrashReporter.recordException(IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"))
            t = 0f
        } else if (t > 1) {
            CrashReporter.recordException(IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"))
            t = 1f
        }
        return interpolate(weatherInterval.weatherData.temperature, next.weatherData.temperature, t)
    }

    /**
     * A season the user fixed for the location wins over the climate. An empty season list falls back to "summer". A
     * current temperature below zero (today only) gives winter. A climate winter turns into the next season, or "naked" if that is winter too, when current is
     * exactly 0 or max >= 5. Other seasons turn into winter when max <= -2, or min < -5 with
     * precipitation.
     */
    private fun findSeasonId(gmt: Long): String {
        val location = this.location
        // The range is fetched, and cached, before the info check, so it is computed even when the
        // default season is returned.
        val range = getTemperatureRange()
        val info = location.getCurrentInfo() ?: return DEFAULT_SEASON
        // A non-null weatherLocationId is returned unchanged as the season, skipping the climate
        // and temperature checks.
        val id = info.weatherLocationId
        if (id != null) {
            return id
        }
        val climate: Climate = checkNotNull(info.getClimate())
        val seq = climate.seasons
        if (seq.isEmpty()) {
            severe(RuntimeException("seq.size()=0, seasonMap=" + climate))
            return "summer"
        }
        val index = climate.indexAt(gmt)
        val season = seq[index]
        var seasonId = season.id()
        val current = getCurrentTemperature(gmt)
        if (current < 0) return "winter"
        // Example: a climate winter with no current reading (NaN) and a range max of 6 passes max
        // >= 5, so the next season's id is used, or naked if that season is winter too. A
        // non-winter season with min -6 and max 1 turns winter only if hasPrecipitation() is true.
        if ("winter" == seasonId && (current == 0f || range != null && checkNotNull(range.max).number >= 5)) {
            val nextSeason = checkNotNull(climate.findSeason(index, gmt))
            if ("winter" == nextSeason.id()) {
                seasonId = "naked"
            } else {
                seasonId = nextSeason.id()
            }
        } else {
            if (range != null && (checkNotNull(range.max).number <= -2 || checkNotNull(range.min).number < -5 && hasPrecipitation())) {
                seasonId = "winter"
            }
        }
        return seasonId
    }

    /**
     * Checks the current weather first, but only when date is the current local day. It then scans
     * the forecast from the interval holding the local day start up to, but not including, the
     * interval holding that start plus 24 hours; for example, indexes 3 and 7 check intervals 3 to
     * 6. If either end lies outside the forecast, the scan is skipped and the result is false.
     */
    private fun hasPrecipitation(): Boolean {
        val timeZoneId = location.requireCurrentInfo().timeZone
        val forecast = location.weatherLocation.forecast
        val isCurrentDay = TimeUtil.dayOffset(TimeUtil.zoneOffsetMs(timeZoneId), this.date) == 0L
        if (isCurrentDay) {
            val current = location.weatherLocation.current
            if (current.hasData()) {
                val record = current.weatherData.sky.precipitation
                if (record.isRain() || record.isSnow()) return true
            }
        }
        val localStart = TimeUtil.toZoneTime(this.date, timeZoneId)

        var startIndex = forecast.indexAt(localStart)
        val endIndex = forecast.indexAt(localStart + 86400000L)
        if (startIndex == -1 || endIndex == -1) return false
        val list: List<WeatherPeriod> = forecast.getIntervals()
        while (startIndex < endIndex) {
            val weatherData = list[startIndex].weatherData
            val record = weatherData.sky.precipitation
            if (record.isRain() || record.isSnow()) return true
            startIndex++
        }
        return false
    }

    /**
     * Builds the day's range from forecast samples between a start time and 23:59 local, then adds
     * the current reading if its update time falls on the same day. For the current local day with
     * a forecast, the range starts at the interval after the one holding now; other days start at
     * local midnight.
     */
    private fun findTemperatureRange(gmtDayStart: Long): MinMaxTracker? {
        // A day start of 0 is treated as NaN and throws.
        if (gmtDayStart == 0L) {
            throw IllegalStateException("date is NaN")
        }

        val info = this.location.getCurrentInfo()
        if (info == null) {
            severe("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=" + this.location.getSourceId())
            return null
        }
        val zoneId = info.timeZone

        val gmt = TimeUtil.nowMs()

        val forecast = location.weatherLocation.forecast
        val intervals = forecast.getIntervals()
        val shift = TimeUtil.dayOffset(TimeUtil.zoneOffsetMs(zoneId), gmtDayStart)
        val rangeStartTime = if (shift != 0L || intervals.isEmpty()) {
            TimeUtil.toZoneTime(TimeUtil.atHourOfDay(gmtDayStart, 0f), zoneId)
        } else {
            val index = forecast.indexAt(gmt)

            val intervalIndex = index + 1
            // An indexAt of -1 makes this 0, so the range starts at the first interval. Only a now
            // inside the last interval logs and returns null.
            if (intervalIndex >= intervals.size) {
                severe("indexStart is out of bounds, indexStart=${intervalIndex}, forecastIntervals.size()=${intervals.size}, gmtNow=${gmt}")
                return null
            }
            intervals[intervalIndex].startMs
        }

        // 23:59 of the day
        val rangeEndTime = TimeUtil.toZoneTime(TimeUtil.atHourOfDay(gmtDayStart, 23.983334f), zoneId)

        val shouldCalculateForecastRange = (3600000L * zoneId).toLong() + rangeStartTime <= gmtDayStart + 86400000L

        var result: MinMaxTracker? = null
        if (shouldCalculateForecastRange) {
            result = this.findTemperatureRangeBetween(rangeStartTime, rangeEndTime)
            result?.shiftBy(zoneId)
        }

        val currentWeather = this.location.weatherLocation.current
        if (currentWeather.hasData()) {
            val weatherUpdateTime = currentWeather.weatherData.updateTime.time
            if (TimeUtil.isNaNTime(weatherUpdateTime)) {
                throw IllegalStateException("currentWeatherGmt is NaN")
            }
            val localTime = TimeUtil.shiftByZone(weatherUpdateTime, zoneId)

            // The current reading counts only when its zone-shifted update time is on the same day
            // as gmtDayStart.
            val shift = TimeUtil.dayOffset(localTime, gmtDayStart) != 0L
            val shouldCalculateCurrentWeatherRange = !shift

            if (shouldCalculateCurrentWeatherRange) {
                val temperature = currentWeather.weatherData.temperature.value
                // With no forecast range, the single current sample becomes both min and max.
                if (result == null) {
                    val sample = TimedNumber(localTime, temperature)
                    return MinMaxTracker(sample, sample)
                }
                result.addSample(localTime, temperature)
            }
        }
        return result
    }

    private val location: LocationSelector
        get() = momentModel.location

    private val moment: Moment
        get() = momentModel.clock

    /**
     * Built lazily for date and cached until updateDate clears it. It is null while location info
     * is missing, and nothing is cached in that case.
     */
    private val moonRiseSet: RiseSetAstro?
        get() {
            val info = this.location.getCurrentInfo() ?: return null

            if (moonAstro == null) {
                moonAstro = RiseSetAstro(checkNotNull(info.coordinates), this.date, info.timeZone, "moonRiseSet")
            }
            return moonAstro
        }

    /**
     * A NaN at either end yields NaN, so a missing value is not blended into a number. k of 0
     * gives d1 and k of 1 gives d2.
     */
    private fun interpolate(d1: FloatDataEntity, d2: FloatDataEntity, k: Float): Float {
        val v1 = d1.value
        val v2 = d2.value
        if (v1.isNaN() || v2.isNaN()) return java.lang.Float.NaN
        return v1 + k * (v2 - v1)
    }

    /**
     * MomentModel.validate calls this on each scheduled validation; it is a no-op until
     * invalidate() clears isValidated.
     */
    fun validate() {
        if (this.isValidated) return
        this.updateDate()
        isValidated = true
    }

    /**
     * Unsubscribes through setEnabled(false) before the ticker is disposed, and leaves date at 0.
     */
    fun dispose() {
        this.isDisposed = true
        this.setEnabled(false)
        ticker?.dispose()
        date = 0
    }

    /**
     * Temperature range of the forecast between [startTime] and [endTime].
     * Returns null when the forecast does not cover the interval or the range stays empty.
     */
    fun findTemperatureRangeBetween(startTime: Long, endTime: Long): MinMaxTracker? {
        // Samples are interpolated values at startTime and endTime, plus each whole interval's
        // start temperature in between.
        val result = MinMaxTracker(null, null)

        val period = this.location.weatherLocation.forecast
        val intervals = period.getIntervals()
        val startIndex = period.indexAt(startTime)
        val endIndex = period.indexAt(endTime)

        // Example with intervals 0 to 5, startTime in 1 and endTime in 4: samples go in at
        // startTime and endTime, then at the starts of intervals 2, 3 and 4. A startTime before
        // the forecast starts the loop at 0, and an endTime after it runs the loop to the last
        // interval.
        var cOfForecast = startIndex
        if (startIndex == -1 && endIndex == -1) {
            return null
        }
        if (startIndex == -1) {
            cOfForecast = 0
        } else {
            var temp = this.findForecastTemperatureAt2(startTime, intervals[startIndex])
            result.addSample(startTime, temp)
            cOfForecast = startIndex + 1
            // A startTime in the last interval returns the single interpolated sample, without the
            // endTime sample or the null check below.
            if (cOfForecast == intervals.size) {
                return result
            }
        }

        var displayC = 0
        if (endIndex == -1) {
            displayC = intervals.size - 1
        } else {
            val temp = this.findForecastTemperatureAt2(endTime, intervals[endIndex])
            result.addSample(endTime, temp)
            displayC = endIndex
        }

        var displayTemp = Float.NaN
        while (cOfForecast <= displayC) {
            val interval = intervals[cOfForecast]
            displayTemp = interval.weatherData.temperature.value
            result.addSample(interval.startMs, displayTemp)
            cOfForecast++
        }

        if (result.min == null || result.max == null) {
            severe("range.min or range.max is null, range=" + result)
            return null
        }

        return result
    }

    fun getDate(): Long {
        return date
    }

    /**
     * While the override is set it is returned first, bypassing the cached seasonId. Otherwise the
     * season is computed on the first request after each updateDate; a NaN date records the enable
     * and dispose state to CrashReporter and throws.
     */
    fun getSeasonId(): String? {
        if (seasonOverride != null) return seasonOverride
        if (seasonId == null) {
            if (TimeUtil.isNaNTime(this.date)) {
                CrashReporter.setBoolean("isEnabled", this.isEnabled)
                CrashReporter.setBoolean("isDisposed", this.isDisposed)
                throw IllegalStateException("date is NaN")
            }
            seasonId = findSeasonId(this.date)
        }
        return seasonId
    }

    /**
     * Built lazily for date like the sun object, and null without location info.
     */
    fun getHumanDarkAstro(): RiseSetAstro? {
        val info = this.location.getCurrentInfo() ?: return null
        if (humanDarkAstro == null) {
            humanDarkAstro = RiseSetAstro(checkNotNull(info.coordinates), date, info.timeZone, "humanDark")
        }
        return humanDarkAstro
    }

    /**
     * Unlike the other astro getters, this requires location info instead of returning null. The
     * object stays cached until updateDate clears it.
     */
    fun getSunRiseSet(): RiseSetAstro {
        val info = this.location.requireCurrentInfo()
        if (sunAstro == null) {
            sunAstro = RiseSetAstro(checkNotNull(info.coordinates), date, info.timeZone, "sunRiseSet")
        }
        return sunAstro!!
    }

    /**
     * Temperature range for the day, computed once per date.
     */
    fun getTemperatureRange(): MinMaxTracker? {
        // The flag is set before computing, so a null result or an exception from
        // findTemperatureRange is not retried until updateDate resets it.
        if (!rangeCalculated) {
            rangeCalculated = true
            this.temperatureRange = findTemperatureRange(date)
        }
        return temperatureRange
    }

    fun getDayOfYear(): Int {
        return dayOfYear
    }

    /**
     * Whether the local day is the holiday the scenes dress up for, by id: 1 Halloween (31
     * October), 2 St Valentine's Day (14 February), 3 Children's Day (1 June), 4 Easter Sunday.
     */
    fun isHoliday(id: Int): Boolean {
        // getMonth is treated as zero-based, hence the + 1, so October is 10.
        val month = TimeUtil.getMonth(date) + 1
        val day = TimeUtil.getDayOfMonth(date)
        return when (id) {
            1 -> month == 10 && day == 31
            2 -> month == 2 && day == 14
            3 -> month == 6 && day == 1
            4 -> {
                // Western Easter Sunday of the day's year, by the anonymous Gregorian computus.
                val y = TimeUtil.getYear(date)
                val a = y % 19
                val b = y / 100
                val c = y % 100
                val h = (19 * a + b - b / 4 - (b - (b + 8) / 25 + 1) / 3 + 15) % 30
                val l = (32 + 2 * (b % 4) + 2 * (c / 4) - h - c % 4) % 7
                val m = (a + 11 * h + 22 * l) / 451
                month == (h + l - 7 * m + 114) / 31 && day == (h + l - 7 * m + 114) % 31 + 1
            }
            else -> false
        }
    }

    /**
     * Does nothing unless validated, so a burst of events costs one invalidation. Setting
     * dayChanged goes through getDelta, which schedules the model's validation; that run later
     * calls validate() and so updateDate.
     */
    fun invalidate() {
        if (!isValidated) return
        isValidated = false
        this.moment.clearDayEndCache()
        this.momentModel.getDelta().dayChanged = true
    }

    /**
     * Reading the range and the season here computes and caches them as a side effect.
     */
    override fun toString(): String {
        var text = ""
        text += "temperature range  " + this.getTemperatureRange()
        text += "\nseasonId=" + this.getSeasonId()
        text += "\nSun...\n"
        text += TextUtil.indent(this.getSunRiseSet().toString())
        if (moonRiseSet != null) {
            text += "\nMoon...\n"
            text += TextUtil.indent(moonRiseSet.toString())
        }
        return text
    }

    /**
     * Polar day state for the current date.
     */
    fun isPolarDay(): Boolean {
        // sunAngle is NaN after each updateDate, so the first call for a new day computes the flag
        // and later calls reuse it.
        if (java.lang.Double.isNaN(sunAngle)) updateAstro()
        return isPolarDay
    }

    /**
     * Asks the location info about the cached date, not the clock's current instant; isDay below
     * does the same.
     */
    fun isHourEnabled(hour: Int): Boolean {
        return checkNotNull(momentModel.location.getCurrentInfo()).isHourEnabled(this.date, hour)
    }

    val isDay: Boolean
        get() = this.location.requireCurrentInfo().isDay(this.date)

    /**
     * The same value returns without invalidating. A change invalidates so that listeners see a
     * dayChanged delta, and getSeasonId returns the override at once.
     */
    fun setSeasonOverride(seasonId: String?) {
        if (seasonOverride == seasonId) return
        this.seasonOverride = seasonId
        invalidate()
    }

    /**
     * While enabled, listens to location changes and to the day ticks of the moment.
     *
     * @param isEnabled
     */
    fun setEnabled(isEnabled: Boolean) {
        // The first call, whether enabling or not, creates the ticker and sets date from the
        // clock's dayStart before any validate(). Disabling removes both subscriptions; dispose
        // relies on this to detach before it disposes the ticker.
        if (this.isEnabled == isEnabled) return
        this.isEnabled = isEnabled
        var ticker: ClockTicker? = ticker
        if (ticker == null) {
            ticker = ClockTicker(moment)
            this.date = moment.dayStart
            this.ticker = ticker
        }

        if (!isEnabled) {
            location.dispatcher.unsubscribe(listener)
            ticker.changeEvent.removeListener(eventListener)
            return
        }

        location.dispatcher.subscribe(listener)
        ticker.changeEvent.addListener(eventListener)
    }

    companion object {

        private val DEFAULT_SEASON = "summer"
    }
}
