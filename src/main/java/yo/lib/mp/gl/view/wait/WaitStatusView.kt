/*
 * Wait overlay showing the selected location's name, its temperature and weather icon, an info
 * line, and a bottom progress bar with a label. It owns a LocationSelector and a MomentModel.
 * onAttach activates the model and subscribes to moment and location changes, onDetach reverses
 * this, and doDispose stops and disposes both. Each update invalidates the view, and onValidate
 * stacks the parts top-down from near the centre, with the bar and label pinned to the bottom.
 */
package yo.lib.mp.gl.view.wait

import kotlin.math.floor
import kotlin.math.max
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import yo.core.location.LocationManager2
import yo.core.location.LocationSelector
import yo.core.location.moment.MomentModel
import yo.core.weather.WeatherText
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.weather.WeatherIcon

class WaitStatusView(screen: WaitScreen, locationManager: LocationManager2) : WaitOverlay(screen) {
    private var weatherIcon: WeatherIcon? = null
    private var placeholderText = ""
    private var location: LocationSelector
    private var momentInfo: MomentModel
    private var titleText: TextField
    private var weatherContainer: DisplayObjectContainer
    private var weatherIconText: TextField
    private var infoText: TextField
    private val momentListener: ObjectEventListener<Any?>
    private val locationHandler: (Any?) -> Unit

    init {
        location = LocationSelector(locationManager, "progressWaitPage")
        momentInfo = MomentModel(location, "WaitScreen")
        val controlStyle = screen.requireStage().ui.controlStyle
        titleText = TextFieldFactory.create(controlStyle.mediumFontStyle)
        titleText.maxWidth = 250 * DeviceInfo.density
        addChild(titleText)
        weatherContainer = DisplayObjectContainer()
        addChild(weatherContainer)
        weatherIconText = TextFieldFactory.create(controlStyle.hugeFontStyle)
        weatherIconText.text = "?"
        weatherContainer.addChild(weatherIconText)
        infoText = TextFieldFactory.create(controlStyle.mediumFontStyle)
        infoText.text = LocalizedStrings.translate("YoWindow Weather")
        infoText.alpha = 0.7f
        addChild(infoText)
        isInteractive = true
        setLabel(LocalizedStrings.translate("Loading") + "...")

        momentListener = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                updateWeather()
            }
        }
        locationHandler = { _: Any? -> updateLocationText() }
    }

    private fun updateWeather() {
        val id = location.getCurrentLocationId()
        // With no selected location, the temperature text is emptied and the icon hidden, so
        // onValidate lays out neither.
        if (id == null) {
            weatherIconText.text = ""
            weatherIcon?.isVisible = false
            invalidate()
            return
        }
        val info = momentInfo.weather

        // Weather shows only when the model has weather and a real temperature; a NaN temperature
        // hides both the text and the icon.
        val isVisible = !info.temperature.get().isNaN() && info.hasWeather
        weatherIconText.isVisible = isVisible
        if (isVisible) {
            var text = " " + WeatherText.describeTemperature(info, false, false)
            weatherIconText.text = text
        }
        var icon = weatherIcon
        // The icon is created once, on the first update that has a location, and reused
        // afterwards.
        if (icon == null) {
            val resources = YoStage.instance.textStyle.getTextures("weather_icons_large")
            icon = WeatherIcon(resources)
            weatherIcon = icon
            weatherContainer.addChild(icon)
        }

        icon.isVisible = isVisible
        if (isVisible) {
            icon.updateWeather(momentInfo.weather, momentInfo.hasPendingUpdates(), momentInfo.weatherMoment.isDaytime)
        }
        invalidate()
    }

    private fun updateLocationText() {
        val info = location.getCurrentInfo()
        // With no location info, the title falls back to the translated placeholderText.
        if (info == null) {
            titleText.text = LocalizedStrings.translate(placeholderText)
            return
        }
        val defaultText = info.name ?: ""
        // Shows the location name while a home location is found; without one the title is cleared.
        titleText.text = if (location.isHomeMissing()) "" else defaultText
    }

    override fun onAttach() {
        invalidate()
        momentInfo.setActive(true)
        momentInfo.changes.addListener(momentListener)
        // Refreshes the title and weather at once rather than waiting for the first change event.
        this.location.dispatcher.subscribe(locationHandler)
        updateLocationText()
        updateWeather()
    }

    override fun onDetach() {
        momentInfo.changes.removeListener(momentListener)
        this.location.dispatcher.unsubscribe(locationHandler)
        momentInfo.setActive(false)
    }

    /**
     * A task change only triggers a re-layout.
     */
    override fun onTaskChanged(old: Task2?, newTask: Task2?) {
        invalidate()
    }

    override fun doDispose() {
        momentInfo.stop()
        location.dispose()
        super.doDispose()
    }

    fun cancelLoading() {
        location.clearSelection()
    }

    fun loadLocation(id: String) {
        // Title and weather are refreshed inside the callback passed to the selector.
        location.selectLocationOnThread(id) {
            updateLocationText()
            updateWeather()
        }
    }

    override fun onValidate() {
        val stage = requireStage()
        val density = stage.ui.scale
        val space = (8 * density).toFloat()
        var title = titleText
        title.x = floor(getWidth() / 2 - title.getWidth() / 2)
        // The title sits above the centre by its own height, a gap and 64 density units, but never
        // higher than one gap from the top. For example, with density 2, height 800 and a title
        // height of 40, space is 16 and y = 400 - 40 - 16 - 128 = 216.
        var y = max(space, getHeight() / 2 - title.getHeight() - space - 64 * density)
        title.y = floor(y)
        y += title.getHeight()

        // weather is hidden in release mode unless the stage is interactive
        val weatherDisplayed = !DeviceInfo.isReleaseMode() || stage.isInteractive
        weatherContainer.isVisible = weatherDisplayed
        if (weatherContainer.isVisible) {
            var weatherIconText = weatherIconText
            // Empty temperature text takes no space in the stack.
            if (weatherIconText.text != "") {
                weatherIconText.x = floor(getWidth() / 2 - weatherIconText.getWidth() / 2)
                y += space
                weatherIconText.y = floor(y)
                y += weatherIconText.getHeight()
            }
            var weatherView = weatherIcon
            if (weatherView != null && weatherView.isVisible) {
                y += space
                // Centred using the width scaled by 1.4, because the scale itself is applied only
                // on the following lines.
                weatherView.x = floor(getWidth() / 2 - DisplayUtils.getWidth(weatherView) * 1.4f / 2)
                weatherView.y = floor(y)
                weatherView.scaleX = 1.4f
                weatherView.scaleY = 1.4f
                weatherView.alpha = 0.8f
                y += DisplayUtils.getHeight(weatherView) * 1.4f
            }
        }

        y += space
        var info = infoText
        info.x = floor(getWidth() / 2 - info.getWidth() / 2)
        info.y = y

        var bar = progressBar
        var x_ = getWidth() / 4
        // The bar sits 15 density units above the bottom, and the label sits one label height plus
        // a gap above the bar.
        y = getHeight() - 15 * density

        bar.x = x_
        bar.y = y
        bar.setSize(getWidth() / 2, space)

        var label = labelView
        y -= label.getHeight() + space
        label.x = floor(getWidth() / 2 - label.getWidth() / 2)
        label.y = floor(y)
    }
}
