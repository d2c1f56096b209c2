/*
 * Decides once per local morning whether rain, hail or a thunderstorm is forecast for the home
 * location, and posts a single custom notification about it. start() subscribes to TV-status,
 * options and location changes, and updateControllerState() then arms an alarm through
 * AlarmUtil.setAlarmWhileIdle plus a screen-on receiver. Both triggers, like the debug refresh(),
 * lead to startRainCheck(), which gates on the day, silence hours and state before enqueueing a
 * network-bound WorkManager chain. checkForRain() merges current weather with today's remaining
 * forecast intervals, builds title and message, posts the notification and schedules its removal
 * at local noon. GeneralOptions.lastRainCheckGmt is the shared record that limits checks to one
 * per day, and finishRainCheck() rewrites it and reschedules after every check.
 */
package yo.notification.rain

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import rs.core.App
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.logDebug
import rs.core.logInfo
import rs.core.android.AndroidUtil
import rs.core.event.DeltaEvent
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil
import rs.core.util.StringUtil
import rs.core.util.ThreadGuard
import rs.lib.AppLog
import rs.lib.DeviceProfile
import rs.lib.RsSystemContext
import rs.lib.android.util.AlarmUtil
import rs.lib.android.util.NotificationUtil
import rs.lib.android.util.PendingIntents
import yo.activity.ActivityIntents
import yo.app.R
import yo.core.location.LocationFilterState
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.location.LocationSelector
import yo.core.options.GeneralOptions
import yo.core.weather.CurrentWeather
import yo.core.weather.WeatherPeriod
import yo.host.HostApp
import yo.host.model.options.HostOptions2
import yo.lib.mp.model.YoModel
import yo.lib.widget.utils.RemoteViewHelper
import yo.notification.NotificationTheme

/**
 * Shows a morning notification when rain, hail or a thunderstorm is expected today.
 */

class RainNotificationController(private val context: Context) {
    /**
     * Tracks weather for the location it has selected; init points it at "#home", and
     * runTestCheck() temporarily points it at the selected location until checkForRain() switches
     * it back.
     */
    val weatherController: LocationSelector

    /**
     * For testing
     */
    val isTestMode: Boolean
        get() {
            // Reflects the private flag, which runTestCheck() sets and checkForRain() clears on
            // the main handler five seconds after a test check.
            return testMode
        }

    private val location: LocationManager2
    private val handler: Handler

    /**
     * Test mode is started by runTestCheck()
     */
    private var testMode = false

    /**
     * if true, rain check is enabled during silence hours
     */
    private val allowDuringSilence = false

    /**
     * true between start() and stop()
     */
    private var started = false
    private var screenOnReceiver: BroadcastReceiver? = null
    /**
     * Holds the home location id seen by start() or by the first home-location change.
     * onLocationManagerChange() schedules the alarm only while this is still null, so that happens
     * once, after a home location first appears.
     */
    private var lastLocationId: String? = null
    /**
     * startRainCheck() refuses to start a check while this is true.
     */
    var running = false

    /**
     * Runs before start(): the selector asks asynchronously for the home location and enables its
     * weather, and every forecast change is routed to onForecastChanged(), which ignores it in
     * test mode.
     */
    init {
        location = HostApp.model.locationManager
        handler = RsSystemContext.requireInstance().mainHandler
        weatherController = LocationSelector(location, "rainNotification")
        weatherController.selectLocationAsync("#home")
        val weatherLocation = weatherController.weatherLocation
        weatherLocation.enabled = true
        weatherLocation.forecast.changeEvent.addListener { e: Any -> onForecastChanged(e) }
    }

    /**
     * Yields a local wall-clock time, so scheduleNotificationCancel() converts it to GMT before
     * setting the alarm.
     */
    private val cancelTimeMillis: Long
        get() {
            // local noon
            return TimeUtil.startOfDay(localTimeMillis) + 43200000L
        }

    /**
     * Wall-clock milliseconds in the time zone of locationInfo, so TimeUtil.getHours() on it
     * yields the location's local hour, which scheduling, silence hours and the noon cancel all
     * rely on.
     */
    private val localTimeMillis: Long
        get() {
            return TimeUtil.localNow(locationInfo.timeZone)
        }



    /**
     * Picks the label by precedence: thunder wins over hail, and anything else is reported as
     * rain, so weather with both thunder and hail reads as Thunderstorm.
     */
    private fun getConditionLabel(weather: CurrentWeather): String {
        val tr = LocalizedStrings::translate
        if (weather.sky.thunder.isActive) {
            return tr("Thunderstorm")
        }
        if (weather.sky.precipitation.isHail()) {
            return tr("Hail")
        }
        return tr("Rain")
    }

    /**
     * In test mode this resolves the selected location, otherwise the home one, so time zone and
     * name follow whichever location the check is about.
     */
    private val locationInfo: LocationInfo
        get() {
            return LocationInfos.get(location.resolveId(if (testMode) location.selectedId else location.findHomeLocationId()))
        }

    /**
     * Availability is judged only by a home location existing, even in test mode.
     */
    private fun hasLocation(): Boolean {
        return location.findHomeLocationId() != null
    }

    private fun onForecastChanged(e: Any) {
        logInfo(TAG, "onForecastChanged")
        if (!testMode) {
            checkForecastChanged()
        }
    }

    /**
     * Ignores changes unless a home location exists and the change's LocationFilterState is
     * flagged as home; the cast assumes every delta on this event has that type.
     */
    private fun onLocationManagerChange(event: DeltaEvent) {
        if (!hasLocation()) return
        val delta = event.delta as LocationFilterState
        if (!delta.isHome) return
        checkForecastChanged()

        // looks like we get our home location
        val locationManager = location
        // lastLocationId stays set afterwards, so later home changes only re-evaluate the forecast
        // and do not reschedule.
        if (lastLocationId == null && locationManager.findHomeLocationId() != null) {
            lastLocationId = locationManager.findHomeLocationId()
            scheduleIfEnabled()
        }
    }

    /**
     * Any options change re-runs updateControllerState(), which is how toggling the umbrella
     * option arms or tears down the alarm, receiver and worker chain.
     */
    private fun onOptionsChange(e: Any?) {
        updateControllerState()
    }

    private fun onScreenOn() {
        logInfo(TAG, "onScreenOn:")
        startRainCheck(reason = "screenOn")
    }

    /** The debug menu's check: a rain check runs now, as on screen on. */
    fun refresh() {
        startRainCheck(reason = "debug")
    }

    /**
     * Every trigger (screen on, alarm, debug) passes through here, and the gates run in order:
     * controller started with a home location, first-ever run, already checked today, silence
     * hours, already running. Only then is the WorkManager chain replaced with one starting in one
     * second.
     */
    private fun startRainCheck(reason: String) {
        logInfo(TAG, "onStartRainCheck: $reason")
        ensureNotTv()
        if (!started || !hasLocation()) return
        val checkDue = isCheckDue
        val options = GeneralOptions
        // On the very first run there is no previous check, so the current time is stored and
        // nothing is checked; since isCheckDue compares days with this value, the first real check
        // happens on a later day.
        if (options.lastRainCheckGmt == 0L) {
            options.lastRainCheckGmt = System.currentTimeMillis()
            return
        }
        if (!checkDue) {
            AppLog.logFormattedIfEnabled(TAG, "onStartRainCheck: rain check already performed today")
            return
        }
        if (isSilenceHours()) {
            AppLog.logFormattedIfEnabled(TAG, "Rain checks NOT allowed during silence hours")
            return
        }
        if (running) {
            AppLog.logFormattedIfEnabled(TAG, "onStartRainCheck: already running")
            return
        }
        // A pending chain is cancelled first, or the KEEP enqueue below would be dropped.
        RainWeatherUpdateWorker.cancel(context)
        enqueueRainCheck(1000, reason)
    }

    /**
     * Only stops on a switch to TV; switching back from TV does not restart the controller. The
     * argument must be a Boolean or the cast throws.
     */
    private fun onTvStatusChange(isTv: Any?) {
        logInfo(TAG, "onTvStatusChange: $isTv, started=$started")
        if (isTv as Boolean && started) {
            stop()
        }
    }

    /**
     * When DeviceInfo disables screen receivers nothing is registered and screenOnReceiver stays
     * null, which updateControllerState() treats as the inactive state.
     */
    private fun registerScreenOnReceiver() {
        if (!DeviceInfo.screenReceiverEnabled) {
            return
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        val screenOnReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onScreenOn()
            }
        }
        this.screenOnReceiver = screenOnReceiver
        // SCREEN_ON is delivered only to receivers registered at run time, hence the dynamic
        // registration against the given context.
        ContextCompat.registerReceiver(context, screenOnReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Does not stop anything: on a television it only reports an IllegalStateException to the
     * crash reporter and lets the caller continue.
     */
    private fun ensureNotTv() {
        if (DeviceProfile.isTelevision) {
            CrashReporter.recordException(IllegalStateException("Rain notification NOT allowed on TV"))
        }
    }

    /**
     * Picks the next local check time and sets the alarm. Before local noon with a check still
     * due: if the check hour has passed the alarm fires in ten seconds, otherwise at the check
     * hour plus a random offset under two hours. In every other case it is the check hour tomorrow
     * plus such an offset. For example, at 05:30 local with a check hour of 7, the alarm lands
     * between 07:00 and 09:00.
     */
    private fun scheduleAutomaticCheck() {
        val now = localTimeMillis
        val dayHours = TimeUtil.getHours(now)
        val checkHour = RainNotificationConfig.getNotificationId()
        var checkAt: Long
        if (isCheckDue && dayHours < 12) {
            if (dayHours >= checkHour) {
                // check hour has passed - check very soon
                checkAt = now + 10000
            } else {
                @Suppress("KotlinConstantConditions")
                checkAt = (TimeUtil.atHour(now, checkHour.toFloat())
                    + (Math.random() * 2 * 3600000L).toLong())
            }
        } else {
            // tomorrow
            @Suppress("KotlinConstantConditions")
            checkAt = (TimeUtil.atHour(
                (TimeUtil.DAY + now), checkHour.toFloat()
            ) + (Math.random() * 2 * 3600000L).toLong())
        }
        // The gap is measured in local time and added to App.now(), so the hour logic stays local
        // while the alarm time is in the clock the alarm call receives.
        val delay = checkAt - now
        val alarmGmt = App.now() + delay
        val checkAtString = String.format("now=%s, checkAt=%s, alarmGmt=%s", TimeUtil.formatTime(now), TimeUtil.formatTime(checkAt), TimeUtil.formatTime(alarmGmt))
        if (CoreConfig.verboseLog) {
            logInfo(TAG, "scheduleAutomaticCheck: $checkAtString")
        }
        // Uses the same PendingIntent as cancelAutomaticCheck(), so a new alarm replaces the
        // previous one and cancelling finds it.
        val intent = CheckAlarmIntents.create(context)
        AlarmUtil.setAlarmWhileIdle(context, alarmGmt, intent)
    }

    /**
     * After local noon nothing is scheduled, since the notification only comes from morning
     * checks. The broadcast PendingIntent keeps a fixed request code with FLAG_UPDATE_CURRENT, so
     * each call replaces the earlier cancel alarm.
     */
    fun scheduleNotificationCancel() {
        val localNow = localTimeMillis
        val dayHours = TimeUtil.getHours(localNow)
        if (dayHours >= 12) return
        // it is morning - schedule notification cancel
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val cancelIntent = Intent(context, CancelNotificationReceiver::class.java)
        val pi = PendingIntents.broadcast(context, CANCEL_INTENT_REQUEST_CODE, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val cancelTime = cancelTimeMillis
        val cancelGmtTime = TimeUtil.localToGmt(cancelTime, locationInfo.timeZone)
        if (CoreConfig.debug) {
            val interval = cancelGmtTime - System.currentTimeMillis()
            logInfo(
                TAG,
                "scheduleNotificationCancel: after "
                    + TimeUtil.formatDuration(interval)
            )
        }
        // Kotlin's indexed set operator maps to AlarmManager.set(RTC, time, pi); RTC does not wake
        // the device, so the cancel may run only when the device next wakes after noon.
        am[AlarmManager.RTC, cancelGmtTime] = pi
    }

    /**
     * Builds the notification in the "warnings" channel, recreating the channel on each post, with
     * custom RemoteViews coloured from the current theme; colours the theme leaves null keep the
     * layout defaults. Posting under the fixed RAIN_NOTIFICATION_ID replaces any earlier rain
     * notification, and every post sends one analytics event.
     */
    private fun postRainNotification(title: String, message: String, iconId: Int) {
        logInfo(TAG, "showNotification: $title, $message")
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, "warnings")
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setAutoCancel(true)
        NotificationUtil.createChannel(
            context, "warnings", LocalizedStrings.translate("Umbrella reminder"),
            LocalizedStrings.translate("Rain warning in the morning"), 2
        )
        builder.setChannelId("warnings")
        builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp)
        if (AndroidUtil.isNotificationGroupingEnabled()) {
            builder.setGroup("rain")
            builder.setGroupSummary(true)
        }
        val rv = RemoteViews(context.packageName, R.layout.rain_notification)
        val themeId = HostOptions2.theme
        val theme = NotificationTheme.of(themeId)
        val backgroundColor = theme.colorPrimary
        if (backgroundColor != null) {
            RemoteViewHelper.setBackgroundColor(rv, R.id.background, backgroundColor.toInt())
        }
        val iconVisible = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        RemoteViewHelper.setVisibleOrGone(rv, R.id.icon, iconVisible)
        if (iconVisible) {
            rv.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed)
        }
        rv.setImageViewResource(R.id.weather_icon, iconId)
        rv.setTextViewText(R.id.top, title)
        val foregroundColor = theme.colorSecondary
        if (foregroundColor != null) {
            rv.setTextColor(R.id.top, foregroundColor.toInt())
        }
        // Tapping opens the main activity with the selected location id; the fixed request code
        // with FLAG_UPDATE_CURRENT means the newest extras replace those of an earlier
        // notification.
        val mainActivity = ActivityIntents.createMainIntent(context)
        mainActivity.addCategory("rain_notification")
        mainActivity.putExtra("locationId", location.selectedId)
        builder.setContentIntent(PendingIntents.activity(context, MAIN_ACTIVITY_INTENT_REQUEST_CODE, mainActivity, PendingIntent.FLAG_UPDATE_CURRENT))
        // Without a message the bottom text keeps whatever the layout holds.
        if (!TextUtils.isEmpty(message)) {
            rv.setTextViewText(R.id.bottom, message)
            val placeColorTertiary = theme.colorTertiary
            if (placeColorTertiary != null) {
                rv.setTextColor(R.id.bottom, placeColorTertiary.toInt())
            }
        }
        builder.setContent(rv)
        builder.setContentTitle(title)
        builder.setContentText(message)
        val notification = builder.build()
        notificationManager.notify(RAIN_NOTIFICATION_ID, notification)
        Analytics.sendEvent(EVENT_MORNING_RAIN_NOTIFICATION, null)
    }


    /**
     * The title comes from buildSummaryText(); the message joins, with ". ", an optional
     * time-of-day label, the rain chance of firstForecast and the location name. For example, a
     * probability of 0.634 rounds to 63 and yields "Chance 63%".
     */
    private fun showRainNotification(forecast: ForecastSlots) {
        logInfo(TAG, "showNotification")
        val title = buildSummaryText(forecast)
        val b = StringBuilder()

        // 1-5
        val n = forecast.times.size
        // Scans times from index 1 for the slot to name. The first non-zero entry is kept, but if
        // it was index 1 and a later one is also set, the label is dropped: times set at 1 and 3
        // give no label, while 2 and 3 keep index 2.
        var day = -1
        var i = 1
        while (i < n) {
            val t = forecast.times[i]
            if (t != 0L) {
                if (day == -1) {
                    day = i
                } else if (day <= 1) {
                    day = -1
                    break
                }
            }
            i++
        }
        if (day != -1) {
            b.append(getTimeOfDayLabel(forecast.times[day]))
        }
        // checkNotNull throws IllegalStateException, so callers must only pass forecasts whose
        // firstForecast is set, as checkForRain() does.
        val f = checkNotNull(forecast.firstForecast)

        val probability = f.sky.precipitation.probability
        // A NaN probability leaves the chance out of the message.
        if (!probability.isNaN()) {
            val percentage = (probability * 100).roundToInt()
            AppLog.logFormattedIfEnabled(TAG, "showNotification: prob=%d", percentage)
            if (b.isNotEmpty()) b.append(". ")
            val s = LocalizedStrings.formatString("Chance {0}%", percentage.toString())
            b.append(s)
        }
        if (b.isNotEmpty()) b.append(". ")
        b.append(locationInfo.getFormattedName())
        val message = b.toString()
        val resourceId = getIconResourceId(f)
        postRainNotification(title, message, resourceId)
    }

    private fun unregisterScreenOnReceiver() {
        val screenOnReceiver = screenOnReceiver ?: return
        context.unregisterReceiver(screenOnReceiver)
        this.screenOnReceiver = null
    }

    /**
     * screenOnReceiver doubles as the record that the controller is active. Disabled or stopped:
     * the notification is cancelled and, only if active, the alarm, pending worker chain and
     * receiver are removed. Enabled and started: nothing happens when already active; otherwise
     * the alarm is set when a home location exists and the receiver is registered.
     */
    private fun updateControllerState() {
        val enabled = HostOptions2.umbrella.isEnabled
        logInfo(TAG, "updateControllerState: enabled=" + enabled + ", started=" + started)
        if (!enabled || !started) {
            cancelNotification()
            if (screenOnReceiver != null) {
                cancelAutomaticCheck()
                RainWeatherUpdateWorker.cancel(context)
                unregisterScreenOnReceiver()
            }
            return
        }
        if (screenOnReceiver != null) return
        if (hasLocation()) {
            // if location missing, schedule on location set to home
            scheduleIfEnabled()
        }
        registerScreenOnReceiver()
    }

    /**
     * Removal is delegated to CancelNotificationReceiver through a broadcast with action "cancel",
     * the same receiver class the noon alarm targets.
     */
    private fun cancelNotification() {
        logDebug(TAG, "cancelNotification")
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        intent.action = "cancel"
        context.sendBroadcast(intent)
    }

    private fun cancelAutomaticCheck() {
        val intent = CheckAlarmIntents.create(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(intent)
    }

    /**
     * Called after every check, with or without rain: stamping the time makes isCheckDue false for
     * the rest of the day, so the rescheduled alarm moves to tomorrow.
     */
    private fun finishRainCheck() {
        logDebug(TAG, "doAfterRainCheckFinished")
        GeneralOptions.lastRainCheckGmt = System.currentTimeMillis()
        scheduleIfEnabled()
    }

    /**
     * Fills one slot of forecast.forecasts. An empty slot takes the value; a value with NaN
     * probability always replaces the occupant; a NaN occupant otherwise stays; else only a
     * strictly higher probability wins, so 0.4 followed by 0.4 keeps the earlier interval.
     */
    private fun keepHigherProbability(forecast: ForecastSlots, timeOfDay: Int, value: CurrentWeather) {
        val probability = value.sky.precipitation.probability
        val current = forecast.forecasts[timeOfDay]
        if (current == null) {
            forecast.forecasts[timeOfDay] = value
            return
        }
        val currentProbability = current.sky.precipitation.probability
        if (probability.isNaN()) {
            forecast.forecasts[timeOfDay] = value
            return
        }
        if (currentProbability.isNaN()) return
        if (probability > currentProbability) {
            forecast.forecasts[timeOfDay] = value
            return
        }
    }

    /**
     * Starts from current weather; without forecast intervals that is the whole answer. Otherwise
     * the upcoming intervals are gathered, and the current weather takes over firstForecast and
     * its kind's slot when either probability is unknown or the interval's is lower, e.g. current
     * 0.7 against interval 0.5. An error is attached when no first forecast remains.
     */
    private fun findRainForecast(): ForecastSlots {
        val result = collectCurrentForecast()
        if (!weatherController.weatherLocation.forecast.hasIntervals()) return result
        val intervalF = collectUpcomingForecasts()
        val f = result.firstForecast
        if (f != null) {
            val timeOfDay = ForecastSlots.getWeatherKind(f)
            val interval = intervalF.forecasts[timeOfDay]
            val currentProbability = f.sky.precipitation.probability
            val forecastProbability = interval?.sky?.precipitation?.probability ?: Float.NaN
            if (currentProbability.isNaN() || forecastProbability.isNaN() || forecastProbability < currentProbability) {
                intervalF.firstForecast = f
                intervalF.forecasts[timeOfDay] = f
            }
            if (intervalF.times[0] == 0L) {
                intervalF.resetTimes()
            }
        }
        if (intervalF.firstForecast == null) {
            intervalF.error = RsError("error", "rain not found")
        }
        return intervalF
    }

    /**
     * Counts current weather only if weather is known and shows precipitation, hail or active
     * thunder; otherwise firstForecast stays null.
     */
    private fun collectCurrentForecast(): ForecastSlots {
        val result = ForecastSlots()
        val location = weatherController.weatherLocation
        val weather = location.current.weatherData
        val precipitation = weather.sky.precipitation
        if (weather.hasWeather && (weather.hasPrecipitation() || precipitation.isHail() || weather.sky.thunder.isActive)) {
            result.firstForecast = weather
        }
        return result
    }

    /**
     * Scans forecast intervals from the one covering now (or the first when none does) up to the
     * one covering 23:59 local today. Intervals of kind -1 and those with a known probability
     * under 0.2 are skipped; NaN passes. Each kept interval competes for its kind's slot and slot
     * 0, and its local start time is written into times at its day-period index, so later
     * intervals overwrite earlier ones in the same period.
     */
    private fun collectUpcomingForecasts(): ForecastSlots {
        val result = ForecastSlots()
        val location = weatherController.weatherLocation
        val g = location.forecast
        val intervals = g.getIntervals()
        val nowGmt = TimeUtil.nowGmt()
        val nowMs = localTimeMillis
        val timeZone = locationInfo.timeZone
        var i = g.indexAt(nowGmt)
        if (i == -1) i = 0

        /*
         the last index of interval corresponding to 23:59 local time
         */
        val endHour = (((24 - 0.01f)))
        // 24 - 0.01 hours is about 23:59:24 local, converted to GMT so indexAt() can find the last
        // interval of the day; if indexAt() returns -1 the loop does not run.
        val endAt = TimeUtil.localToGmt(TimeUtil.atHour(nowMs, endHour), timeZone)
        val endIndex = g.indexAt(endAt)

        /*
         * collect the rainy intervals until the end of the local day,
         * keeping the highest probability per weather kind and overall.
         */
        while (i < endIndex) {
            val interval = intervals[i]
            val weatherData = interval.weatherData
            val timeOfDay = ForecastSlots.getWeatherKind(weatherData)
            if (timeOfDay == -1) {
                i++
                continue
            }
            val value = weatherData.sky.precipitation.probability
            if (!value.isNaN() && value < 0.2f) {
                i++
                continue
            }
            keepHigherProbability(result, timeOfDay, weatherData)
            keepHigherProbability(result, 0, weatherData)
            val localDayGmt = TimeUtil.gmtToLocal(interval.startMs, locationInfo.timeZone)
            val dayPeriod = ForecastSlots.getDayPeriod(localDayGmt)
            result.times[dayPeriod] = localDayGmt
            i++
        }
        return result
    }

    /**
     * Maps the cached icon id to a large colour drawable name, falling back to the generic app
     * icon when the id is -1; getIdentifier() returns 0 when no drawable of that name exists.
     */
    private fun getIconResourceId(weather: CurrentWeather): Int {
        val model = HostApp.model
        val iconId = model.weatherDataCache.getIconId(weather, false)
        var iconName = if (iconId != -1) "weather_icons_color_large_" + StringUtil.formatNumber(iconId) else "ic_yowindow"
        return context.resources.getIdentifier(iconName, "drawable", context.packageName)
    }


    /**
     * Joins the expected label of firstForecast with a condition label for every other filled slot
     * not equal to it, skipping slot 1 when firstForecast equals latestForecast. For example, a
     * thunderstorm first and rain in another slot give "Thunderstorm expected. Rain".
     */
    private fun buildSummaryText(forecast: ForecastSlots): String {
        val result = StringBuilder()
        val first = checkNotNull(forecast.firstForecast)
        result.append(getExpectedLabel(first))
        val n = forecast.forecasts.size

        for (i in 0..<n) {
            val weather = forecast.forecasts[i]
            if (weather != null && weather != forecast.firstForecast) {
                if (i == 1 && forecast.firstForecast == forecast.latestForecast) continue
                result.append(". ")
                result.append(getConditionLabel(weather))
            }
        }
        return result.toString()
    }

    /**
     * Same precedence as getConditionLabel(): thunder, then hail, then rain.
     */
    private fun getExpectedLabel(weather: CurrentWeather): String {
        val tr = LocalizedStrings::translate
        if (weather.sky.thunder.isActive) return tr("Thunderstorm expected")
        if (weather.sky.precipitation.isHail()) return tr("Hail expected")
        return tr("Rain expected")
    }

    /**
     * Maps the day-period index of a local time: 0 morning, 1 daytime, 2 evening, anything else
     * night.
     */
    private fun getTimeOfDayLabel(time: Long): String {
        val index = ForecastSlots.getDayPeriod(time)
        val tr = LocalizedStrings::translate
        if (index == 0) return tr("In the morning")
        if (index == 1) return tr("During the daytime")
        if (index == 2) return tr("In the evening")
        return tr("At night")
    }

    /**
     * True if a rain check is needed today, when the rain check was not done for today.
     */
    val isCheckDue: Boolean
        get() {
            // Test mode forces a check. With no check ever recorded the result is false, and
            // startRainCheck() then records one. Otherwise the day numbers of now and the last
            // check are compared, so two checks on the same day number make it false.
            if (testMode) return true
            val options = GeneralOptions
            val t = options.lastRainCheckGmt
            if (t == 0L) return false
            val now = System.currentTimeMillis()
            return TimeUtil.dayNumber(now) != TimeUtil.dayNumber(t)
        }

    /**
     * A callback for the on-automatic-check-alarm broadcast receiver.
     */
    fun onAutomaticCheckAlarm() {
        logInfo(TAG, "onAutomaticCheckAlarm:")
        ensureNotTv()
        // Repeats the started test of startRainCheck(), so an alarm arriving after stop() does not
        // reach it.
        if (!started) {
            return
        }
        startRainCheck(reason = "auto")
    }

    /**
     * Schedules the automatic rain check alarm
     */
    fun scheduleIfEnabled() {
        // Sets nothing when the umbrella option is off or the controller is stopped, so callers
        // such as finishRainCheck() can call it unconditionally.
        ensureNotTv()
        if (!HostOptions2.umbrella.isEnabled || !started) return
        scheduleAutomaticCheck()
    }

    /**
     * started is set first, and check() throws IllegalStateException on a restricted device before
     * any listener is added. Listeners are attached before updateControllerState() arms the alarm
     * and receiver.
     */
    fun start() {
        logInfo(TAG, "start")
        started = true
        check(!DeviceInfo.instance.isRestricted())
        DeviceProfile.eventBus.add(::onTvStatusChange)
        YoModel.options.changeEvent.add(::onOptionsChange)
        lastLocationId = location.findHomeLocationId()
        location.onChange.add(::onLocationManagerChange)
        updateControllerState()
    }

    /**
     * Clearing started before updateControllerState() is what makes it take the teardown branch:
     * notification cancelled and, if active, alarm, worker chain and receiver removed.
     */
    fun stop() {
        logInfo(TAG, "stop")
        started = false
        DeviceProfile.eventBus.remove(::onTvStatusChange)
        YoModel.options.changeEvent.remove(::onOptionsChange)
        location.onChange.remove(::onLocationManagerChange)
        updateControllerState()
    }

    /**
     * For testing
     */
    fun runTestCheck() {
        // A stopped controller is an error here, while a build without test mode just returns.
        // Test mode makes locationInfo use the selected location, forces isCheckDue true and lifts
        // silence hours; the chain is replaced directly, bypassing startRainCheck()'s gates.
        if (!started) throw Error("Controller NOT started")

        if (!CoreConfig.testModeEnabled) return
        val locationId = checkNotNull(location.selectedId)
        weatherController.selectLocationAsync(locationId)
        testMode = true
        RainWeatherUpdateWorker.cancel(context)
        enqueueRainCheck(1000, reason = "test")
    }

    fun checkForRain() {
        logInfo(TAG, "checkForRain")
        // Elapsed time is logged with App.now() as start and System.currentTimeMillis() as end.
        val now = App.now()
        val forecast = findRainForecast()
        AppLog.logFormattedIfEnabled(
            TAG, "checkForRain: find rain finished in %d ms",
            (System.currentTimeMillis() - now)
        )
        // In test mode any error is shown as a toast; afterwards the selector returns to "#home"
        // and testMode is cleared five seconds later on the main handler, on either path.
        if (testMode) {
            val errorMessage = forecast.error?.message
            if (errorMessage != null) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
            }
        }
        if (forecast.firstForecast == null) {
            logInfo(TAG, "checkForRain: no rain found")
            if (testMode) {
                weatherController.selectLocationAsync("#home")
                handler.postDelayed({ testMode = false }, 5000)
            }
            finishRainCheck()
            return
        }
        // With rain found the notification is posted and its noon removal scheduled before
        // finishRainCheck() stamps the check.
        showRainNotification(forecast)
        scheduleNotificationCancel()
        if (testMode) {
            weatherController.selectLocationAsync("#home")
            handler.postDelayed({ testMode = false }, 5000)
        }
        finishRainCheck()
    }

    /**
     * Runs on every forecast change outside test mode and on home-location changes. It never posts
     * anything: it only cancels the notification once rain is no longer found. ThreadGuard asserts
     * the calling thread.
     */
    fun checkForecastChanged() {
        logInfo(TAG, "checkForecastChanged")
        if (!hasLocation()) {
            return
        }
        ThreadGuard.assertThread()
        val forecast = findRainForecast()
        if (forecast.firstForecast == null) {
            logInfo(TAG, "checkForecastChanged: no rain found")
            cancelNotification()
            return
        }
    }

    /**
     * Checks are allowed only from 06:00 up to noon local time; any hour below 6 or from 12 on is
     * silence, e.g. 11:59 allowed, 12:00 not. Test mode or allowDuringSilence lifts this.
     */
    fun isSilenceHours(): Boolean {
        if (testMode || allowDuringSilence) return false
        val localHour = TimeUtil.getHours(localTimeMillis)
        return localHour < 6 || localHour >= 12
    }

    /**
     * Builds a one-off worker that waits for delay ms and a connected network, carries reason as
     * input and retries with exponential backoff from five minutes. It is enqueued as unique work
     * "rain_check" with KEEP, chained to RainNotificationWorker, and only when
     * DeviceInfo.nightModeSupported is true; otherwise nothing is enqueued.
     */
    fun enqueueRainCheck(delay: Long, reason: String) {
        logInfo(TAG, "enqueue: after " + (delay / 1000) + " sec")
        val wm = WorkManager.getInstance(context)
        val wnConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val inputData = Data.Builder().putString("reason", reason).build()
        val request = OneTimeWorkRequest.Builder(RainWeatherUpdateWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(wnConstraints)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()

        if (DeviceInfo.nightModeSupported) {
            wm
                .beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, request)
                .then(OneTimeWorkRequest.Builder(RainNotificationWorker::class.java).build())
                .enqueue()
        }
    }

    companion object {
        const val TAG: String = "RainNotificationController"

        /**
         * To identify the morning notification.
         */
        private val RAIN_NOTIFICATION_ID = 32

        /**
         * Distinct request codes keep the tap, cancel and check-alarm PendingIntents from matching
         * one another.
         */
        const val MAIN_ACTIVITY_INTENT_REQUEST_CODE: Int = 34
        const val CANCEL_INTENT_REQUEST_CODE: Int = 35

        private const val CHECK_ALARM_INTENT_REQUEST_CODE = 40
        private const val EVENT_MORNING_RAIN_NOTIFICATION = "morning_rain_notification"
    }

    /**
     * Builds the check alarm's broadcast PendingIntent in one place, with explicit receiver,
     * package and request code, so scheduling and cancelling produce matching intents.
     */
    private object CheckAlarmIntents {
        fun create(context: Context): PendingIntent {
            return buildIntent(context)
        }

        private fun buildIntent(context: Context): PendingIntent {
            val intent = Intent(context, CheckAlarmReceiver::class.java)
            intent.setPackage(context.packageName)
            return PendingIntents.broadcast(context, CHECK_ALARM_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }
}
