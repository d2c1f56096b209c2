/*
 * Round button that signals weather alerts for the moment window's location, styled by the alert
 * set's highest severity. Joining the stage hooks the current-weather provider directly and,
 * through the main thread, the weather manager's alert event, provider-setting changes and options
 * changes. refreshAlert reads the severity and, on the widget's thread, stores it and reruns
 * updateVisibility only when it changed. updateVisibility decides whether the button shows, then
 * sets the icon, the two circle backgrounds and the skin colour. A click opens a single alert
 * directly, otherwise the alert list.
 */
package yo.lib.mp.gl.view.screen

import rs.core.App
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.lib.mp.gl.ui.StyledSkin
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.TextureBitmap
import yo.core.AppBuild
import yo.core.location.LocationSelector
import yo.core.location.weather.CurrentWeatherProvider
import yo.core.location.weather.LocationWeatherManager
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherSeverity
import yo.core.weather.alert.WeatherAlertSet
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.model.YoModel

class WarningButton(private val view: GlScreenView) : ButtonWidget() {
    private var hideWhenUnknown = false
    private var compactBackground = false
    private var enabled = true
    /**
     * Small circle at the top-right corner, shown only above minor severity and recoloured for
     * severe alerts.
     */
    private val backgroundNormal = CircleShape().apply {
        color = 0xffffff
        alpha = 0.5f
    }
    /**
     * Larger, brighter circle behind the normal one (radius 5 against 4 scaled units), shown only
     * for severe but not extreme alerts.
     */
    private val backgroundHighlight = CircleShape().apply {
        color = 0xffffff
        alpha = 0.8f

    }

    /**
     * Replaceable; onClick always sends the landscape analytics event before calling it.
     */
    var onClickAction = { onButtonClick() }

    /**
     * "unknown" also stands for "no alert set", because refreshAlert falls back to it when the
     * alert set is null.
     */
    private var alertLevel = "unknown"

    /**
     * Posts a severity refresh but updates visibility at once with the previous alertLevel; the
     * posted refresh reruns it if the level changed.
     */
    private val weatherListener = { _: Any? ->
        App.getMainThreadController().postTask(::refreshAlert)
        updateVisibility()
    }

    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.postTask {
                if (isDisposed) return@postTask
            }
        }
    }

    private val alertListener = { _: Any? ->
        refreshAlert()
    }

    private val refreshAlertAction = {
        refreshAlert()
    }

    private var buttonName: String? = "round-button"

    init {
        val app = view.stage
        val sdp = app.ui.scale
        name = "warningButton"
        isInteractive = true
        handlesMotion = true
        setIgnoreSkinSize(true)
        icon = YoStage.instance.textStyle.createBitmap("info_outline")
        setVisibilityBinding(view.screen.hudReadConflict)
        backgroundHighlight.radius = 5 * sdp
        addChild(backgroundHighlight)
        backgroundNormal.radius = 4 * sdp
        addChild(backgroundNormal)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val u = getLocationInfo().weatherLocation
        // The weather location is read now and passed into the posted task.
        App.getMainThreadController().postTask { registerListeners(u) }
        weatherProvider.changeEvent.add(weatherListener)
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        val u = getLocationInfo().weatherLocation
        App.getMainThreadController().postTask { unregisterListeners(u) }
        weatherProvider.changeEvent.remove(weatherListener)
    }

    private fun onButtonClick() {
        // The id is read before posting, so the details belong to the location shown at click
        // time.
        val id = getLocationInfo().requireCurrentLocationId()
        App.getMainThreadController().postTask {
            showAlertDetails(id)
        }
    }

    private fun showAlertDetails(id: String) {
        val alert = requireNotNull(currentAlert)
        Analytics.sendEvent("alert_button_action", null)
        // Exactly one alert opens that alert directly; zero or several alerts open the list.
        if (alert.alerts.size == 1) {
            val firstAlert = alert.alerts[0]
            view.commands.showAlert(id, firstAlert.id)
        } else {
            view.commands.showAlerts(id)
        }
    }

    override fun onClick() {
        Analytics.sendEvent("landscape_button_action", null)
        onClickAction()
    }

    fun getLocationInfo(): LocationSelector = view.momentWindow.location

    override fun doLayout() {
        super.doLayout()
        var background = backgroundNormal
        // Only visible circles are placed: the normal one at the top-right inset by its radius
        // (width 48 and radius 8 give x 40, y 8), and the highlight on the same centre.
        if (background.isVisible) {
            background.x = getWidth() - background.radius
            background.y = background.radius
            background = backgroundHighlight
            if (background.isVisible) {
                background.x = this.backgroundNormal.x
                background.y = this.backgroundNormal.y
            }
        }
    }

    private fun updateVisibility(): Unit {
        val i = getLocationInfo().requireCurrentInfo()
        val current = currentAlert?.provider?.id

        // Gidromet alerts are hidden unless the region or the language is Russian, and always when
        // the language is "uk".
        val isGidroMetHidden = current == "gidromet"
                && (!i.isRussianRegion() && !LocalizedStrings.isRussian() || LocalizedStrings.getCurrentLanguage() == "uk")
        val alertReport = currentAlert
        isVisible = AppBuild.isWeatherAlertsSupported() && alertReport != null && !isGidroMetHidden

        if (hideWhenUnknown) {
            isVisible = isVisible && alertLevel != "unknown"
        }

        // Conditions stack in order: alerts supported, alert present, gidromet rule, known level
        // when hideWhenUnknown is set, then setEnabled.
        isVisible = isVisible && enabled

        // Hidden buttons keep their last icon and background; styling runs only when at least one
        // alert exists.
        if (!isVisible || alertReport == null || alertReport.alerts.isEmpty()) {
            return
        }

        val icon = alertReport.icon

        var iconTexture = icon?.let {
            val key: String = icon.iconId
            YoStage.instance.textStyle.findTexture(key)?.let { TextureBitmap(it) }
        }

        // A missing texture is reported, and the default info icon is used instead.
        if (iconTexture == null) {
            CrashReporter.setString("iconId", icon?.iconId)
            CrashReporter.setInt("alertReport.size", alertReport.alerts.size)
            CrashReporter.recordException(IllegalStateException("icon missing"))
            iconTexture = YoStage.instance.textStyle.createBitmap("info_outline")
        }
        this.icon = iconTexture
        val skinWidget = this.defaultSkin as StyledSkin

        // Without an alert icon, the backgrounds and skin keep their previous setup.
        if (icon == null) return


        var background = backgroundNormal
        background.isVisible = isAlertMinor
        background.alpha = 0.5f
        background.color = 0xffffff

        background = backgroundHighlight
        background.isVisible = false

        skinWidget.setColorKey("backgroundColor")
        // Compact mode sets the skin background's alpha to 0.
        if (compactBackground) {
            skinWidget.setAlphaKey(null)
            skinWidget.setAlphaValue(0f)
        } else {
            skinWidget.setAlphaKey("backgroundAlpha")
        }

        // Extreme alerts drop the circle and colour the skin itself; other severe levels recolour
        // the circle and show the highlight.
        if (alertLevel != "unknown" && WeatherSeverity.isSevere(alertLevel)) {
            if (alertLevel == "extreme") {
                this.backgroundNormal.isVisible = false
                skinWidget.setColorKey(null)
                skinWidget.setAlphaKey("backgroundAlpha")
                skinWidget.setColorValue(0xAF1900)
                skinWidget.setAlphaValue(Float.NaN)
            } else {
                this.backgroundNormal.color = 0xAF1900
                this.backgroundHighlight.isVisible = true
            }
        }
    }
    val currentAlert: WeatherAlertSet?
        get() {
            return getLocationInfo().weatherLocation.getAlert()
        }
    val isAlertMinor: Boolean
        get() {
            return WeatherSeverity.compareSeverityNames(this.alertLevel, "minor") > 0
        }
    private val weatherProvider: CurrentWeatherProvider
        get() {
            return getLocationInfo().weatherLocation.current
        }

    private fun registerListeners(u: LocationWeatherManager) {
        if (isDisposed) return
        YoModel.options.onChange.addListener(this.optionsListener)
        WeatherManager.providerSettings.changeEvent.add(this.refreshAlertAction)
        u.getAlertEvent().add(this.alertListener)
        refreshAlert()
    }

    private fun unregisterListeners(u: LocationWeatherManager) {
        YoModel.options.onChange.removeListener(optionsListener)
        WeatherManager.providerSettings.changeEvent.remove(refreshAlertAction)
        u.getAlertEvent().remove(alertListener)
    }

    override var styleClass: String?
        get() {
            return buttonName
        }
        set(s) {
            buttonName = s
        }

    private fun refreshAlert() {
        val u: LocationWeatherManager = getLocationInfo().weatherLocation
        val alert = u.getAlert()
        // Only the severity string crosses to the widget thread.
        var s: String = alert?.highestSeverity ?: "unknown"

        threadController.postTask {
            if (isDisposed) {
                return@postTask
            }
            // An unchanged severity is a no-op, so repeated alert events do not restyle the
            // button.
            if (alertLevel == s) return@postTask
            alertLevel = s
            updateVisibility()
        }
    }

    /**
     * Takes effect on the next updateVisibility call; hideWhenUnknown below works the same way.
     */
    fun setCompactBackground(value: Boolean) {
        compactBackground = value
    }

    // Not the control's isEnabled (input): whether the button may show at all.
    @JvmName("setAlertEnabled")
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        updateVisibility()
    }

    fun setHideWhenUnknown(value: Boolean) {
        hideWhenUnknown = value
    }
}
