/*
 * Drives the weather settings screen. Each row (current, forecast, location, fix, water, UV, rain)
 * is an Observable that its update method replaces with a freshly built state object.
 * onViewCreated loads the selected location and builds every row, and the location getter throws
 * before that. Turning on a parameter switch leads through confirmParameterUse or
 * checkProviderChoice, which pass an ActionItemViewModel to the onParameterConfirm or
 * onProviderConfirm callback. The view answers with the matching confirmed or cancel method. Row
 * clicks leave as PageState through actionsEvent, and results return through onActivityResult.
 */
package yo.weather.ui.mp.viewmodel

import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.lib.mp.ui.UiViewModel
import yo.core.weather.WeatherManager
import yo.core.location.LocationInfo
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.PageState
import yo.viewmodel.ConfigurableViewModel
import yo.viewmodel.Flag

class WeatherSettingsViewModel : UiViewModel() {

    @JvmField
    val currentItem = Observable(PropertyViewState(false))
    @JvmField
    val forecastItem = Observable(PropertyViewState(false))
    @JvmField
    val fixItem = Observable(Flag(false))
    @JvmField
    val waterItem = Observable(ConfigurableViewModel(false))
    @JvmField
    val uvItem = Observable(ConfigurableViewModel(false))
    @JvmField
    val rainItem = Observable(ConfigurableViewModel(false))
    @JvmField
    val locationItem = Observable(PropertyViewState(false))
    @JvmField
    val actionsEvent = FunctionSignal<PageState>()
    @JvmField
    var onProviderConfirm: ((ActionItemViewModel) -> Unit)? = null
    @JvmField
    var onParameterConfirm: ((ActionItemViewModel) -> Unit)? = null
    private val settingsUtil = WeatherSettingsUtil()

    /**
     * Throws IllegalStateException until a location has been loaded, so the update methods that
     * read it need onViewCreated first.
     */
    val location: LocationInfo
        get() {
            return checkNotNull(settingsUtil.currentLocation)
        }


    /**
     * Every observable is disposed, signal listeners are removed and both callbacks are cleared so
     * the view is no longer referenced.
     */
    override fun onDispose() {
        waterItem.dispose()
        uvItem.dispose()
        rainItem.dispose()
        currentItem.dispose()
        forecastItem.dispose()
        fixItem.dispose()
        actionsEvent.removeAll()
        onParameterConfirm = null
        onProviderConfirm = null
        locationItem.dispose()
    }

    private fun updateCurrentItem() {
        // The second argument uses the numbers 0 here, 1 for forecast and 5 for location, which
        // are the values onPropertyClick maps to button ids.
        val item = PropertyViewState(
            true,
            0,
            LocalizedStrings.translate("Current weather")
        )
        // A station on the location wins over the provider. Otherwise the global override is
        // named, and an unknown name shows as "".
        val providerId = WeatherManager.getOverrideProviderId("current")
        val station = location.stationInfo
        if (station != null) {
            item.summary = StationsInfoSummaryUtil.buildStationSummary(station)
        } else {
            item.summary = if (providerId != null) {
                WeatherManager.getProviderName(providerId) ?: ""
            } else {
                LocalizedStrings.translate("Default")
            }
        }
        currentItem.value = item
    }

    private fun updateForecastItem() {
        val providerId = WeatherManager.getOverrideProviderId("forecast")
        // Unlike the current row, an unknown provider name falls back to "Default" here.
        val s =
            if (providerId != null) WeatherManager.getProviderName(providerId) ?: LocalizedStrings.translate("Default") else LocalizedStrings.translate("Default")
        val item = PropertyViewState(
            true,
            1,
            LocalizedStrings.translate("Weather forecast")
        )
        item.summary = s
        forecastItem.value = item
    }

    private fun updateLocationItem() {
        val item = PropertyViewState(
            true,
            5,
            settingsUtil.currentLocation?.name
        )
        val s2 = StringBuilder()
        val currentId = location.serverInfo.providerFor("current")
        val forecastId = location.serverInfo.providerFor("forecast")
        // "Default" appears only when the location has no override and no station. Otherwise the
        // text reads "current / forecast", for example "<station summary> / Default" when only a
        // station is set.
        if (currentId == null && forecastId == null && location.stationInfo == null) {
            s2.append(LocalizedStrings.translate("Default"))
        } else {
            // display provider info
            s2.append(buildCurrentSummary())
            s2.append(" / ")
            s2.append(providerLabel(forecastId))
        }
        item.summary = s2.toString()
        locationItem.value = item
    }

    private fun updateFixItem() {
        val locationManager = YoModel.locationManager
        val item = Flag(true)
        item.text = LocalizedStrings.translate("Fix Weather")
        // The fix row is shown only when the selected location id is "#home".
        item.visible = "#home" == locationManager.selectedId
        fixItem.value = item
    }

    private fun updateIndicatorItems() {
        val paramsSupported = areParamsSupported()
        // Each switch's flag is true when its parameter is supported, and the row is visible only
        // when it is not. Water and UV share one test; rain has its own.
        val val1 = ConfigurableViewModel(true)
        val1.priority = 2
        val1.text = LocalizedStrings.translate("Water temperature")
        val1.flag = paramsSupported
        val1.visible = !val1.flag
        waterItem.value = val1

        val val2 = ConfigurableViewModel(true)
        val2.priority = 3
        val2.text = LocalizedStrings.translate("UV index")
        val2.flag = paramsSupported
        val2.visible = !val2.flag
        uvItem.value = val2

        val val3 = ConfigurableViewModel(true)
        val3.priority = 4
        val3.text = LocalizedStrings.translate("Rain chance")
        val3.flag = isRainSupported()
        val3.visible = !val3.flag
        rainItem.value = val3
    }

    /**
     * With clear, the location's own providers are reset first. Then the global providers are set
     * to the Foreca ids and the rows are rebuilt. The fix row is not rebuilt here.
     */
    private fun refresh(clear: Boolean) {
        if (clear) {
            settingsUtil.resetProvider("current")
            settingsUtil.resetProvider("forecast")
        }
        WeatherManager.setProviderId("current", "foreca-nowcasting")
        WeatherManager.setProviderId("forecast", "foreca")
        updateIndicatorItems()
        updateCurrentItem()
        updateForecastItem()
        updateLocationItem()
    }

    private fun buildCurrentSummary(): String {
        val sb = StringBuilder()
        val currentId = location.serverInfo.providerFor("current")
        val station = location.stationInfo
        if (station != null) {
            sb.append(StationsInfoSummaryUtil.buildStationSummary(station))
        } else {
            val id = currentId
            sb.append(providerLabel(id))
        }
        return sb.toString()
    }

    private fun isForecaLike(providerId: String?): Boolean {
        return "foreca" == providerId || "foreca-nowcasting" == providerId
    }

    private fun providerLabel(providerId: String?): String {
        return if (providerId == null) LocalizedStrings.translate("Default") else WeatherManager.getProviderName(
            providerId
        ) ?: ""
    }

    // true when the resolved or the location's own forecast provider is Foreca
    private fun isRainSupported(): Boolean {
        val hasForecast = isForecaLike(WeatherManager.getResolvedProviderId("forecast"))
        val directForecast = settingsUtil.getProviderId("forecast")
        // && binds tighter than ||, so this is hasForecast, or a non-null location override that
        // is a Foreca id.
        return directForecast != null && isForecaLike(directForecast) || hasForecast
    }

    private fun areParamsSupported(): Boolean {
        // Both global overrides must be Foreca ids; a null override fails the test.
        val globalProvidersFora =
            isForecaProvider(WeatherManager.getOverrideProviderId("forecast"))
                    && isForecaProvider(WeatherManager.getOverrideProviderId("current"))

        val directCurrentProvider = settingsUtil.getProviderId("current")
        val directForecastProvider = settingsUtil.getProviderId("forecast")
        // Each location override may be null or a Foreca id, and any other id fails. Example:
        // current "foreca-nowcasting" with forecast null gives true.
        val directProvidersFora = !(directCurrentProvider != null && !isForecaProvider(
            directCurrentProvider
        ) ||
                directForecastProvider != null && !isForecaProvider(directForecastProvider))
        return globalProvidersFora && directProvidersFora
    }

    fun refreshIndicators() {
        updateIndicatorItems()
    }

    fun onPropertyClick(index: Int) {
        log("WeatherSettingsViewModel", "onPropertyClick: $index")
        // Only rows 0, 1 and 5 map to button ids; any other index sends -1.
        val buttonId = when (index) {
            0 -> 1
            5 -> 3
            1 -> 2
            else -> -1
        }
        actionsEvent.fire(PageState(buttonId))
    }

    fun onViewCreated() {
        log("WeatherSettingsViewModel", "onViewCreated")
        settingsUtil.reloadCurrentLocation()
        updateCurrentItem()
        updateForecastItem()
        updateFixItem()
        updateIndicatorItems()
        updateLocationItem()
    }

    fun onViewDestroyed() {
        log("WeatherSettingsViewModel", "onViewDestroyed")
    }

    fun onResume() {
        updateIndicatorItems()
    }

    fun checkProviderChoice() {
        val directCurrentProvider = settingsUtil.getProviderId("current")
        val directForecastProvider = settingsUtil.getProviderId("forecast")
        // This is the same test as the location part of areParamsSupported. When it passes, the
        // global providers are switched without asking; otherwise the user is asked first.
        if (!(directForecastProvider != null && !isForecaProvider(directForecastProvider))
            && !(directCurrentProvider != null && !isForecaProvider(directCurrentProvider))
        ) {
            refresh(false)
            return
        }
        val actionItem = ActionItemViewModel()
        actionItem.title = LocalizedStrings.format(
            "Do you want to use \"{0}\" for \"{1}\"?",
            WeatherManager.getProviderName("foreca") ?: "",
            settingsUtil.currentLocation?.name ?: ""
        )
        onProviderConfirm?.invoke(actionItem)
    }

    fun onActivityResult(resultCode: Int): Boolean {
        log("WeatherSettingsViewModel", "handleActivityResult: $resultCode")
        // Codes 1 and 2 save the edited location, code 3 only rebuilds the rows, and any other
        // code returns false with nothing updated.
        when (resultCode) {
            1, 2 -> {
                settingsUtil.applyAndRefresh()
            }
            3 -> {
            }
            else -> {
                return false
            }
        }
        updateCurrentItem()
        updateForecastItem()
        updateIndicatorItems()
        updateLocationItem()
        return true
    }

    fun isForecaProvider(providerId: String?): Boolean {
        return "foreca" == providerId || "foreca-nowcasting" == providerId
    }

    fun confirmParameterUse(isWaterTemperature: Boolean, state: Flag) {
        // Only water temperature shows this notice; any other parameter does nothing here.
        if (!isWaterTemperature) return
        val s1 = LocalizedStrings.format(
            "Parameter \"{0}\" is provided by \"{1}\" weather service only.",
            state.text.toString(),
            WeatherManager.getProviderName("foreca") ?: ""
        )
        val s2 = LocalizedStrings.format(
            "Receive weather from \"{0}\"?",
            WeatherManager.getProviderName("foreca") ?: ""
        )
        val actionItem = ActionItemViewModel()
        actionItem.title = "$s1\n\n$s2"
        onParameterConfirm?.invoke(actionItem)
    }

    fun resetProviders() {
        refresh(true)
    }

    /**
     * A parameter switch turned on asks to take the weather from the service that provides it
     * (water temperature with a notice first); turned off, the rows show the providers' state again.
     */
    fun onSwitchChanged(isChecked: Boolean, item: ConfigurableViewModel) {
        if (!isChecked) {
            refreshIndicators()
            return
        }
        // The water switch is recognised by its priority matching waterItem's, which
        // updateIndicatorItems sets to 2.
        if (item.priority == waterItem.value.priority) confirmParameterUse(true, item) else checkProviderChoice()
    }

    fun onParameterConfirmed() {
        checkProviderChoice()
    }

    fun onParameterConfirmCancel() {
        refreshIndicators()
    }

    /**
     * The location's own providers give way to the service the parameters need, and the location
     * is saved so.
     */
    fun onProviderConfirmed() {
        // The reset runs before applyAndRefresh so that the cleared location providers are what
        // gets saved.
        resetProviders()
        settingsUtil.applyAndRefresh()
    }

    fun onProviderConfirmCancel() {
        refreshIndicators()
    }

    companion object {

    }
}
