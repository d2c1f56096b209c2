/*
 * Builds the remote view for the small clock widget from a moment model. It picks a layout by
 * size, theme and line style, then fills in the background, colors, time, date, location,
 * temperature and weather icon, and attaches click intents. Callers set viewConfiguration, the
 * size, the overrides and the buttons, then call buildRemoteViews; setSize already reads
 * viewConfiguration, so that must be assigned first. When timersEnabled is true, createControllers
 * must run before start, and each ticker re-arms itself and fires dispatcher on every tick.
 */
package yo.widget.clock

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import java.util.Locale
import rs.core.CoreConfig
import rs.core.android.AndroidUtil
import rs.core.event.UnitSignal
import rs.core.locale.LocaleDateNames
import rs.core.locale.LocalizedStrings
import rs.core.logInfo
import rs.core.severe
import rs.core.time.Moment
import rs.core.time.TimeFormats
import rs.core.time.TimeText
import rs.core.time.TimeUtil
import rs.lib.AppLog
import rs.lib.RsSystemContext
import rs.lib.android.util.DimenUtil
import rs.lib.android.util.PendingIntents
import rs.lib.android.util.ResourcesUtil
import yo.app.R
import yo.core.location.LocationInfos
import yo.core.location.LocationSelector
import yo.core.location.moment.MomentModel
import yo.core.weather.CurrentWeather
import yo.core.weather.WeatherIconPicker
import yo.core.weather.WeatherText
import yo.host.HostApp
import yo.lib.widget.WidgetIcons
import yo.widget.WidgetController
import yo.widget.WidgetIntentBuilder
import yo.widget.WidgetSettings
import yo.widget.clock.util.ClockSmallViewConfigurator
import yo.widget.clock.view.ClockSmallWidgetView
import yo.widget.forecast.view.BaseWidgetView
import yo.widget.forecast.view.ForecastCellStyle
import yo.widget.forecast.view.utils.WidgetColors

class ClockSmallViewController(private val momentModel: MomentModel) {
    private var transparent = false
    private var showActions = false
    /**
     * Must be assigned before setSize or buildRemoteViews, since both read it through isBigLayout
     * and the lateinit property throws while unset.
     */
    lateinit var viewConfiguration: ForecastCellStyle
    private val timersEnabled = false
    private var primaryButton: WidgetIntentBuilder? = null
    private var secondaryButton: WidgetIntentBuilder? = null
    /**
     * Drawable resource id; only values above zero replace the default background.
     */
    private var backgroundOverride = 0
    private var colorOverride: WidgetColors.ColorValue? = null

    /**
     * In debug builds the init block replaces this with toString, so each instance logs under its
     * own identity.
     */
    private var tag = "ClockSmallViewController"
    private val container: Context = RsSystemContext.requireInstance().appContext
    private val momentTime: Moment = momentModel.clock
    private val locationInfo: LocationSelector = momentModel.location
    /**
     * Both tickers are created only by createControllers when timersEnabled is true; start and
     * dispose touch them only under that same condition.
     */
    private lateinit var dateController: ClockTicker
    private lateinit var clockController: ClockTicker
    private var width = 0
    private var height = 0
    /**
     * Fired after each ticker tick so listeners can rebuild the widget; dispose clears its
     * listeners.
     */
    val dispatcher = UnitSignal()

    init {
        if (CoreConfig.debug) {
            tag = toString()
        }
    }

    /**
     * Sets the date ticker to fire just after the next local midnight. Example: at 23:00 local
     * time the time of day is 82,800,000 ms, which leaves 3,600,000 ms, so the interval is
     * 3,600,100 ms. For a clock that is not live, the previous interval stays.
     */
    private fun updateDateTimer() {
        if (!momentTime.isLive) return
        val timeOfDayMs = momentTime.localTimeMs % 86400000L
        val timeMs = 86400000L - timeOfDayMs
        val intervalMs = timeMs + 100 /*make sure date changed*/
        log("updateDateTimerInterval: next tick after %d", intervalMs)
        dateController.interval = intervalMs
    }

    private val datePattern: String
        get() {
            val todayDatePattern = "EE MMMM dd"
            // Asks the platform for the best pattern for the default locale from a weekday, full
            // month and day skeleton; the string concatenation yields a Kotlin String.
            return "" + DateFormat.getBestDateTimePattern(Locale.getDefault(), todayDatePattern)
        }

    /**
     * A big layout needs at least 72 dp of height and a width of at least 300 dp, minus the config
     * button touch width when icons are hidden. For example, a 48 dp touch width with icons hidden
     * lowers the limit to 252 dp. Width comes from the stored field, height from the argument.
     */
    private fun isBigLayout(height: Int): Boolean {
        if (height < DimenUtil.dpToPx(container, 72f)) {
            // too low to be a big layout
            return false
        }
        var threshold = 300
        if (!viewConfiguration.showIcons) {
            val r = container.resources
            val w = ResourcesUtil.getDimensionDp(r, R.dimen.widget_config_button_touch_width)
            threshold -= w
        }
        return DimenUtil.pxToDp(container, width) >= threshold
    }

    private fun log(message: String, vararg args: Any?) {
        // Formatting and output happen only when app logging is on.
        if (AppLog.logEnabled) AppLog.logFormattedTagged(tag, message, *args)
    }

    /**
     * Re-arms the clock ticker for the next minute before notifying listeners.
     */
    private fun onClockControllerTick() {
        log("onClockControllerTick")
        updateClockTimer()
        dispatcher.fire()
    }

    private fun onDateControllerTick() {
        log("onDateControllerTick")
        updateDateTimer()
        dispatcher.fire()
    }

    /**
     * Returns an icon offset rather than text; buildRemoteViews adds it to the base widget icon
     * id.
     */
    private fun getWeatherText(weather: CurrentWeather, showBusy: Boolean): Int {
        return WeatherIconPicker().getAdjustedIconId(weather, showBusy)
    }

    /**
     * Times the next tick to land about 100 ms after the next minute boundary. Example: at
     * 12:00:45.300 getSeconds gives 45, so secondsLeft is 15, and the interval is 14 * 1000 +
     * (1000 - 300 + 100) = 14,800 ms, which fires at 12:01:00.100.
     */
    private fun updateClockTimer() {
        if (!momentTime.isLive) return
        val localTimeMs = momentTime.localTimeMs
        val secondsInMinute = 60
        val msInSecond = 1000L
        val secondsLeft = secondsInMinute - TimeUtil.getSeconds(localTimeMs)
        val intervalMs =
            (secondsLeft - 1) * msInSecond + (msInSecond - localTimeMs % msInSecond + 100) // to guarantee time changed
        log("updateClockTimerInterval: next tick after %d", intervalMs)
        clockController.interval = intervalMs
    }

    /**
     * Stops the tickers only when timersEnabled is true, because the lateinit fields are set only
     * then.
     */
    fun dispose() {
        log("dispose")
        dispatcher.clear()
        if (timersEnabled) {
            clockController.stop()
        }
        if (timersEnabled) {
            dateController.stop()
        }
    }

    /**
     * Returns null when the selected location cannot be found, and the partly filled view is then
     * discarded.
     */
    fun buildRemoteViews(): BaseWidgetView? {
        var layoutId: Int
        val v = ClockSmallWidgetView()
        v.setDarkTheme(viewConfiguration.theme == WidgetSettings.ThemeMode.THEME_DEVICE)
        val s: String
        val m: String
        val d: String

        // calculate proper layout
        layoutId = R.layout.clock_small_widget_layout
        // Later checks override earlier ones, so the device theme wins over the bold line layout;
        // the big layout applies the same order to its own variants.
        if (viewConfiguration.showLine) {
            layoutId = R.layout.clock_small_widget_layout_bold
        }
        if (viewConfiguration.theme == WidgetSettings.ThemeMode.THEME_DEVICE) {
            layoutId = R.layout.clock_small_widget_layout_device_theme
        }
        val isBigLayout = isBigLayout(height)
        if (isBigLayout) {
            layoutId = R.layout.clock_small_widget_layout_58
            if (viewConfiguration.showLine) {
                layoutId = R.layout.clock_small_widget_layout_58_bold
            }
            if (viewConfiguration.theme == WidgetSettings.ThemeMode.THEME_DEVICE) {
                layoutId = R.layout.clock_small_widget_layout_58_device_theme
            }
        }
        v.setLayoutId(layoutId)

        // setup background
        var drawableId = R.drawable.small_widget_background
        if (!viewConfiguration.showTrailing) {
            drawableId = R.drawable.small_widget_square_background
        }
        // A positive override replaces the background chosen above, whether or not trailing is
        // shown.
        v.imageRes = if (backgroundOverride > 0) backgroundOverride else drawableId

        // setup locationInfo dependent stuff
        val infoId = locationInfo.getSourceId()
        val preferredInfoId = HostApp.getWidgetSelectionController().locationId
        val homeInfoId = HostApp.model.locationManager.homeId
        // The alternate look applies when the model's location source is the one selected for
        // widgets and is not the home location.
        val isAltLocationInfo = AndroidUtil.stringsMatch(infoId, preferredInfoId) && infoId != homeInfoId

        // setup alpha and color depending to locationInfo
        var alpha: Float = viewConfiguration.textSize
        var backgroundColor: Int = viewConfiguration.backgroundColor
        if (isAltLocationInfo) {
            alpha = 0.8f
            backgroundColor = -0xee814f
        }
        v.backgroundColor = backgroundColor
        v.alpha = alpha
        // The local copy lets the nullable property smart-cast. A color override replaces both the
        // color and alpha set just above, including the alternate-location values.
        val colorOverride = colorOverride
        if (colorOverride != null) {
            v.backgroundColor = colorOverride.color
            v.alpha = colorOverride.alpha
        }

        // text color
        v.textColor = viewConfiguration.textColor

        // build visual content for clock
        val timeFormat = TimeFormats.getCurrent()
        val timeMs = momentTime.localTimeMs
        var timeText = timeFormat.formatTimeParts(timeMs, false, false)
        if (timeText == null) timeText = ""
        val amPm = timeFormat.getAmPm(timeMs)
        v.setShowAmPm(!TextUtils.isEmpty(amPm))
        // With timers on, fixed time and date strings are written now and the view is rebuilt
        // after each tick. Otherwise the configurator sets up the view, which also gets a GMT
        // offset and a date pattern.
        if (timersEnabled) {
            v.setTimeText(timeText)
            v.setAmPmText(amPm)
            // Day of week is used as a 1-based index and month as a 0-based index into the name
            // arrays.
            s = LocaleDateNames.getTwoLetterDayNames()[TimeUtil.getDayOfWeek(timeMs) - 1]
            m = "" + TimeUtil.getDayOfMonth(timeMs)
            d = LocaleDateNames.getShortMonthNames()[TimeUtil.getMonth(timeMs)]
            v.setDateText(
                TimeText.formatDayMonthDate(
                    s, d, m, LocalizedStrings.toLanguageCode(LocalizedStrings.getCurrentLocale())
                )
            )
        } else {
            val configurator = ClockSmallViewConfigurator(container)
            configurator.height = height
            configurator.width = width
            configurator.bigView = isBigLayout
            configurator.controlsVisible = viewConfiguration.showIcons
            configurator.configure(v)
            var timeZone = momentTime.timeZone
            // timeZone is in hours, so for a clock that is not alternate the local correction is
            // converted. For example, -90 minutes adds -1.5 hours.
            if (!momentTime.isAlternateClock) {
                // add the local GMT correction, converted to hours
                timeZone += TimeUtil.getLocalGmtCorrectionMinutes() / 60f
            }
            val gmtString = TimeText.formatGmt(timeZone)
            v.setTimeZone(gmtString)
            logInfo("ClockSmallViewController, gmtString=" + gmtString + ", timeZone=" + timeZone + ", isDeviceTimeZone=" + momentTime.isAlternateClock + ", localGmtCorrectionMinutes=" + TimeUtil.getLocalGmtCorrectionMinutes())
            v.setDateFormat(datePattern)
        }

        // build locationInfo link
        val info = LocationInfos.find(infoId)
        if (info == null) {
            severe("WidgetController.updateRemoteViews(), info is null, locationId=" + infoId + ", skipped")
            return null
        }
        v.setLocationText(info.name ?: "")
        val weather = momentModel.weather
        val temperatureText = WeatherText.describeTemperature(weather, false, false)
        v.setTemperatureText(temperatureText)

        // setup weather icon
        val weatherIconVisibility: Int =
            if ((weather.hasWeather && !weather.isExpired)) View.VISIBLE else View.INVISIBLE

        val isWeatherIconVisible = weatherIconVisibility == View.VISIBLE
        v.setWeatherIconVisible(isWeatherIconVisible)
        v.setWeatherIconName(viewConfiguration.themeName)
        if (isWeatherIconVisible) {
            // Pending model updates are passed to the picker so it can adjust the chosen icon.
            val showBusy = momentModel.hasPendingUpdates()
            val weatherIconId =
                WidgetIcons.defaultIconId + getWeatherText(weather, showBusy)
            v.setWeatherIconStyle(weatherIconId)
        }

        // build objects
        v.setButtonsVisible(viewConfiguration.showIcons)

        // build actions
        val alphaRefresh = if (transparent) 51 else 255
        v.setRefreshAlpha(alphaRefresh)
        // Click intents are attached only for an opaque widget with actions enabled.
        if (!transparent && showActions) {
            v.setRootClickIntent(
                WidgetController.createUpdatePendingIntent(
                    container, viewConfiguration.rowCount, locationInfo.getCurrentLocationId(), 6
                )
            )
            // Pre-incrementing the shared counter gives each PendingIntent its own request code,
            // so Android does not match it to another one and reuse it.
            val requestCode = ++WidgetController.requestCode
            val pendingIntent = PendingIntents.getActivity(
                container, requestCode, AndroidUtil.createClockIntent(), 0
            )
            v.setTimeClickIntent(pendingIntent)

            // set date click intent
            val intent = Intent(Intent.ACTION_VIEW)
            intent.component = ComponentName(
                "com.google.android.gmtCalendar",
                "com.android.gmtCalendar.LaunchActivity"
            )
            // The date click is set only if some activity can resolve the intent; otherwise the
            // date has no click action.
            if (AndroidUtil.canResolveIntent(container, intent)) {
                val code = ++WidgetController.requestCode
                v.setDateClickIntent(
                    PendingIntents.getActivity(
                        container, code, intent, 0
                    )
                )
            }
            if (primaryButton != null) {
                v.setConfigClickIntent(primaryButton!!.build())
            }
            if (secondaryButton != null) {
                v.setRefreshClickIntent(secondaryButton!!.build())
            }
        }
        return v
    }

    fun setButton1(button1: WidgetIntentBuilder?) {
        primaryButton = button1
    }

    fun setButton2(button2: WidgetIntentBuilder?) {
        secondaryButton = button2
    }

    fun setBackgroundOverride(backgroundOverride: Int) {
        this.backgroundOverride = backgroundOverride
    }

    fun getForegroundOverride(): WidgetColors.ColorValue? {
        return colorOverride
    }

    fun setForegroundOverride(color: WidgetColors.ColorValue?) {
        this.colorOverride = color
    }

    fun setTransparent(showTransparent: Boolean) {
        this.transparent = showTransparent
    }

    fun setShowActions(showActions: Boolean) {
        this.showActions = showActions
    }

    fun createControllers() {
        if (timersEnabled) {
            dateController = ClockTicker()
            clockController = ClockTicker()
        }
    }

    /**
     * Stores the size used by later layout choices; the portrait flag and the big-layout result
     * are only logged.
     */
    fun setSize(w: Int, h: Int, portrait: Boolean) {
        width = w
        height = h
        val isBigLayout = isBigLayout(height)
        AppLog.logFormattedTagged(
            tag, "setSize: w=%d, h=%d, port=%b, big=%b",
            w, h, portrait, isBigLayout
        )
    }

    /**
     * Subscribes to both tickers, computes their first intervals, then starts them, so the first
     * ticks already land on the next midnight and minute.
     */
    fun start() {
        log("start")
        if (!timersEnabled) return
        dateController.tickEvent.add {
            onDateControllerTick()
        }
        clockController.tickEvent.add { onClockControllerTick() }
        updateDateTimer()
        dateController.start()
        updateClockTimer()
        clockController.start()
    }

    companion object
}
