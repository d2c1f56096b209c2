/*
 * Computes the weather shown for a moment model's clock time. For a live clock it uses the
 * location's current weather, or a forecast period when nowcasting data is old. For other times it
 * uses current weather, a blended forecast interval, or cleared weather, depending on how far the
 * time is from now. Sky fields from a global weather snapshot, loaded from WeatherManager,
 * override the result, and an optional external weather is merged over it last. Clock, dispatcher,
 * external and global events only mark the delta through scheduleUpdate, and the actual
 * recomputation runs when update() is called.
 */
package yo.core.location.moment

import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.service.CrashReporter
import rs.core.time.Moment
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import yo.core.location.weather.CurrentWeatherProvider
import yo.core.weather.CurrentWeather
import yo.core.weather.CurrentWeather2
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherPeriod
import yo.core.weather.part.WindPart
import kotlin.math.abs

/**
 * Keeps the moment weather in sync with the location's current weather, forecast,
 * global user overrides and an optional external weather.
 */
class MomentWeatherController(
    private val momentModel: MomentModel,
    private val weather: CurrentWeather
) {
    /**
     * Set by dispose; posted tasks and listeners check it so callbacks arriving later do nothing.
     */
    private var disposed = false

    /**
     * Copy of the computed weather with the user overrides applied; it is created and refreshed
     * only while the location is active and stays null until then.
     */
    var userWeather: CurrentWeather? = null
        private set

    /**
     * While set, weatherListener is registered on its changeEvent, and setExternalWeather moves
     * the listener when this changes.
     */
    private var externalWeather: CurrentWeather? = null

    /**
     * Cleared by scheduleUpdate and set after update() recomputes, so repeated update() calls
     * between two schedules return at once.
     */
    private var updating = false
    /**
     * Lets setSubscribed add or remove listeners only when the value really changes.
     */
    private var subscribed = false

    /**
     * Last period applied on a nowcasting tick; a tick reapplies only when findForecastToApply
     * returns a different non-null period.
     */
    private var lastForecast: WeatherPeriod? = null
    /**
     * Holds the global weather copied in by loadGlobalWeather on the location thread; its sky
     * fields are the user overrides, and it is reset once expired.
     */
    private val weatherSnapshot = CurrentWeather2()

    /**
     * Starts at -1; a change only triggers a scheduled update.
     */
    private var trackedIndex = -1

    /**
     * The update is posted to the location's thread controller rather than run inside the event.
     */
    private val weatherListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            momentModel.location.getThreadController().postTask {
                scheduleUpdate()
            }
        }
    }

    /**
     * loadGlobalWeather itself posts the snapshot copy to the location thread.
     */
    private val reloadListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            loadGlobalWeather()
        }
    }

    private val forecastHandler: (Any?) -> Unit = { _ ->
        scheduleUpdate()
    }

    /**
     * A clock change also marks momentChanged on the delta, besides the weatherChanged flag set by
     * scheduleUpdate.
     */
    private val timeListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            if (disposed) {
                CrashReporter.recordException(IllegalStateException("MomentWeatherController already disposed"))
                return
            }

            momentModel.getDelta().momentChanged = true
            scheduleUpdate()
        }
    }

    /**
     * Copies each provided sky field of the global snapshot into weather.sky and tags it with
     * source "user"; fields the snapshot lacks keep their computed values.
     */
    private fun applyUserOverrides() {

        val thisWeather = this.weather.sky
        // Read before any copying, so it reflects whether the computed weather already had
        // precipitation.
        val hasUserPrecipitation = thisWeather.precipitation.isProvided()

        val sky = weatherSnapshot.weather.sky

        val description = sky.summary
        val cover = sky.clouds
        val thunder = sky.thunder

        if (description.isProvided()) {
            thisWeather.summary.value = description.value
            // A user description resets the scale to 0.
            this.weather.setScale(0f)
            thisWeather.summary.source = "user"
        }
        if (cover.isProvided()) {
            thisWeather.clouds.copyFrom(cover)
            thisWeather.clouds.source = "user"
        }

        if (thunder.isProvided()) {
            thisWeather.thunder.copyFrom(thunder)
            thisWeather.thunder.source = "user"
        }


        // Unlike the other fields, the weather factor is taken even when the snapshot has none.
        thisWeather.weatherFactor = sky.weatherFactor

        val precipitation = sky.precipitation
        if (precipitation.isProvided()) {
            thisWeather.precipitation.copyFrom(precipitation)
            // The mode defaults to "regular" only when the computed weather had no precipitation
            // and the override carries no mode.
            if (!hasUserPrecipitation && precipitation.mode == null) {
                thisWeather.precipitation.mode = "regular"
            }

            thisWeather.precipitation.source = "user"
        }
    }

    /**
     * Reads the global weather and applies it on the location thread
     */
    private fun loadGlobalWeather() {
        val weatherDto = WeatherManager.alertInfos
        // An expired global weather is ignored and the previous snapshot stays.
        if (weatherDto.isExpired) return
        // Copied into a new object before posting, so the posted task reads this copy.
        val weather = CurrentWeather2()
        weather.copyFrom(weatherDto)

        val thread = momentModel.location.getThreadController()
        thread.postTask {
            if (disposed) return@postTask
            weatherSnapshot.copyFrom(weather)
            scheduleUpdate()
        }
    }

    /**
     * Used when no forecast period applies; tags the weather with source "current" and the current
     * provider's id and part.
     */
    private fun applyCurrentWeather() {
        val current = momentModel.location.weatherLocation.current

        weather.copyFrom(current.weatherData)
        weather.setExpired(current.isExpired())
        weather.setSource("current")
        weather.providerId = current.provider
        weather.link = current.part
    }

    /**
     * Applies the forecast period at the given time, blended towards the next period
     */
    private fun applyForecast(time: Long, period: WeatherPeriod) {

        val forecast = momentModel.location.weatherLocation.forecast

        // in case there is error
        forecast.error?.let {
            weather.setError(it)
        }

        weather.copyFrom(period.weatherData)

        // The period's data is flushed before the expired flag, times and source are set over it.
        weather.flushChanges()

        weather.setExpired(false)

        // A period without a creation time falls back to the forecast's update time, and the gap
        // is reported.
        var updateTime = period.createdMs
        if (TimeUtil.isUnset(updateTime)) {
            CrashReporter.recordException(IllegalStateException("updateTime missing"))
            updateTime = forecast.getUpdateTime()
        }
        weather.updateTime.time = updateTime

        if (period.label == null) {
            CrashReporter.recordException(IllegalStateException("requestId missing"))
        }
        weather.setSource(period.label)
        weather.providerId = forecast.getProvider()
        weather.link = forecast.getWeatherPart()

        // blending
        val next = period.next ?: return

        // Example: a period from 12:00 to 13:00 at 12:15 gives duration 3,600,000 ms,
        // intervalFactor 0.25 and 60 minutes for the blend.
        val duration = period.endMs - period.startMs
        val intervalFactor: Float = (time - period.startMs).toFloat() / duration.toFloat()

        val nextState: CurrentWeather = next.weatherData
        blendWeather(intervalFactor, weather, nextState, (duration / MINUTE_IN_MILLIS.toDouble()).toLong())
    }

    /**
     * Fills weather.original from the current provider; isUpdating takes the provider's expired
     * flag.
     */
    private fun applyLocationInfo(current: CurrentWeatherProvider) {
        val original = weather.original

        original.condition = "current"
        original.error = current.weatherData.getError()
        original.hasData = current.hasData()
        original.isUpdating = current.isExpired()
        original.timestamp = current.timestamp
    }

    private fun applyNowcastingForecast(forecast: WeatherPeriod) {

        val locationWeather = momentModel.location.weatherLocation

        applyLocationInfo(locationWeather.current)

        val time: Long = TimeUtil.now()
        val localForecast = locationWeather.forecast
        applyForecast(time, forecast)
        // Replaces the provider id that applyForecast set from getProvider with the forecast's
        // source.
        weather.providerId = localForecast.getSource()
    }

    private val nowcastingListener = object : ObjectEventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            momentModel.location.getThreadController().postTask {
                if (disposed) return@postTask
                val provider = momentModel.location.weatherLocation.current.provider

                // Rechecked on each tick, because the subscription is changed by a task posted to
                // App.thread.
                if (!momentModel.clock.isLive() || "foreca-nowcasting" != provider) return@postTask

                val forecast = findForecastToApply()

                if (lastForecast != forecast && forecast != null) {
                    lastForecast = forecast
                    applyNowcastingForecast(forecast)
                }

                // An expired snapshot with a set observed time is reset and the weather recomputed
                // now; scheduleUpdate clears updating so the following update() is not skipped.
                if (!TimeUtil.isUnset(weatherSnapshot.gmtObserved) && weatherSnapshot.isExpired) {
                    weatherSnapshot.reset()
                    scheduleUpdate()
                    update()
                }

                val location = momentModel.location
                // Overrides are reapplied on each tick only while the location is active and the
                // snapshot is valid.
                if ((!location.isLocationActive) || weatherSnapshot.isExpired) return@postTask
                applyUserOverrides()
            }
        }
    }

    private fun updateNowcastingSubscription() {
        val provider = momentModel.location.weatherLocation.current.provider
        // Decided on the calling thread; the listener is added or removed on App.thread, and the
        // containsListener check keeps it from being added twice.
        val enable = momentModel.clock.isLive() && "foreca-nowcasting" == provider

        App.thread.postTask {
            if (disposed) return@postTask
            val timer = momentModel.location.getLocationManager().timer
            if (enable == timer.tickEvent.containsListener(nowcastingListener)) return@postTask
            if (enable) {
                timer.tickEvent.add(nowcastingListener)
            } else {
                timer.tickEvent.remove(nowcastingListener)
            }
        }
    }

    /**
     * Computes from current weather or forecast, then refreshes userWeather and its overrides only
     * for an active location.
     */
    private fun applyMomentWeather() {
        updateFromForecast()

        if (momentModel.location.isLocationActive) {
            if (userWeather == null) {
                userWeather = CurrentWeather()
            }

            userWeather!!.copyFrom(weather)
            if (!weatherSnapshot.isExpired) {
                applyUserOverrides()
            }
        }
    }

    /**
     * Used when the current weather is expired; without a forecast interval at now it falls back
     * to the expired current data.
     */
    private fun applyLocalForecast() {
        val time = TimeUtil.now()
        val locationWeather = momentModel.location.weatherLocation
        val current = locationWeather.current

        val localForecast = locationWeather.forecast
        val interval: WeatherPeriod? = localForecast.getIntervalAt(time)
        if (interval == null) {
            // no interval, no blending
            applyCurrentWeather()
            return
        }

        applyLocationInfo(current)

        applyForecast(time, interval)
    }

    private fun updateFromForecast() {
        val current = momentModel.location.weatherLocation.current

        if (current.isExpired()) {
            applyLocalForecast()
            return
        }


        val provider = current.provider
        // With a nowcasting provider, a forecast period is preferred only when findForecastToApply
        // finds one.
        if ("foreca-nowcasting" == provider) {
            val forecast = findForecastToApply()
            if (forecast != null) {
                applyNowcastingForecast(forecast)
                return
            }
        }

        applyCurrentWeather()
    }

    /**
     * Applies current, blended forecast or local forecast
     */
    private fun updateWeatherForTime() {

        // Reset first, so branches that never call applyLocationInfo leave the original info
        // empty.
        weather.original.reset()

        if (momentModel.clock.isLive()) {
            applyMomentWeather()
            return
        }

        val locationWeather = momentModel.location.weatherLocation

        val time: Long = momentModel.clock.getGmt()
        val now: Long = TimeUtil.now()
        // Example: a clock 45 minutes ahead gives 0.75; 20 minutes behind gives about -0.33.
        val hoursFromNow = (time - now).toFloat() / 1000f / 60f / 60f

        // Up to half an hour in the past shows current weather; anything earlier clears the
        // weather.
        if (hoursFromNow <= 0) {
            if (abs(hoursFromNow) < 0.5f) {
                applyCurrentWeather()
            } else {
                // in the past
                weather.clear()
            }
            return
        }

        // time is in the future

        val forecast = locationWeather.forecast
        val interval: WeatherPeriod? = forecast.getIntervalAt(time)

        // Example: a clock 12 minutes ahead is 0.2 hours from now and takes this branch.
        if (abs(hoursFromNow) < 0.5f) {
            // around now
            if (interval == null) {
                // no interval, but close to current
                applyMomentWeather()
                return
            }

            val isForeca = "foreca" == forecast.getProvider()

            var intervalStart: Long = now
            val shiftedStart: Long = (now + HOUR_IN_MILLIS * 0f).toLong()
            var intervalEnd: Long = (now + HOUR_IN_MILLIS * 0.5f).toLong()
            if (isForeca) {
                if (hoursFromNow > 0.5) {
                    applyForecast(time, interval)
                    return
                }
                intervalEnd = (now + HOUR_IN_MILLIS * 0.5f).toLong()
            } else {
                if (hoursFromNow < 0) {
                    applyMomentWeather()
                    return
                }
                intervalStart = shiftedStart
            }

            // Example outside foreca: intervalStart is now and intervalEnd is now plus 30 minutes,
            // so 12 minutes ahead gives ratio 0.4 over 30 minutes.
            val intervalLength = intervalEnd - intervalStart
            val ratio = (time - intervalStart).toFloat() / intervalLength

            interpolateForecast(ratio, interval, (intervalLength / MINUTE_IN_MILLIS.toDouble()).toLong())
            return
        }

        // further future
        val firstInterval: WeatherPeriod? =
            if (forecast.getIntervals().isNotEmpty()) forecast.getIntervals()[0] else null
        // A time before the first forecast interval uses the moment weather.
        if (interval == null && firstInterval != null && time < firstInterval.startMs) {
            // before the first interval
            applyMomentWeather()
            return
        }

        if (!forecast.hasIntervals()) {
            weather.clear()
            return
        }

        if (interval == null) {
            // a wide gap since last forecast
            weather.clear()
            return
        }

        applyForecast(time, interval)
    }

    /**
     * Recomputes the weather for the moment, merges the external weather and flushes the changes
     */
    private fun updateAll() {
        // The external weather is merged after the time-based weather so its provided fields win,
        // and the changes are flushed last.
        updateNowcastingSubscription()

        updateWeatherForTime()
        mergeExternalWeather()

        weather.flushChanges()
    }

    /**
     * Copies only provided fields of the external weather over the computed one; other fields keep
     * their computed values.
     */
    private fun mergeExternalWeather() {
        val e = externalWeather ?: return
        val w = weather

        if (e.hasWeather)
            w.hasWeather = true
        if (e.temperature.isProvided()) {
            w.temperature.copyFrom(e.temperature)
        }
        // The summary is tested by a non-null value rather than isProvided.
        if (e.sky.summary.value != null) {
            w.sky.summary.copyFrom(e.sky.summary)
        }
        if (e.sky.precipitation.isProvided()) {
            w.sky.precipitation.copyFrom(e.sky.precipitation)
            // Visibility is cleared whenever an external precipitation is merged.
            w.visibility.clear()
        }
        if (e.sky.thunder.isProvided()) {
            w.sky.thunder.copyFrom(e.sky.thunder)
            // Any provided thunder forces the cover, and the description too when the sky is
            // overcast.
            w.sky.clouds.value = "Thunderstorm"
            if (e.sky.clouds.isOvercast()) {
                w.sky.summary.value = "overcast"
            }
        }
        if (e.wind.speed.isProvided()) {
            // A provided wind speed brings the external direction and gust with it.
            w.wind.speed.copyFrom(e.wind.speed)
            w.wind.direction.copyFrom(e.wind.direction)
            w.wind.gust.copyFrom(e.wind.gust)
        }
        if (e.wind.direction.isProvided()) {
            w.wind.direction.copyFrom(e.wind.direction)
            w.wind.direction.value = e.wind.direction.value
        }
        if (e.visibility.detail.isProvided()) {
            w.visibility.detail.copyFrom(e.visibility.detail)
        }
        if (e.humidity.isProvided()) {
            w.humidity.copyFrom(e.humidity)
        }
    }

    fun update() {
        // Runs at most once per scheduleUpdate; the flag is set after updateAll.
        if (updating) return
        updateAll()
        updating = true
    }


    /**
     * The disposed flag is set first so tasks already posted return early. The nowcasting listener
     * is removed on App.thread, and a missing timer throws there.
     */
    fun dispose() {
        disposed = true
        setSubscribed(false)

        externalWeather?.changeEvent?.remove(weatherListener)
        externalWeather = null

        App.thread.postTask {
            val timer = momentModel.location.getLocationManager().timer
                ?: throw IllegalStateException("LocationManager.start() wasn't called")
            if (timer.tickEvent.containsListener(nowcastingListener)) {
                timer.tickEvent.remove(nowcastingListener)
            }
        }

        lastForecast = null
    }

    /**
     * Does not compute anything: it starts the location thread controller, clears updating so the
     * next update() runs, and marks weatherChanged on the delta.
     */
    fun scheduleUpdate() {
        if (disposed) {
            CrashReporter.recordException(IllegalStateException("MomentWeatherController already disposed"))
            return
        }
        momentModel.location.getThreadController().start()
        updating = false
        momentModel.getDelta().weatherChanged = true
    }

    /**
     * Returns a foreca period only when the current data is at least 15 minutes old; negative ages
     * count as 0. Under an hour old, periods longer than 30 minutes are refused. Example: 20
     * minutes old with a 60-minute period gives null, and with a 15-minute period gives the
     * period.
     */
    private fun findForecastToApply(): WeatherPeriod? {
        val locationWeather = momentModel.location.weatherLocation

        val current = locationWeather.current

        val gmt = TimeUtil.now()
        var nowcastingAge = gmt - current.timestamp
        if (nowcastingAge < 0) nowcastingAge = 0
        if (nowcastingAge < MINUTE_IN_MILLIS * 15) return null

        val forecast = locationWeather.forecast
        if ("foreca" != forecast.getProvider()) return null
        val forecastPeriod: WeatherPeriod = forecast.getIntervalAt(gmt) ?: return null

        val intervalDuration = forecastPeriod.endMs - forecastPeriod.startMs
        if (nowcastingAge < HOUR_IN_MILLIS && intervalDuration > MINUTE_IN_MILLIS * 30) return null

        return forecastPeriod
    }

    /**
     * Starts from the moment weather and blends it toward the interval's data by t.
     */
    private fun interpolateForecast(t: Float, resultPeriod: WeatherPeriod, duration: Long) {
        applyMomentWeather()
        val current = weather
        val next = resultPeriod.weatherData

        blendWeather(t, current, next, duration)
    }

    /**
     * Numeric fields and the weather factor are interpolated by t. Visibility, clouds and
     * description change only during the last 40 minutes of the duration.
     */
    private fun blendWeather(t: Float, current: CurrentWeather, next: CurrentWeather, durationMinutes: Long) {

        current.temperature.lerpFrom(next.temperature, t)

        val wind = current.wind
        val nextWind: WindPart = next.wind
        wind.speed.lerpFrom(nextWind.speed, t)
        wind.gust.lerpFrom(nextWind.gust, t)
        wind.direction.lerpFrom(nextWind.direction, t)

        current.pressure.lerpFrom(next.pressure, t)
        current.humidity.lerpFrom(next.humidity, t)
        val sky = current.sky
        val weatherFactor = current.getWeatherFactor()
        sky.weatherFactor = weatherFactor + (next.getWeatherFactor() - weatherFactor) * t

        // scale transit
        val duration = durationMinutes.toFloat()
        val transitionLength = 40f // in minutes
        // Example: 60 minutes at t 0.5 gives (30 - 20) / 40 = 0.25; at t 0.25 it gives -0.125 and
        // returns early. With 30 minutes the value is at least 0.25, even at t 0.
        val threshold = ((duration * t).toLong().toFloat() - (duration - transitionLength)) / transitionLength
        var scaleFactor: Float = threshold
        if (scaleFactor > 1f) {
            scaleFactor = 1f
        }

        if (scaleFactor < 0) return
        current.visibility.detail.lerpFrom(next.visibility.detail, scaleFactor)

        // the clouds turn into the next interval's: the coverage moves by the same scale
        if (current.sky.clouds.value != next.sky.clouds.value) {
            current.setScale(scaleFactor)
            current.sky.cloudsArea.copyFrom(next.sky.clouds)
        }

        // weather description switches
        if (current.sky.summary.value != next.sky.summary.value) {
            current.setScale(scaleFactor)
            current.sky.summary.copyFrom(next.sky.summary)
        }
    }

    /**
     * Moves weatherListener from the old external weather to the new one; null removes it.
     */
    fun setExternalWeather(weather: CurrentWeather?) {
        externalWeather?.changeEvent?.remove(weatherListener)
        externalWeather = weather
        externalWeather?.changeEvent?.add(weatherListener)
        scheduleUpdate()
    }

    /**
     * WeatherManager registration runs on App.thread and loads the global weather at once. The
     * dispatcher and clock listeners change on the calling thread, and only subscribing schedules
     * an update.
     */
    fun setSubscribed(subscribed: Boolean) {
        if (this.subscribed == subscribed) return
        this.subscribed = subscribed
        App.thread.postTask {
            if (!subscribed) {
                WeatherManager.weatherUpdated.remove(reloadListener)
                return@postTask
            }
            if (disposed) return@postTask
            WeatherManager.weatherUpdated.add(reloadListener)
            loadGlobalWeather()
        }
        if (!subscribed) {
            momentModel.location.dispatcher.unsubscribe(forecastHandler)
            momentModel.clock.changeEvent.remove(timeListener)
            return
        }
        momentModel.location.dispatcher.subscribe(forecastHandler)
        momentModel.clock.changeEvent.add(timeListener)
        scheduleUpdate()
    }

    fun setTrackedIndex(trackedIndex: Int) {
        if (this.trackedIndex == trackedIndex) return

        this.trackedIndex = trackedIndex
        momentModel.location.getThreadController().postTask {
            scheduleUpdate()
        }
    }

    companion object {
        private const val MINUTE_IN_MILLIS = 60000L
        private const val HOUR_IN_MILLIS = 3600000L
    }
}
