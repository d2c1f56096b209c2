/*
 * Builds the location and moment models for one widget from its WidgetInfo, and releases them
 * together. The constructor selects the widget's location and turns on its weather. When
 * DeviceProfile.isNotXiaomi() returns false, it turns off current-weather sync and the forecast
 * cache. release stops the moment model and disposes the selector.
 */
package yo.widget

import rs.lib.DeviceProfile
import yo.core.location.LocationSelector
import yo.core.location.moment.MomentModel
import yo.core.weather.WeatherIconPicker
import yo.host.HostApp

class WidgetModel(val info: WidgetInfo) {
    val location: LocationSelector
    val momentModel: MomentModel
    private var weatherModel: WeatherIconPicker

    init {
        // A WidgetInfo without a location id makes construction throw IllegalStateException.
        val locationId = info.locationId ?: error("locationId is null")
        val selector: LocationSelector = LocationSelector(HostApp.model.locationManager, "widget")
        selector.selectLocationAsync(locationId)
        val weatherLocation = selector.weatherLocation
        weatherLocation.enabled = true
        weatherLocation.current.longRefresh = true
        location = selector
        val accurateWeather = DeviceProfile.isNotXiaomi()
        selector.weatherLocation.current.sync.setEnabled(accurateWeather)
        selector.weatherLocation.forecast.getCache().setEnabled(accurateWeather)
        val momentModel = MomentModel(location, "widget model, id=" + info.widgetId)
        this.momentModel = momentModel
        this.weatherModel = WeatherIconPicker()
    }

    fun release() {
        momentModel.stop()
        location.dispose()
    }

    fun isHomeSelected(): Boolean {
        val newId = location.getSourceId()
        if (newId == null) return false
        val homeId = HostApp.getWidgetSelectionController().locationId
        val actualHomeId = HostApp.model.locationManager.homeId
        // True only when the widget's location is the selection controller's location and is not
        // the location manager's home.
        return newId == homeId && newId != actualHomeId
    }

}
