/*
 * Runs a once-a-day comparison of the home location's forecast and posts a notification when a
 * temperature differs sharply from the value 24 hours earlier. start() registers listeners and,
 * when the temperature-leap option is on and a home is set, arms an alarm at a random moment
 * between 13:00 and 15:00 home-local time. onAlarm() enqueues a WorkManager chain that refreshes
 * weather and then runs NotificationWorker; performLeapCheck() does the comparison and posting.
 * Each regular check stamps GeneralOptions.lastTemperatureLeapCheckGmt and re-arms the alarm
 * through recordCheckTime(). Most entry points need start() first: they return early or fail
 * check() while started is false.
 */
package yo.notification.temperatureleap

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

import rs.core.CoreConfig
import rs.core.App
import rs.core.android.assertCondition
import rs.core.android.assertWarning
import rs.core.android.supportsGroups
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventListeners
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil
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
import yo.host.HostApp
import yo.host.model.options.HostOptions2
import yo.lib.widget.utils.RemoteViewHelper
import yo.notification.NotificationTheme
import yo.lib.mp.model.YoModel

/**
 * An instance works with fixed system handles: check alarm request code 41, cancel alarm code 38,
 * notification id 33 and the unique work name "temperature_change_check".
 */
class TemperatureLeapNotificationController(myContext: Context) {
    private val context: Context
    private val locationManager: LocationManager2
    private val handler: Handler
    private var started = false
    /**
     * Set by requestOneShotCheck(); while true, isCheckAllowed() and isSilenceHours() let the
     * check through and the threshold drops to 1. It is cleared on the main handler 5000 ms after
     * a one-shot check finishes.
     */
    private var oneShotCheck = false
    /**
     * Built on first access, which start() forces; it turns on forced updates for the current
     * weather sync and the forecast cache, then selects "#home" asynchronously, so
     * getCurrentInfo() can still be null right after creation.
     */
    val homeLocation: LocationSelector by lazy {
        val location = LocationSelector(locationManager, "temperatureNotification")
        location.weatherLocation.current.sync.forceUpdate = true
        location.weatherLocation.forecast.getCache().forceUpdate = true
        location.selectLocationAsync("#home")
        location
    }
    /**
     * Home id seen at start(); onLocationChanged() uses it to spot the first time a home appears.
     */
    private var homeLocationId: String? = null
    /**
     * Last option value acted on; onEnabledChanged() compares against it, so repeated events with
     * the same value do nothing.
     */
    private var enabled = false
    private var testMode: Boolean = CoreConfig.isTestBuild
    private val optionsListener = EventListeners.fromLambda<Any?> { onEnabledChanged() }

    private var tvDevice = false
    private fun onTvStatusChange(status: Any?) {
        // The bus value must be a non-null Boolean or checkNotNull throws; switching to TV stops a
        // running controller.
        val isTv = checkNotNull(status as Boolean?)
        AppLog.logTagged("TemperatureLeapNotificationController", "onTvStatusChange: isTv=" + isTv + ", started=" + started)
        if (isTv && started) {
            stop()
        }
    }

    init {
        this.context = myContext
        this.locationManager = HostApp.model.locationManager
        this.handler = RsSystemContext.requireInstance().mainHandler
    }

    /**
     * When checks are not allowed this still stamps the check time and reschedules, so a refused
     * check counts as today's check.
     */
    fun performLeapCheck() {
        assertNotTv()
        if (!isCheckAllowed()) {
            recordCheckTime()
            return
        }
        val homeInfo = homeLocation.getCurrentInfo()
        // Without location info, builds with debug logging just record the check; other builds
        // throw.
        if (homeInfo == null) {
            if (CoreConfig.debugLogging) {
                recordCheckTime()
                return
            }
            throw IllegalStateException("Location info NOT available")
        }

        val leap = findTemperatureLeap()
        val timezone = homeInfo.timeZone
        if (CoreConfig.debugLogging && leap != null) {
            val leapTime = TimeUtil.toLocalTime(leap.startTime, timezone)
            val todayTime = TimeUtil.toLocalTime(leap.endTime, timezone)
            AppLog.logFormattedIfEnabled("TemperatureLeapNotificationController",
                "performTemperatureLeapCheck: found leap at " + TimeUtil.formatDateTime(leapTime) + " temp = " + leap.startTemp + ", today at " + TimeUtil.formatDateTime(todayTime) + " temp = " + leap.endTemp + ", ")
        }
        val thresholdParameter = YoModel.remoteConfig.getLongParameter("temperature_leap_threshold")
        // A one-shot check fires on any rounded change of at least one degree; otherwise the
        // remote "temperature_leap_threshold" value decides.
        val threshold = if (oneShotCheck) 1 else thresholdParameter.toInt()
        if (leap != null && isSignificantLeap(leap.endTemp, leap.startTemp, threshold)) {
            val builder = TemperatureLeapBuilder()
            builder.source = leap
            val locationInfo = homeLocation.getCurrentInfo()
            val suffix = locationInfo?.getFormattedName() ?: ""
            builder.suffix = suffix
            builder.scale = timezone
            showLeapNotification(builder.build())
            scheduleNotificationCancel()
            // One-shot checks leave the daily stamp alone so the regular schedule is unaffected;
            // instead they point the selector back at "#home" and clear the flag after 5 s.
            if (!oneShotCheck) {
                recordCheckTime()
            }
            if (oneShotCheck) {
                homeLocation.selectLocationAsync("#home")
                handler.postDelayed({ oneShotCheck = false }, 5000)
            }
        } else {
            if (!oneShotCheck) {
                recordCheckTime()
            } else {
                homeLocation.selectLocationAsync("#home")
                handler.postDelayed({ oneShotCheck = false }, 5000)
            }
        }
    }

    /**
     * Scans forecast intervals from hour 6 to hour 23.99 of the local day after the value
     * TimeUtil.offsetToMillis returns, comparing each with the interval 24 h earlier, and returns
     * the pair with the largest change, or null when no pair can be compared.
     */
    private fun findTemperatureLeap(): TemperatureLeapRange? {
        var answer: TemperatureLeapRange? = null
        val locationInfo = homeLocation.getCurrentInfo() ?: return answer
        val timeZone = locationInfo.timeZone
        val tomorrowTime = TimeUtil.offsetToMillis(timeZone) + 24 * 60 * 60 * 1000
        val fromLocal = TimeUtil.atHour(tomorrowTime, 6f)
        val toLocal = TimeUtil.atHour(tomorrowTime, 23.99f)
        val from = TimeUtil.toGmt(fromLocal, timeZone)
        val to = TimeUtil.toGmt(toLocal, timeZone)

        val weatherLocation = homeLocation.weatherLocation
        val forecast = weatherLocation.forecast
        // indexAt returns -1 outside the forecast; a missing start falls back to the first
        // interval, while a missing end leaves the range empty and the result null.
        var first = forecast.indexAt(from)
        if (first == -1) {
            first = 0
        }
        val last = forecast.indexAt(to)
        val intervals = forecast.getIntervals()
        for (i in first..last) {
            val interval = intervals[i]
            val leapT = interval.startMs
            // Intervals with no interval a day earlier, or with no usable temperature on either
            // side, are skipped.
            val compareMs = leapT - 24 * 60 * 60 * 1000
            val yesterdayInterval =
                forecast.getIntervalAt(compareMs)
                    ?: continue
            val compareTemperature =
                TemperatureLeapUtils.getLeapTemperature(yesterdayInterval)
                    ?: continue
            val temperature =
                TemperatureLeapUtils.getLeapTemperature(interval)
                    ?: continue
            // A later interval replaces the stored one only when its absolute difference is
            // strictly greater than the stored tempDelta, so on a tie the earlier interval stays.
            if (answer == null
                || abs(temperature - compareTemperature) > answer.tempDelta
            ) {
                answer = TemperatureLeapRange(leapT, temperature, compareMs, compareTemperature)
            }
        }
        return answer
    }

    private fun getLocalTime(): Long {
        return TimeUtil.localNow(getLocationInfo().timeZone)
    }

    /**
     * Reads the home by locationManager.homeId, not from the selector, so the time zone stays the
     * home's even during a one-shot check.
     */
    private fun getLocationInfo(): LocationInfo {
        return LocationInfos.get(locationManager.homeId)
    }

    /**
     * Picks a moment in home-local time and turns it into a wall-clock alarm. Not yet checked and
     * before 13:00 gives a random time in 13:00–15:00 today; between 13:00 and 15:00 gives 10 s
     * from now; otherwise a random time in 13:00–15:00 tomorrow. Example: local 09:30, random 0.25
     * → 13:00 + 30 min = 13:30, a delta of 4 h.
     */
    private fun computeNextCheckAlarmTime(): Long {
        val localTime = getLocalTime()
        val hourOfDay = TimeUtil.hourOfDay(localTime)
        var nextCheckAt: Long
        if (!hasCheckedToday() && hourOfDay < 15) {
            if (hourOfDay >= 13 && hourOfDay < 15) {
                nextCheckAt = localTime + 10 * 1000
            } else {
                val todayDayStart = TimeUtil.startOfDay(localTime)
                val clockTimeMs = 13 * 60 * 60 * 1000L
                val timeRange = 2 * 60 * 60 * 1000L
                nextCheckAt = todayDayStart + clockTimeMs + (timeRange * Random.Default.nextFloat()).toLong()
            }
        } else {
            val tomorrowDayStart = TimeUtil.startOfDay(localTime + 24 * 60 * 60 * 1000L)
            val clockTimeMs = 13 * 60 * 60 * 1000L
            val timeRange = 2 * 60 * 60 * 1000L
            nextCheckAt = tomorrowDayStart + clockTimeMs + (timeRange * Random.Default.nextFloat()).toLong()
        }
        val nowCompareDate = nextCheckAt
        val nowL = localTime
        // The delta is measured in local time and added to System.currentTimeMillis(), so in the
        // example above the alarm is set 4 h from now whatever the device's time zone.
        val alarmDelta = nowCompareDate - nowL
        val alarmGmt = System.currentTimeMillis() + alarmDelta
        if (CoreConfig.debugLogging) {
            val logDetails = "now=" + TimeUtil.formatDateTime(nowL) + " nextCheckAt=" + TimeUtil.formatDateTime(nextCheckAt) + ", alarmGmt=" + TimeUtil.formatDateTime(alarmGmt)
            AppLog.logTagged("TemperatureLeapNotificationController", "getNextCheckAlarmTimeGmt: $logDetails")
        }
        return alarmGmt
    }

    /**
     * Stamps the current time only when no check was ever recorded, so on a first start
     * hasCheckedToday() is true and the first check is planned for the next day.
     */
    private fun initLastCheckTime() {
        if (tvDevice) return
        val options = GeneralOptions
        if (options.lastTemperatureLeapCheckGmt == 0L) {
            options.lastTemperatureLeapCheckGmt = App.currentTimeGmt()
        }
    }

    private fun hasCheckedToday(): Boolean {
        if (tvDevice) return false
        val lastCheckGmt = GeneralOptions.lastTemperatureLeapCheckGmt
        // Both sides are GMT milliseconds passed to TimeUtil.dayNumber, while hour windows
        // elsewhere use home-local time.
        return TimeUtil.dayNumber(lastCheckGmt)==TimeUtil.dayNumber(System.currentTimeMillis())
    }

    private fun hasHomeLocation(): Boolean {
        return locationManager.findHomeLocationId() != null
    }

    /**
     * True outside the 13:00-15:00 local time window in which the leap check runs.
     */
    private fun isSilenceHours(): Boolean {
        if (oneShotCheck) return false

        if (tvDevice) return false

        val hourOfDay = TimeUtil.hourOfDay(getLocalTime())
        // Hours 13 and 14 are open; 15:00 exactly is already silent.
        return hourOfDay >= 15 || hourOfDay < 13
    }

    /**
     * Listeners stay registered; only the posted notification, the pending alarm and any queued
     * work chain are removed.
     */
    private fun disableController() {
        AppLog.logTagged("TemperatureLeapNotificationController", "onControllerDisabled")
        enabled = false
        cancelNotification()
        cancelCheckAlarm()
        WorkManager.getInstance(context).cancelUniqueWork("temperature_change_check")
    }

    private fun enableController() {
        AppLog.logTagged("TemperatureLeapNotificationController", "onControllerEnabled")
        enabled = true
        // Cancelling first keeps at most one check alarm pending; without a home nothing is
        // scheduled until onLocationChanged() sees one.
        cancelCheckAlarm()
        if (!hasHomeLocation()) {
            AppLog.logTagged("TemperatureLeapNotificationController", "onControllerEnabled: home Location not set")
            return
        }
        scheduleNextCheck()
    }

    private fun assertNotTv() {
        // Only reports to the crash reporter; callers keep running on TV.
        if (DeviceProfile.isTelevision) {
            CrashReporter.recordException(
                IllegalStateException("Leap notification NOT allowed on TV")
            )
        }
    }

    /**
     * Sets a non-wakeup RTC alarm at 01:00 of the next home-local day that fires
     * CancelNotificationReceiver. Code 38 with FLAG_UPDATE_CURRENT makes a newer leap replace the
     * earlier cancel time. Example: leap posted at 14:10 local gives 01:00 the next local day,
     * converted to GMT.
     */
    private fun scheduleNotificationCancel() {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        val pi = PendingIntents.getBroadcast(context, 38, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val localTime = getLocalTime()
        val tomorrowDayStart = TimeUtil.startOfDay(localTime + 24 * 60 * 60 * 1000L)
        val tomorrowCleanUpAtMs = tomorrowDayStart + 60 * 60 * 1000L
        val gmtOffset = getLocationInfo().timeZone
        val nextAlarmGmt = TimeUtil.toGmt(tomorrowCleanUpAtMs, gmtOffset)
        if (CoreConfig.debugLogging) {
            AppLog.logTagged("TemperatureLeapNotificationController", "scheduleNotificationCancel: after " + TimeUtil.formatDuration(nextAlarmGmt - System.currentTimeMillis()))
        }
        am.set(AlarmManager.RTC, nextAlarmGmt, pi)
    }

    /**
     * Posts under id 33, the id cancelNotification() uses, so a new leap replaces any earlier leap
     * notification.
     */
    private fun showLeapNotification(data: TemperatureLeapData) {
        AppLog.logTagged("TemperatureLeapNotificationController", "showLeapNotification: $data")
        val channelId = "temperature_notification"
        val title = LocalizedStrings.translate("Sudden warming or cooling")
        NotificationUtil.createChannel(context, channelId, title, null, 4)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setAutoCancel(true)
        builder.setChannelId(channelId)
        builder.setSmallIcon(data.temperature)
        if (supportsGroups()) {
            builder.setGroup("leap")
            builder.setGroupSummary(true)
        }

        val views = RemoteViews(context.packageName, R.layout.temperature_leap_notification)
        val themeId = HostOptions2.theme
        val theme = NotificationTheme.of(themeId)
        val primaryColor = theme.colorPrimary
        if (primaryColor != null) {
            RemoteViewHelper.setBackgroundColor(views, R.id.background, primaryColor)
        }
        // On API 31 and newer the icon view is gone and never filled.
        val showIcon = Build.VERSION.SDK_INT < 31
        RemoteViewHelper.setVisibleOrGone(views, R.id.icon, showIcon)
        if (showIcon) {
            views.setImageViewResource(R.id.icon, data.comparedTemperature)
            RemoteViewHelper.setOpaqueColorFilter(views, R.id.icon, data.timeMillis)
        }
        views.setTextViewText(R.id.top, data.topText)
        val textSecondary = theme.colorSecondary
        if (textSecondary != null) {
            views.setTextColor(R.id.top, textSecondary)
        }
        // Tapping opens the main activity with the home id and the leap's time text; code 37 with
        // FLAG_UPDATE_CURRENT refreshes the extras of an earlier pending intent.
        val intent = ActivityIntents.createMainIntent(context)
        intent.addCategory("temperature_leap_notification")
        intent.putExtra("locationId", locationManager.homeId)
        intent.putExtra("time", data.timeText)
        if (data.timeText == "") {
            intent.putExtra("live", true)
        }
        val pi = PendingIntents.getActivity(context, 37, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pi)
        views.setTextViewText(R.id.bottom, data.bottomText)
        val textTertiary = theme.colorTertiary
        if (textTertiary != null) {
            views.setTextColor(R.id.bottom, textTertiary)
        }
        builder.setCategory("recommendation")
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setContentTitle(data.topText)
        builder.setContentText(data.bottomText)
        builder.setContent(views)
        val notification = builder.build()
        notificationManager.notify(33, notification)
        Analytics.sendEvent("temperature_leap_notification", null)
    }

    /**
     * Builds a two-step chain: WeatherUpdateWorker, delayed 1 s, needs a network and retries with
     * exponential backoff starting at 5 minutes; NotificationWorker runs only after it succeeds.
     */
    private fun enqueueCheckWork() {
        check(started)
        val delay: Long = 1
        AppLog.logFormattedTagged("TemperatureLeapNotificationController", "enqueue: after %d sec", delay)
        val workManager = WorkManager.getInstance(context)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val input = Data.Builder().putString("reason", "temperatureLeapCheck").build()
        val retrieveWeather = OneTimeWorkRequest.Builder(WeatherUpdateWorker::class.java)
            .setInitialDelay(delay * 1000, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .setInputData(input)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .build()
        val showNotification = OneTimeWorkRequest.Builder(NotificationWorker::class.java).build()
        if (!DeviceInfo.nightModeSupported) {
            return
        }
        // KEEP leaves an already queued chain in place and drops this one, which is why
        // requestOneShotCheck() cancels the unique work first.
        workManager
                .beginUniqueWork("temperature_change_check", ExistingWorkPolicy.KEEP, retrieveWeather)
                .then(showNotification)
                .enqueue()
    }

    /**
     * Calculate when next check should be done and schedule alarm.
     */
    fun scheduleNextCheck() {
        AppLog.logTagged("TemperatureLeapNotificationController", "scheduleNextCheck")
        assertNotTv()
        // Does nothing before start() or after stop().
        if (!started) return
        val tomorrow = computeNextCheckAlarmTime()
        val pi = createCheckAlarmIntent(context)
        // Uses the same PendingIntent that cancelCheckAlarm() builds, so this replaces any pending
        // check alarm.
        AlarmUtil.setAlarmWhileIdle(context, tomorrow, pi)
        validateNextCheckTime(tomorrow)
    }

    /**
     * Reports to the crash reporter when the next alarm falls on the same day number as the last
     * check, attaching both times in home-local form; a last check later than the next alarm is
     * only logged.
     */
    private fun validateNextCheckTime(next: Long) {
        val lastGmt = GeneralOptions.lastTemperatureLeapCheckGmt
        val isOk = TimeUtil.dayNumber(lastGmt)!=TimeUtil.dayNumber(next)
        assertCondition(isOk, "Invalid next check time")
        if (!isOk) {
            val crashReporter = CrashReporter
            crashReporter.setString("last_check_at", formatTime(lastGmt))
            crashReporter.setString("next_check_at", formatTime(next))
            crashReporter.recordException(Exception("Invalid next check time"))
        }
        if (TimeUtil.dayNumber(lastGmt)>TimeUtil.dayNumber(next)) {
            AppLog.logTagged("TemperatureLeapNotificationController","validateNextCheckTimeGmt: seems that user changed the time on device")
        }
    }

    /**
     * Code 41 with an explicit receiver and package; cancelCheckAlarm() builds its intent here
     * too, so cancel matches what was set.
     */
    private fun createCheckAlarmIntent(context: Context): PendingIntent {
        val intent = Intent(context, CheckAlarmReceiver::class.java)
        intent.`package` = context.packageName
        return PendingIntents.getBroadcast(context, 41, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun formatTime(timeMs : Long): String {
        return TimeUtil.formatDateTime(TimeUtil.toLocalTime(timeMs, getLocationInfo().timeZone)) ?: "??"
    }

    fun start() {
        AppLog.logTagged("TemperatureLeapNotificationController", "start")
        // Set first because scheduleNextCheck() and enqueueCheckWork(), reached through
        // onEnabledChanged(), need started to be true.
        started = true
        // The home selector is made here, so it follows the home and its weather from the start.
        homeLocation
        DeviceProfile.eventBus.add(::onTvStatusChange)
        val remoteOptions = YoModel.options
        remoteOptions.changeEvent.addListener(optionsListener)
        homeLocationId = locationManager.findHomeLocationId()
        locationManager.onChange.add(::onLocationManagerUpdate)
        // The stamp must exist before onEnabledChanged() schedules, so the first alarm is computed
        // against it.
        initLastCheckTime()
        onEnabledChanged()
    }

    fun stop() {
        AppLog.logTagged("TemperatureLeapNotificationController", "stop")
        started = false
        DeviceProfile.eventBus.remove(::onTvStatusChange)
        val remoteOptions = YoModel.options
        remoteOptions.changeEvent.removeListener(optionsListener)
        locationManager.onChange.remove(::onLocationManagerUpdate)
        // disableController() resets enabled, so a later start() sees a change and enables again.
        disableController()
    }

    /**
     * Runs one check for the currently selected location right away, bypassing the time window,
     * the daily limit and the remote threshold. Throws if not started or no location is selected;
     * does nothing when work is disabled in config.
     */
    fun requestOneShotCheck() {
        check(started)
        if (!CoreConfig.workEnabled) {
            return
        }
        val activeLocationId = checkNotNull(locationManager.selectedId)
        homeLocation.selectLocationAsync(activeLocationId)
        oneShotCheck = true

        // Cancelled first because enqueueCheckWork() keeps an existing chain with the same name.
        WorkManager.getInstance(context).cancelUniqueWork("temperature_change_check")

        enqueueCheckWork()
    }

    /**
     * Leap check is allowed when the controller is started and enabled, a home location is set,
     * it is outside the silence hours and no check has been performed today.
     */
    fun isCheckAllowed(): Boolean {
        if (!started) return false

        // A one-shot check is allowed before the enabled, home, hour and daily tests run.
        if (oneShotCheck) return true

        assertCondition(enabled, "Controller disabled")
        if (!enabled) {
            return false
        }
        val hasHome = hasHomeLocation()
        assertCondition(hasHome, "Home location NOT set")
        if (!hasHome) {
            return false
        }

        if (isSilenceHours()) {
            AppLog.logTagged("TemperatureLeapNotificationController", "verifyLeapCheckAllowed: not allowed during silence hours")
            return false
        }

        val hasCheckedToday = hasCheckedToday()
        // assertWarning only reports; the return value still blocks a second check on the same
        // day.
        assertWarning(!hasCheckedToday, "Check already performed today")

        return !hasCheckedToday
    }

    /**
     * Fired through the check alarm; hands off to WorkManager so the weather refresh can wait for
     * a network.
     */
    fun onAlarm() {
        AppLog.logTagged("TemperatureLeapNotificationController", "onAlarm")
        assertNotTv()
        if (!started) return
        enqueueCheckWork()
    }

    private fun onLocationManagerUpdate(e: DeltaEvent?) {
        // Null events from the location manager are ignored.
        if (e == null) return
        onLocationChanged(e)
    }

    /**
     * Location can be added, removed or home changed
     */
    fun onLocationChanged(event: Event) {
        if (!hasHomeLocation()) {
            return
        }
        // This throws ClassCastException for any event that is not a DeltaEvent carrying a
        // LocationFilterState.
        val delta = (event as DeltaEvent).delta as LocationFilterState
        if (!delta.isHome) return
        AppLog.logFormattedIfEnabled("TemperatureLeapNotificationController", "onLocationManagerChange: home changed")

        // Only the first appearance of a home schedules a check; a later change of home leaves the
        // pending alarm as it is.
        if (homeLocationId==null && locationManager.findHomeLocationId() != null) {
            homeLocationId = locationManager.findHomeLocationId()
            if (enabled) {
                scheduleNextCheck()
            }
        }
    }

    /**
     * Syncs with HostOptions2.temperatureLeap.isEnabled; called on start and on every remote
     * options change.
     */
    private fun onEnabledChanged() {
        val enabled = HostOptions2.temperatureLeap.isEnabled
        if (this.enabled==enabled) {
            return
        }
        if (!enabled) {
            disableController()
            return
        }
        enableController()
    }

    private fun cancelNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(33)
    }

    /**
     * Cancels possibly created temperature check alarm.
     */
    private fun cancelCheckAlarm() {
        val pi = createCheckAlarmIntent(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi)
    }

    /**
     * The current check is done, start planning the next one.
     */
    private fun recordCheckTime() {
        // Both the refused and the completed path pass through here, so each regular check sets
        // the next alarm for a later day.
        GeneralOptions.lastTemperatureLeapCheckGmt = App.currentTimeGmt()
        scheduleNextCheck()
    }

    companion object {

        /**
         * Rounds both values before comparing. Example: 21.6 and 17.4 round to 22 and 17, a delta
         * of 5, which meets a threshold of 5; 21.4 and 17.5 round to 21 and 18, a delta of 3.
         */
        fun isSignificantLeap(current: Float, prev: Float, thresholdAbs: Int): Boolean {
            val current1 = current.roundToInt()
            val prev1 = prev.roundToInt()
            val delta = abs(prev1-current1)
            return delta >= thresholdAbs
        }
    }
}
