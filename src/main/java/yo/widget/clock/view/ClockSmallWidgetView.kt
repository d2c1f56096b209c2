/*
 * Holds the text, sizes, theme flags and click intents of a small clock widget and turns them into
 * one RemoteViews for the layout chosen in init. Callers push values through the setters, which
 * only store them, then call buildRemoteViews, which reads every field in one pass; nothing
 * reaches a view before that call. In light mode the widget tints its own background and text from
 * the base class's colors, while in dark mode those calls are skipped and the layout's colors
 * remain. Empty location and wind texts hide their views, while time, date and temperature are
 * always shown.
 */
package yo.widget.clock.view

import android.app.PendingIntent
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import rs.lib.AppLog
import yo.app.R
import yo.lib.widget.WidgetIcons
import yo.lib.widget.utils.RemoteViewHelper
import yo.widget.clock.util.ClockLayoutMetrics
import yo.widget.forecast.view.BaseWidgetView

class ClockSmallWidgetView : BaseWidgetView() {
    /**
     * Shown in the ampm view only while showAmPm is true; a null value leaves whatever text the
     * layout already had.
     */
    private var amPmText: String? = null
    private var amPmViewParams: ClockLayoutMetrics? = null
    private var buttonsVisible = false
    private var configClickIntent: PendingIntent? = null
    private var dateClickIntent: PendingIntent? = null
    private var dateFormat: String? = null
    private var dateText: String = ""
    private var dateViewParams: ClockLayoutMetrics? = null
    private var darkTheme = false
    private var locationText: String = ""
    private var locationViewParams: ClockLayoutMetrics? = null
    /**
     * Passed unchanged as the refresh icon's image alpha, and only in light mode.
     */
    private var refreshAlpha = 0
    private var refreshClickIntent: PendingIntent? = null
    private var rootIntent: PendingIntent? = null
    private var showAmPm = false
    private var temperatureText: String = ""
    private var temperatureViewParams: ClockLayoutMetrics? = null
    private var timeClickIntent: PendingIntent? = null
    private var timeText: String = ""
    private var timeViewParams: ClockLayoutMetrics? = null
    private var timeZone: String? = null
    private var weatherIconName: String? = null
    private var weatherIconStyle = 0
    /**
     * When true, weatherIconName must be set before buildRemoteViews, or checkNotNull there throws
     * IllegalStateException.
     */
    private var weatherIconVisible = false
    private var windText: String = ""

    init {
        setLayoutId(R.layout.clock_small_widget_layout)
    }

    /**
     * Empty or null text collapses the view with GONE so its neighbours take the space; otherwise
     * the view is made visible and filled through bindText, which also recolors it.
     */
    private fun setTextOrHide(remoteViews: RemoteViews, viewId: Int, text: String?) {
        val hide = TextUtils.isEmpty(text)
        remoteViews.setViewVisibility(viewId, if (!hide) View.VISIBLE else View.GONE)

        if (!hide) {
            bindText(remoteViews, viewId, text)
        }
    }

    /**
     * Null text keeps the view's current text but still recolors it. In light mode the color is
     * textColor with its alpha byte forced to 0xFF, so a textColor of 0x00336699 is drawn as
     * opaque 0xFF336699; in dark mode the layout's color is kept.
     */
    private fun bindText(remoteViews: RemoteViews, viewId: Int, text: String?) {
        text?.let {
            remoteViews.setTextViewText(viewId, it)
        }
        if (darkTheme) return
        remoteViews.setTextColor(viewId, 0xff000000.toInt() or textColor)
    }

    fun setTimeZone(timeZone: String?) {
        this.timeZone = timeZone
    }

    fun setDarkTheme(dark: Boolean) {
        darkTheme = dark
    }

    fun setWeatherIconName(name: String?) {
        weatherIconName = name
    }

    fun setWeatherIconVisible(visible: Boolean) {
        weatherIconVisible = visible
    }

    public override fun buildRemoteViews(): RemoteViews {
        // A new RemoteViews is built on every call, so a field left unset falls back to the layout
        // default rather than to a previous build.
        val remoteViews = RemoteViews(context.packageName, this.layoutId)
        if (!this.darkTheme) {
            // Clearing the background color first leaves only the tinted image visible; alpha is
            // scaled by 255 and truncated, so 0.5 becomes 127.
            remoteViews.setInt(R.id.widget_background, "setBackgroundColor", 0)
            remoteViews.setImageViewResource(R.id.widget_background, imageRes)
            RemoteViewHelper.setImageAlpha(remoteViews, R.id.widget_background, (alpha * 255).toInt())
            RemoteViewHelper.setColorFilter(
                remoteViews, R.id.widget_background, 0xff000000.toInt() or backgroundColor
            )
        }

        // time
        bindText(remoteViews, R.id.clock, timeText)
        this.timeViewParams?.let {
            RemoteViewHelper.setTextSizePx(remoteViews, R.id.clock, it.textSize)
            // Only the vertical padding comes from the metrics; left and right are forced to zero.
            remoteViews.setViewPadding(R.id.clock, 0, it.top, 0, it.bottom)
            if (AppLog.logDebug) {
                AppLog.logTagged("ClockSmallView", "getRemoteViews: timeViewParams $it")
            }
        }

        // Visibility is set independently of amPmText, so the view can be shown with the layout's
        // own text when amPmText is null.
        remoteViews.setViewVisibility(R.id.ampm, if (showAmPm) View.VISIBLE else View.GONE)
        bindText(remoteViews, R.id.ampm, amPmText)
        this.amPmViewParams?.let {
            RemoteViewHelper.setTextSizePx(remoteViews, R.id.ampm, it.textSize)
            remoteViews.setViewPadding(R.id.ampm, 0, it.top, 0, it.bottom)
        }

        // date
        bindText(remoteViews, R.id.date, dateText)
        this.dateViewParams?.let {
            RemoteViewHelper.setTextSizePx(remoteViews, R.id.date, it.textSize)
            remoteViews.setViewPadding(R.id.date, 0, it.top, 0, it.bottom)
            if (AppLog.logDebug) {
                AppLog.logTagged("ClockSmallView", "getRemoteViews: dateViewParams $it")
            }
        }

        // The date view is driven through its setFormat24Hour and setFormat12Hour methods by name,
        // so it must provide those setters, as TextClock does; the same pattern then applies in
        // either hour mode, and an empty pattern keeps the layout's format.
        dateFormat?.let {
            if (!TextUtils.isEmpty(it)) {
                remoteViews.setCharSequence(R.id.date, "setFormat24Hour", it)
                remoteViews.setCharSequence(R.id.date, "setFormat12Hour", it)
            }
        }

        // The same zone goes to the time, AM/PM and date views so all three agree; a null or empty
        // zone leaves their zone untouched.
        timeZone?.let {
            if (!TextUtils.isEmpty(it)) {
                remoteViews.setString(R.id.date, "setTimeZone", it)
                remoteViews.setString(R.id.ampm, "setTimeZone", it)
                remoteViews.setString(R.id.clock, "setTimeZone", it)
            }
        }

        // location
        setTextOrHide(remoteViews, R.id.location_name, locationText)
        this.locationViewParams?.let {
            RemoteViewHelper.setTextSizePx(remoteViews, R.id.location_name, it.textSize)
            remoteViews.setViewPadding(R.id.location_name, 0, it.top, 0, it.bottom)
            AppLog.logTagged("ClockSmallView", "getRemoteViews: locationViewParams $it")
        }

        // wind
        setTextOrHide(remoteViews, R.id.wind, windText)

        // temperature
        bindText(remoteViews, R.id.temperature, temperatureText)
        this.temperatureViewParams?.let {
            RemoteViewHelper.setTextSizePx(remoteViews, R.id.temperature, it.textSize)
            // Unlike the other text views, the temperature also takes a left padding from its
            // metrics.
            remoteViews.setViewPadding(R.id.temperature, it.left, it.top, 0, it.bottom)
            AppLog.logTagged(
                "ClockSmallView", "getRemoteViews: temperatureViewParams $it"
            )
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout, so surrounding views
        // keep their positions when it is hidden.
        remoteViews.setViewVisibility(
            R.id.weather_icon,
            if (weatherIconVisible) View.VISIBLE else View.INVISIBLE
        )

        if (this.weatherIconVisible) {
            WidgetIcons.applyIcon(
                remoteViews, R.id.weather_icon, checkNotNull(this.weatherIconName), this.weatherIconStyle
            )
        }

        RemoteViewHelper.setVisibleOrGone(remoteViews, R.id.buttons_container, buttonsVisible)
        // The configuration entry is shown only below API level 31.
        RemoteViewHelper.setVisibleOrGone(
            remoteViews, R.id.configuration, Build.VERSION.SDK_INT < 31
        )

        // In dark mode the button icons keep their layout colors and refreshAlpha is not applied.
        if (!this.darkTheme) {
            RemoteViewHelper.setColorFilter(remoteViews, R.id.iv_configuration, textColor)
            RemoteViewHelper.setColorFilter(remoteViews, R.id.iv_refresh, textColor)
            RemoteViewHelper.setImageAlpha(remoteViews, R.id.iv_refresh, refreshAlpha)
        }

        // The root intent is set even when null, while time and date get a click intent only when
        // one was supplied.
        remoteViews.setOnClickPendingIntent(R.id.root, rootIntent)
        timeClickIntent?.let {
            remoteViews.setOnClickPendingIntent(R.id.time, it)
        }
        dateClickIntent?.let {
            remoteViews.setOnClickPendingIntent(R.id.date, it)
        }
        remoteViews.setOnClickPendingIntent(R.id.btn_configuration, configClickIntent)
        remoteViews.setOnClickPendingIntent(R.id.btn_refresh, refreshClickIntent)
        return remoteViews
    }

    fun getAmPmViewParams(): ClockLayoutMetrics? = amPmViewParams

    fun isShowAmPm(): Boolean = showAmPm

    fun getTimeViewParams(): ClockLayoutMetrics? = timeViewParams

    fun setAmPmText(str: String?) {
        amPmText = str
    }

    fun setAmPmViewParams(clockViewParams: ClockLayoutMetrics?) {
        amPmViewParams = clockViewParams
    }

    fun setShowAmPm(z: Boolean) {
        showAmPm = z
    }

    fun setDateText(text: String) {
        dateText = text
    }

    fun setDateFormat(str: String?) {
        dateFormat = str
    }

    fun setWeatherIconStyle(i: Int) {
        weatherIconStyle = i
    }

    fun setLocationText(text: String) {
        locationText = text
    }

    fun setConfigClickIntent(pendingIntent: PendingIntent?) {
        configClickIntent = pendingIntent
    }

    fun setDateClickIntent(pendingIntent: PendingIntent?) {
        dateClickIntent = pendingIntent
    }

    fun setRefreshClickIntent(pendingIntent: PendingIntent?) {
        refreshClickIntent = pendingIntent
    }

    fun setRootClickIntent(pendingIntent: PendingIntent?) {
        rootIntent = pendingIntent
    }

    fun setTimeClickIntent(pendingIntent: PendingIntent?) {
        this.timeClickIntent = pendingIntent
    }

    fun setRefreshAlpha(i: Int) {
        refreshAlpha = i
    }

    fun setButtonsVisible(visible: Boolean) {
        buttonsVisible = visible
    }

    fun setTemperatureText(text: String) {
        temperatureText = text
    }

    fun setTemperatureViewParams(clockViewParams: ClockLayoutMetrics?) {
        temperatureViewParams = clockViewParams
    }

    fun setTimeText(text: String) {
        timeText = text
    }

    fun setTimeViewParams(clockViewParams: ClockLayoutMetrics?) {
        timeViewParams = clockViewParams
    }
}
