/*
 * Renders a small clock widget that can stack a forecast table under the clock: a
 * ClockSmallViewController draws the clock, a ForecastViewController draws the table, and
 * ClockExtendedWidgetView combines them. setSize decides whether the forecast fits and splits the
 * height, and buildViews reads that decision to choose the layout, backgrounds and colors, so
 * setSize and widgetInfo must come first. onAttach creates the clock's controllers. refresh then
 * forwards the clock controller's dispatcher to changeEvent and starts the clock. Intents reach
 * the forecast only while it is shown.
 */
package yo.widget.clock

import android.content.Intent
import android.widget.RemoteViews
import rs.core.logMessage
import rs.core.event.UnitSignal
import rs.lib.RsSystemContext
import yo.app.R
import yo.core.location.moment.MomentModel
import yo.os.resources.DimenIds
import yo.widget.WidgetController
import yo.widget.WidgetSettings
import yo.widget.clock.view.ClockExtendedWidgetView
import yo.widget.forecast.ForecastIntentFactory
import yo.widget.forecast.ForecastPendingIntents
import yo.widget.forecast.view.ForecastCellStyle
import yo.widget.forecast.view.ForecastViewController
import yo.widget.forecast.view.utils.WidgetColors

/**
 * Builds the views of the small clock widget, with a forecast table below the clock when the height allows it
 */
class ClockSmallExtendedViewController internal constructor(momentModel: MomentModel) : ClockWidgetHandler() {
    /**
     * Subscribe to it update widget view when clock moment is changed
     */
    @JvmField
    var changeEvent: UnitSignal = UnitSignal()

    private val context = RsSystemContext.requireInstance().appContext

    /**
     * Controller that renders the clock part
     */
    val clockController: ClockSmallViewController = ClockSmallViewController(momentModel)

    /**
     * Controller that renders the forecast table
     */
    private val forecastView: ForecastViewController

    /**
     * Gets or sets style of the widget
     */
    var widgetInfo: ForecastCellStyle? = null
        set(value) {
            // Assigning null throws IllegalStateException. Otherwise the same style is pushed to
            // both the clock and the forecast controllers.
            field = value
                ?: error("Required value was null.")
            clockController.viewConfiguration = value
            forecastView.setModel(value)
        }
    var forecastSettings: ForecastPendingIntents? = null

    var contentHeight: Int = 0

    var isCompact: Boolean = false

    var useDeviceTheme: Boolean = false
        set(value) {
            // The device theme makes the clock transparent and turns on the forecast footer.
            field = value
            clockController.setTransparent(value)
            this.forecastView.setShowFooter(value)
        }

    var forecastProvider: ForecastIntentFactory? = null

    private
    /**
     * If view has enough space to show forecast table
     */
    var hasForecast: Boolean = false

    init {
        // The forecast is set to hide its inspector and info row and to align to the bottom.
        forecastView = ForecastViewController(momentModel)
        forecastView.showInspector = false
        forecastView.showInfoRow = false
        forecastView.bottomAligned = true
    }

    override fun onUpdate() {
        // Removes changeEvent listeners and disposes the clock controller.
        changeEvent.clear()
        clockController.dispose()
    }

    override fun onIntent(intent: Intent): Boolean {
        // Returns false while the forecast is hidden, so the intent counts as unhandled.
        if (!this.hasForecast) return false
        forecastView.onReceive(intent)
        return true
    }

    fun buildViews(): RemoteViews {
        // isCompact turns on both the clock actions and forecast interaction.
        clockController.setShowActions(this.isCompact)
        forecastView.setInteractionEnabled(this.isCompact)
        val widgetView = ClockExtendedWidgetView()
        val p = widgetInfo ?: error("Required value was null.")
        widgetView.setHideBackground(p.theme == WidgetSettings.ThemeMode.THEME_DEVICE)
        val hasBackground = p.showTrailing
        widgetView.imageRes =
            if (hasBackground) R.drawable.small_widget_background else R.drawable.small_widget_square_background
        widgetView.backgroundColor = p.backgroundColor
        widgetView.alpha = p.textSize
        // 0 means no override. The top-rounded background is used only when there is a trailing
        // background and the forecast is shown.
        clockController.setBackgroundOverride(if (!hasBackground || !this.hasForecast) 0 else R.drawable.small_widget_top_rounded_background)

        // When the forecast is shown with its time row visible, the clock takes a foreground
        // override from WidgetColors, and the widget background later copies its color and alpha.
        val isLightTheme = this.hasForecast && this.forecastView.isTimeRowVisible
        clockController.setForegroundOverride(null)
        if (isLightTheme) {
            clockController.setForegroundOverride(WidgetColors.resolveColor(p, true))
        }
        widgetView.setClockContent(clockController.buildRemoteViews())
        var layout = R.layout.clock_small_extended_widget_layout
        if (this.hasForecast) {
            forecastView.setSelectedDay(this.contentHeight)
            forecastView.setDataProvider(this.forecastProvider)
            forecastView.setListener(this.forecastSettings)
            widgetView.setForecastContent(forecastView.buildViewTree())

            // The layout choice follows the same condition as isLightTheme.
            layout =
                if (isLightTheme) R.layout.clock_small_extended_widget_forecast_layout else R.layout.clock_small_extended_widget_small_forecast_layout
            if (isLightTheme) {
                widgetView.backgroundColor = checkNotNull(clockController.getForegroundOverride()).color
                widgetView.alpha = checkNotNull(clockController.getForegroundOverride()).alpha
            }
        }
        widgetView.setLayoutId(layout)
        return widgetView.buildRemoteViews()
    }

    fun onAttach(widgetController: WidgetController) {
        clockController.createControllers()
    }

    /**
     * Sets the view size. The forecast table is shown below the clock only when [height] leaves room for both.
     */
    fun setSize(width: Int, height: Int, forceLayout: Boolean) {
        // For example, with header 100, forecast header 60 and margin 8, the threshold is 168. A
        // height of 200 gives the clock 100 and the forecast 92. A height of 150 shows no forecast
        // and gives the clock the full 150. When the height is at most the header height, the
        // clock likewise gets the whole height.
        val headerHeight = context.resources.getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height)
        this.hasForecast = false
        if (height > headerHeight) {
            clockController.setSize(width, height, forceLayout)
            var forecastHeight = height

            val minForecastHeight = forecastView.headerHeight
            val marginY = context.resources.getDimensionPixelSize(DimenIds.dimen5)
            val h = minForecastHeight + marginY + headerHeight
            if (height >= h) {
                clockController.setSize(width, headerHeight, forceLayout)
                // subtract top part taken for clock
                forecastHeight -= headerHeight
                // subtract margin
                forecastHeight -= marginY
                forecastView.setSize(width, forecastHeight)
                this.hasForecast = true
            }
        }
        logMessage("ClockSmallExtendedViewController", "setSize: w=$width, h=$height, forecast=${this.hasForecast}")
        // Without a forecast, the final setSize call gives the clock the full height.
        if (this.hasForecast) return
        clockController.setSize(width, height, forceLayout)
    }

    fun refresh() {
        // Every dispatcher notification from the clock controller is re-fired as changeEvent.
        clockController.dispatcher.subscribe {
            changeEvent.fire()
        }
        clockController.start()
    }

    companion object
}
