/*
 * Assembles the RemoteViews tree for the big clock widget from the WidgetModel. buildViews picks a
 * layout from isLargeSize, the bold-font flag and the theme, then fills in the clock, date, alarm,
 * location, weather and button views. While useTimers is false, the clock, AM/PM and date text
 * come from ClockViewParamsBuilder and are applied by method name. Otherwise updateClockViews and
 * updateDateViews compute the text here, and two ClockTicker instances drive refreshes:
 * onControllerAttached must create them before start subscribes, and each tick reschedules itself
 * and fires changeEvent. widgetInfos, widgetWidth and widgetHeight must be set before building,
 * and onUpdate stops the tickers and clears changeEvent.
 */
package yo.widget.clock

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import kotlin.math.roundToInt
import rs.core.CoreConfig
import rs.core.android.launchIntent
import rs.core.event.UnitSignal
import rs.core.locale.LocaleDateNames
import rs.core.locale.LocalizedStrings
import rs.core.time.TimeFormats
import rs.core.time.TimeText
import rs.core.time.TimeUtil
import rs.lib.AppLog
import rs.lib.android.util.DimenUtil
import rs.lib.android.util.DpConverter
import rs.lib.android.util.PendingIntents
import rs.lib.RsSystemContext
import yo.app.R
import yo.core.location.LocationInfos
import yo.core.weather.WeatherText
import yo.lib.widget.utils.RemoteViewHelper
import yo.os.resources.DimenIds
import yo.widget.WidgetController
import yo.widget.WidgetIntentBuilder
import yo.widget.WidgetModel
import yo.widget.WidgetSettings
import yo.widget.clock.util.ClockViewParamsBuilder
import yo.widget.clock.util.NextAlarmFormatter
import yo.widget.clock.util.TextSizeCalculator
import yo.widget.clock.util.TextWidthMeasurer
import yo.widget.util.WidgetRenderer

/**
 * Builds the views of the big clock widget.
 */
class ClockBigViewController internal constructor(private val model: WidgetModel) : ClockWidgetHandler() {
    /**
     * Height in pixels, compared with 145 dp converted to pixels. For example, at a density of 2.0
     * any height of 290 px or more selects the 145 layouts and 64 dp clock text.
     */
    var widgetHeight = 0
        set(value) {
            field = value
            // isLargeSize is recomputed on every assignment, true when widgetHeight is at least 145 dp
            // converted to pixels for this context.
            this.isLargeSize = widgetHeight >= DpConverter.toPx(145, context).roundToInt()
        }
    /**
     * Written only by the widgetHeight setter.
     */
    private var isLargeSize = false
    /**
     * Width in pixels, passed to clockRenderer.setSize and used by updateDateViews to decide
     * whether the long date and the alarm fit.
     */
    var widgetWidth = 0
    /**
     * Both tickers stay null unless onControllerAttached runs with useTimers set.
     */
    private var clockTimer: ClockTicker? = null
    private var dateTimer: ClockTicker? = null
    /**
     * Must be assigned before buildViews or applyTextColor run, or the lateinit read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var widgetInfos: WidgetSettings
    @JvmField
    var changeEvent = UnitSignal()
    var isInteractive = false
    /**
     * When either builder is null, the matching button gets no click intent in buildViews.
     */
    var configIntentBuilder: WidgetIntentBuilder? = null
    var refreshIntentBuilder: WidgetIntentBuilder? = null
    private val context = RsSystemContext.requireInstance().appContext
    private val clockRenderer: ClockViewParamsBuilder = ClockViewParamsBuilder(context)
    /**
     * Built once and returned as-is whenever the model's location has no source id.
     */
    private val emptyViews: RemoteViews = RemoteViews(context.packageName, R.layout.empty_layout)
    /**
     * Fixed at false, so buildViews takes the ClockViewParamsBuilder branch, and
     * onControllerAttached and start return without touching the tickers.
     */
    private val useTimers = false
    private val textMeasurer: TextWidthMeasurer = TextWidthMeasurer(context)
    private val textLayouter: TextSizeCalculator = TextSizeCalculator(context)

    /**
     * Pairs the long weekday name with the short month name. dayOfWeek is shifted down by one to
     * index the name array. checkNotNull throws IllegalStateException when no current locale is
     * set.
     */
    private fun buildShortDate(): String {
        val localTimeMs = model.momentModel.clock.localTimeMs
        val dayName = LocaleDateNames.longDayNames[TimeUtil.dayOfWeek(localTimeMs) - 1]
        val day = "" + TimeUtil.dayOfMonth(localTimeMs)
        val month = LocaleDateNames.shortMonthNames[TimeUtil.monthIndex(localTimeMs)]

        return TimeText.formatDayMonthDate(dayName, month, day, LocalizedStrings.toLanguageCode(checkNotNull(LocalizedStrings.currentLocaleValue)))
    }

    /**
     * Same as buildShortDate, except that it uses the short weekday name.
     */
    private fun buildLongDate(): String {
        val localTimeMs = model.momentModel.clock.localTimeMs
        val dayName = LocaleDateNames.shortDayNames[TimeUtil.dayOfWeek(localTimeMs) - 1]
        val day = "" + TimeUtil.dayOfMonth(localTimeMs)
        val month = LocaleDateNames.shortMonthNames[TimeUtil.monthIndex(localTimeMs)]

        return TimeText.formatDayMonthDate(dayName, month, day, LocalizedStrings.toLanguageCode(checkNotNull(LocalizedStrings.currentLocaleValue)))
    }

    /**
     * In debug builds it is replaced by toString(), so log lines from separate instances can be
     * told apart.
     */
    private var tag = "ClockBigViewController"

    init {
        if (CoreConfig.debug) {
            tag = this.toString()
        }
    }

    private fun log(message: String) {
        if (AppLog.logInfo) {
            AppLog.logTagged(tag, message)
        }
    }

    /**
     * The next interval is set before firing. ClockTicker copies interval into the timer delay
     * right after tickEvent fires, so the value computed here is the one used for the next wait.
     */
    private fun onClockTick() {
        log("onClockControllerTick")
        scheduleClockTick()
        changeEvent.fire()
    }

    private fun onDateTick() {
        log("onDateControllerTick")
        scheduleDateTick()
        changeEvent.fire()
    }

    /**
     * Targets 100 ms past the next minute boundary. For example, at second 20 and millisecond 300,
     * second = 40 and ms = 39 * 1000 + (1000 - 300 + 100) = 39800. When the clock is not live, the
     * ticker keeps its previous interval.
     */
    private fun scheduleClockTick() {
        val clock = model.momentModel.clock
        if (!clock.isLive) {
            return
        }
        val time = clock.localTimeMs
        val second = 60L - TimeUtil.secondOfMinute(time)
        val millis = 1000L
        val ms = (second - 1) * millis + (millis - time % millis + 100)
        log("updateClockTimerInterval: next tick after $ms")
        clockTimer?.interval = ms
    }

    /**
     * Time left until the next local midnight plus 100 ms. For example, at 23:00 local time,
     * 86400000 - 82800000 + 100 = 3600100 ms.
     */
    private fun scheduleDateTick() {
        val clock = model.momentModel.clock
        if (!clock.isLive) {
            return
        }
        val ms = 24 * 3600000L - clock.localTimeMs % (24 * 3600000L) + 100L
        log("updateDateTimerInterval: next tick after $ms")
        dateTimer?.interval = ms
    }

    /**
     * The clock starts at 48 dp, or 64 dp when isLargeSize, and textLayouter returns the fitted
     * size and the top and bottom padding. AM/PM is fitted from a third of that pixel size using
     * integer division, for example 192 px gives 64 px.
     */
    private fun updateClockViews(views: RemoteViews) {
        val clock = model.momentModel.clock
        val formats = TimeFormats.current
        val time = clock.localTimeMs
        var timeString = formats.formatTimeParts(time, false, false)

        views.setTextViewText(R.id.clock, timeString)
        setStyledText(views, R.id.clock, timeString)
        var amPmString = formats.getAmPm(time)
        // An empty AM/PM string hides the label.
        var isVisible = "" != amPmString

        // Debug builds always show the AM/PM label
        if (CoreConfig.debug) {
            amPmString = "AM"
            isVisible = true
        }
        val defaultTextSize = DimenUtil.dpToPxRounded(context, 48)
        val normalTextSize = if (this.isLargeSize) DimenUtil.dpToPxRounded(context, 64) else defaultTextSize
        RemoteViewHelper.setTextSizePx(views, R.id.clock, normalTextSize)
        val padding = DimenUtil.dpToPxRounded(context, 2)
        // The returned size and padding replace the starting size, so the final text size can
        // differ from normalTextSize.
        var clockLayout = textLayouter.measureText(0, normalTextSize, timeString, padding)
        RemoteViewHelper.setTextSizePx(views, R.id.clock, clockLayout.textSize)
        views.setViewPadding(R.id.clock, 0, clockLayout.top, 0, clockLayout.bottom)
        views.setViewVisibility(R.id.ampm, if (isVisible) View.VISIBLE else View.GONE)
        if (isVisible) {
            setStyledText(views, R.id.ampm, amPmString)
            clockLayout = textLayouter.measureText(0, normalTextSize / 3, amPmString, padding)
            RemoteViewHelper.setTextSizePx(views, R.id.ampm, clockLayout.textSize)
            views.setViewPadding(R.id.ampm, 0, clockLayout.top, 0, clockLayout.bottom)
        }
        if (AppLog.logInfo) {
            AppLog.logDebugMessage("ClockController, updated with text: $timeString")
        }
    }

    /**
     * Starts with the short date. When there is alarm text, the long date and the alarm are
     * measured together with margins, and both appear only if the total is below widgetWidth. For
     * example, with margin 12, size dimension 20, long date 150 and alarm 60, the total is 32 +
     * 210 + 12 = 254, so they show only when the width exceeds 254. Otherwise the alarm container
     * is hidden and the short date stays.
     */
    private fun updateDateViews(views: RemoteViews) {
        val shortDate = buildShortDate()

        setStyledText(views, R.id.date, shortDate)
        val alarmText = NextAlarmFormatter.getNextAlarmText(context)
        var isVisible = !TextUtils.isEmpty(alarmText)
        if (isVisible && alarmText != null) {
            val minMargin = context.resources.getDimensionPixelSize(DimenIds.dimen6)
            val fixedWidth = minMargin + context
                    .resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)

            val dateTextSize = if (this.isLargeSize) context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) else context.resources.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size)
            val longDate = buildLongDate()

            textMeasurer.textSize = dateTextSize
            val occupiedWidth = fixedWidth + (textMeasurer.measureWidth(longDate) + textMeasurer.measureWidth(
                alarmText
            )) + minMargin
            isVisible = occupiedWidth < widgetWidth
            if (isVisible) {
                setStyledText(views, R.id.date, longDate)
            }
        }
        views.setViewVisibility(R.id.alarm_container, if (isVisible) View.VISIBLE else View.GONE)
        if (isVisible) {
            setStyledText(
                views, R.id.alarm_time,
                alarmText
            )
            RemoteViewHelper.setColorFilter(views, R.id.alarm_icon, widgetInfos.textColor)
            // Tapping the alarm row starts the activity from launchIntent().
            val intent: PendingIntent = PendingIntents.createActivity(context, 0, launchIntent(), 0)
            views.setOnClickPendingIntent(R.id.alarm_container, intent)
        }
    }

    /**
     * Sets the text, then the color; the color step is skipped on the device theme.
     */
    protected fun setStyledText(remoteViews: RemoteViews, viewId: Int, text: String?) {
        remoteViews.setTextViewText(viewId, text)
        applyTextColor(remoteViews, viewId)
    }

    /**
     * Disposes controllers and releases resources
     */
    override fun onUpdate() {
        // Clears changeEvent listeners before stopping both tickers, then nulls them. After this,
        // start throws while useTimers is set unless onControllerAttached runs again.
        log("dispose")
        changeEvent.clear()
        dateTimer?.stop()
        dateTimer = null
        clockTimer?.stop()
        clockTimer = null
    }

    /**
     * This view handles no intents
     */
    override fun onIntent(intent: Intent): Boolean {
        return false
    }

    /**
     * Builds current state of the widget
     */
    fun buildViews(): RemoteViews {
        // The renderer is sized first, even on the emptyViews early return.
        clockRenderer.setSize(widgetWidth, widgetHeight)
        val locationId = model.location.getSourceId() ?: return emptyViews
        val cityName = LocationInfos.get(locationId).name

        clockRenderer.momentModel = model.momentModel

        // Device theme takes precedence over bold, and isLargeSize switches to the 145 variants
        // with the same precedence. For example, large size with bold and device theme gives
        // clock_widget_layout_145_device_theme.
        var layoutId = R.layout.clock_widget_layout
        if (widgetInfos.boldFont) {
            layoutId = R.layout.clock_widget_layout_bold
        }
        if (widgetInfos.theme == WidgetSettings.ThemeMode.THEME_DEVICE) {
            layoutId = R.layout.clock_widget_layout_device_theme
        }
        if (isLargeSize) {
            layoutId = R.layout.clock_widget_layout_145
            if (widgetInfos.boldFont) {
                layoutId = R.layout.clock_widget_layout_145_bold
            }
            if (widgetInfos.theme == WidgetSettings.ThemeMode.THEME_DEVICE) {
                layoutId = R.layout.clock_widget_layout_145_device_theme
            }
        }
        val views = RemoteViews(context.packageName, layoutId)
        // Only non-device themes get a drawn background.
        if (widgetInfos.theme != WidgetSettings.ThemeMode.THEME_DEVICE) WidgetRenderer.applyBackground(views, R.id.widget_background, widgetInfos, model.isHomeSelected())

        var locationId2 = R.id.location_name
        if (this.useTimers) {
            updateDateViews(views)
            updateClockViews(views)
        } else {
            // The city name is passed to the params builder as shortDate before buildParams.
            clockRenderer.shortDate = cityName
            val params = clockRenderer.buildParams()
            RemoteViewHelper.setVisibleOrGone(views, R.id.ampm, params.showAmPm)
            // setTimeZone is invoked by name on the clock, AM/PM and date views, so each shows
            // time in the zone given by params.gmtString.
            val timeZoneMethodName = "setTimeZone"
            views.setString(R.id.ampm, timeZoneMethodName, params.gmtString)
            this.applyTextColor(views, R.id.ampm)
            views.setString(R.id.clock, timeZoneMethodName, params.gmtString)
            this.applyTextColor(views, R.id.clock)
            RemoteViewHelper.setTextSizePx(views, R.id.clock, params.baseClockParams.timeParams.textSize)
            views.setViewPadding(
                R.id.clock,
                0,
                params.baseClockParams.timeParams.top,
                0,
                params.baseClockParams.timeParams.bottom
            )
            views.setViewPadding(
                R.id.ampm,
                0,
                params.baseClockParams.amPmParams.top,
                0,
                params.baseClockParams.amPmParams.bottom
            )
            views.setTextViewTextSize(R.id.ampm, 0, params.baseClockParams.amPmParams.textSize.toFloat())
            // The same pattern is set for 12-hour and 24-hour modes, so the date looks the same
            // under either system setting.
            views.setCharSequence(R.id.date, "setFormat24Hour", params.datePattern)
            views.setCharSequence(R.id.date, "setFormat12Hour", params.datePattern)
            views.setString(R.id.date, timeZoneMethodName, params.gmtString)
            this.applyTextColor(views, R.id.date)

            // bigView moves the location to the lower label and hides the upper one, and the
            // reverse otherwise. In the timer branch, location_name is kept and nothing is hidden.
            locationId2 = if (params.bigView) R.id.location_name_below else locationId2
            RemoteViewHelper.setVisibleOrGone(
                views,
                if (!params.bigView) R.id.location_name_below else R.id.location_name,
                false
            )
            // The alarm row and the two underline gap views are shown exclusively: the gaps appear
            // only when there is no next alarm.
            RemoteViewHelper.setVisibleOrGone(views, R.id.alarm_container, params.hasNextAlarm)
            RemoteViewHelper.setVisibleOrGone(
                views,
                R.id.underline_box_top_empty_gap,
                !params.hasNextAlarm
            )
            RemoteViewHelper.setVisibleOrGone(
                views,
                R.id.underline_box_bottom_empty_gap,
                !params.hasNextAlarm
            )
            if (params.hasNextAlarm) {
                setStyledText(views, R.id.alarm_time, params.nextAlarmText)
                RemoteViewHelper.setColorFilter(views, R.id.alarm_icon, widgetInfos.textColor)
                val intent =
                    PendingIntents.createActivity(context, 0, launchIntent(), 0)
                views.setOnClickPendingIntent(R.id.alarm_container, intent)
            }
        }
        RemoteViewHelper.setVisibleOrGone(views, locationId2, true)
        val locationTextId = locationId2
        setStyledText(views, locationTextId, cityName)
        val w = model.momentModel.weather
        val temperature = WeatherText.describeTemperature(w, false, false)
        // A temperature of "?" counts as an error: it hides the weather icon and forces the wind
        // text to "?".
        val isError = "?" == temperature
        setStyledText(views, R.id.temperature, temperature)
        WidgetRenderer.applyIcon(views, R.id.weather_icon, widgetInfos.getIconSetFor(context), model.momentModel)
        RemoteViewHelper.setVisibleOrGone(views, R.id.weather_icon, !isError)
        var wind = WeatherText.describeWind(w)
        val windDir = WeatherText.describeWindDirection(w)
        if (!TextUtils.isEmpty(windDir)) {
            wind += " $windDir"
        }
        if (isError) {
            wind = "?"
        }
        setStyledText(views, R.id.wind, wind)
        val info = model.info
        RemoteViewHelper.setVisibleOrGone(views, R.id.buttons_container, info.showControls)
        WidgetRenderer.tintButtons(views, widgetInfos, this.isInteractive)
        // The configuration view shows only below Android 12 (API 31).
        RemoteViewHelper.setVisibleOrGone(
            views,
            R.id.configuration,
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        )
        configIntentBuilder?.let {
            views.setOnClickPendingIntent(R.id.btn_configuration, it.build())
        }
        refreshIntentBuilder?.let {
            views.setOnClickPendingIntent(R.id.btn_refresh, it.build())
        }
        // With the device theme, the finished tree is nested inside a fresh empty_layout root, and
        // that wrapper is returned instead.
        if (widgetInfos.theme == WidgetSettings.ThemeMode.THEME_DEVICE) {
            val vv = RemoteViews(context.packageName, R.layout.empty_layout)
            // The host reapplies an update to the views it holds: the last build's child goes first.
            vv.removeAllViews(R.id.empty_layout_root)
            vv.addView(R.id.empty_layout_root, views)
            return vv
        }
        return views
    }

    /**
     * Creates new tickers only when useTimers is set. It must precede start, which throws if they
     * are null.
     */
    fun onControllerAttached(widgetController: WidgetController) {
        if (!this.useTimers) {
            return
        }
        dateTimer = ClockTicker()
        clockTimer = ClockTicker()
    }

    /**
     * Each ticker's interval is computed before its start() call, because ClockTicker builds its
     * RsTimer from the current interval.
     */
    fun start() {
        log("start")
        if (this.useTimers) {
            if (dateTimer == null) {
                error("Required value was null.")
            }
            scheduleDateTick()
            dateTimer!!.tickEvent.subscribe { onDateTick() }
            dateTimer!!.start()
            if (clockTimer == null) {
                error("Required value was null.")
            }
            clockTimer!!.tickEvent.subscribe { onClockTick() }
            scheduleClockTick()
            clockTimer!!.start()
        }
    }

    /**
     * ORing with 0xff000000 forces full opacity, for example 0x00336699 becomes 0xff336699. The
     * device theme keeps the layout's own colors.
     */
    protected fun applyTextColor(remoteViews: RemoteViews, viewId: Int) {
        if (widgetInfos.theme != WidgetSettings.ThemeMode.THEME_DEVICE) {
            remoteViews.setTextColor(viewId, 0xff000000.toInt() or widgetInfos.textColor)
        }
    }

    companion object
}
