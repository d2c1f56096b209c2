package yo.lib.mp.window

import rs.core.CoreConfig
import rs.core.event.Observable
import yo.core.location.LocationSelector
import yo.core.location.moment.MomentModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.moment.MomentController

/**
 * Built in dependency order: the moment model reads this selector, and the controller drives the
 * model's clock.
 */
class MomentWindow(clientItem: String) {
    val location = LocationSelector(YoModel.locationManager, clientItem)
    val momentModel = MomentModel(this.location, "main moment model")
    val momentController = MomentController(this.momentModel.clock)

    /**
     * The licence's limited forecast day count (LicenseManager.getLimitedDaysCount), set on the GL
     * thread by the window; the forecast panel highlights the days from it on.
     */
    val limitedDays = Observable(-1)
    init {
        momentModel.moment.setSeasonOverride(YoModel.debugSeasonId)
        momentModel.dayInfo.setExternalWeather(YoModel.debugWeather)
        setEnabled(true)
        momentModel.weatherMoment.setEnabled(true)
    }

    /**
     * Teardown reverses construction: the controller on the model's clock goes first, the location
     * the model reads goes last.
     */
    fun dispose() {
        momentController.dispose()
        momentModel.stop()
        location.dispose()
    }

    fun setEnabled(value: Boolean) {
        // The config flag overrides the requested value, so weather stays off whatever callers
        // pass.
        val enabled = if (CoreConfig.weatherDisabled) false else value
        location.weatherLocation.enabled = enabled
        // The window's forecast and current weather keep themselves loaded (cache, then download) while its weather is on.
        location.weatherLocation.forecast.setActive(enabled)
        location.weatherLocation.current.sync.setRunningAsync(enabled)
    }
}
