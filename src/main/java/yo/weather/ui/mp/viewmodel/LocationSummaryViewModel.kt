/*
 * Builds the summary screen for the current location: a current-weather row and a forecast row
 * published through itemsChanged, plus the title through titleChanged. The location is reloaded
 * into WeatherSettingsUtil at construction and read through requireLocation, which throws when
 * there is none. Tapping a row opens a page carrying the location id. onPause and onDispose both
 * drop every observer of the two observables.
 */
package yo.weather.ui.mp.viewmodel

import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.util.ParamsBundle
import rs.lib.mp.ui.UiViewModel
import yo.core.location.LocationInfo
import yo.core.location.LocationInfo2
import yo.core.weather.WeatherManager
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.viewmodel.PageState

class LocationSummaryViewModel : UiViewModel() {
    val itemsChanged = Observable<List<PropertyViewState>>(emptyList())
    val titleChanged = Observable("YoWindow")

    private val settings = WeatherSettingsUtil()
    init {
        settings.reloadCurrentLocation()
    }

    private fun updateItems() {
        val items = mutableListOf<PropertyViewState>()

        val i = PropertyViewState(true, 0, LocalizedStrings.translate("Current weather"))
        var summary = ""
        val info = requireLocation().stationInfo
        // Without station info the summary names the current-weather provider, taken from the
        // location's server info or else the globally resolved one; with station info it describes
        // the station.
        if (info == null) {
            val providerId = requireLocation().serverInfo.providerFor("current").let {
                if(it != null) it else WeatherManager.getResolvedProviderId("current")
            }
            summary = WeatherManager.getProviderNameFor("current", providerId) ?: ""
        }
        else {
            summary = StationsInfoSummaryUtil.buildStationSummary(info)
        }

        i.summary = summary
        items.add(i)

        val forecast = PropertyViewState(true, 1, LocalizedStrings.translate("Weather forecast"))
        forecast.summary = settings.forecastProvider
        items.add(forecast)

        itemsChanged.value = items
    }

    private fun clearEvents() {
        itemsChanged.removeAll()
        titleChanged.removeAll()
    }

    private fun requireLocation(): LocationInfo = checkNotNull(settings.currentLocation)

    override fun onDispose() {
        clearEvents()
    }

    fun getLocation(): LocationInfo2? {
        val info = requireLocation().stationInfo
        return info
    }

    fun refresh() {
        updateItems()
    }

    fun onItemClick(index: Int) {
        // Row indexes match the order updateItems adds rows; any other index throws
        // IllegalArgumentException.
        val activityId = when (index) {
            0 -> 1
            1 -> 2
            else -> throw IllegalArgumentException("Unknown item " + index)
        }
        val b = ParamsBundle()
        // ForecastSettingsViewModel.loadArguments checks this same key to enter per-location mode.
        b.putString("extra_location_id", requireLocation().id)
        val pageState = PageState(activityId, b)
        onActivityOpen.invoke(pageState)
    }

    /**
     * Left unassigned, onItemClick fails with UninitializedPropertyAccessException.
     */
    lateinit var onActivityOpen: (PageState) -> Unit

    fun onLocationRenamed() {
        titleChanged.value = requireLocation().name ?: ""
        updateItems()
    }

    fun onPause() {
        clearEvents()
    }
}
