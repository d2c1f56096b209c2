/*
 * Backs the settings screen that picks where current weather comes from: either a weather provider
 * or a nearby station. applyLaunchArgs must run first, since it sets whether changes apply
 * globally or to one location and creates the lateinit provider and station list controllers. The
 * UI registers callbacks through the setters and forwards taps to selectProvider, onStationClick
 * and onStationResult, which keep at most one provider or station marked. On back, applyChanges2
 * saves the choice, offers the free forecast provider, or asks about the location's own provider,
 * and onFinish closes the screen once any dialog is answered.
 */
package yo.weather.ui.mp.viewmodel

import rs.core.CoreConfig
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.time.TimeUtil
import rs.core.util.ParamsBundle
import rs.lib.mp.ui.UiViewModel
import yo.core.AppBuild
import yo.core.location.LocationInfo2
import yo.core.weather.WeatherManager
import yo.lib.mp.model.YoModel
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.PageState
import yo.viewmodel.ScreenState
import yo.viewmodel.ViewStatus

class CurrentWeatherSettingsViewModel : UiViewModel() {
    val title = Observable<String>("")
    private val serviceTitle = LocalizedStrings.translate("Weather service")
    val providerItem = HeaderItem(serviceTitle, "p")
    val providers = ArrayList<ProviderItem>()

    private lateinit var providerListController: CurrentWeatherProviderListController
    private lateinit var stationListController: StationListController
    private val settingsUtil = WeatherSettingsUtil()

    /**
     * Maps the "default" pseudo-id to the provider WeatherManager actually uses for "current",
     * then to its display name; an unknown name gives an empty string.
     */
    private val configProviderTitle: String
        get() {
            val providerId = currentProviderId
            return WeatherManager.getProviderName(
                if (providerId == "default") checkNotNull(WeatherManager.getProviderIdOrDefault("current")) else providerId
            ) ?: ""
        }

    val currentProviderId: String
        get() = providerListController.getSelectedProviderId()

    val mapItem by lazy { createMapItem() }
    val addStationItem by lazy { createAddStationItem() }
    /**
     * Throws if no current location is loaded, so it is only valid after applyLaunchArgs.
     */
    val stationsTitle get() = "${checkNotNull(settingsUtil.currentLocation).name} - ${LocalizedStrings.translate("Weather stations")}"

    val stations: MutableList<StationItem> get() = stationListController.stations
    val stationFilter: ViewStatus get() = stationListController.state

    /**
     * True only when the offer was not declined, the selected current provider is one of the two
     * free-provider ids, and the forecast provider is not already the free one. With a location
     * extra, that location's forecast setting is checked; otherwise the global override is.
     */
    private fun shouldRecommendForeca(): Boolean {
        if (forecastDeclined) return false

        return if (hasLocationExtra) {
            // check forecast override for specific location
            ("foreca" == currentProviderId || "foreca-nowcasting" == currentProviderId) && FREE_FORECAST_PROVIDER_ID != settingsUtil.getProviderId("forecast")
        } else {
            // check global forecast override
            ("foreca" == currentProviderId || "foreca-nowcasting" == currentProviderId) && FREE_FORECAST_PROVIDER_ID != WeatherManager.getOverrideProviderId("forecast")
        }
    }

    /**
     * Missing launch args or a missing key both count as allowed.
     */
    private fun isStationSettingsAllowed() = (launchArgs?.getBoolean(ARG_ALLOW_STATION_SETTINGS, true) ?: true)

    private var onProviderSelected: ((ProviderItem) -> Unit)? = null
    private var onItemChanged: ((ListItem) -> Unit)? = null
    private var onFinish: (() -> Unit)? = null
    private var onForecastDialog: ((ActionItemViewModel) -> Unit)? = null
    private var onUseLocationPrompt: ((String) -> Unit)? = null
    private var onLinkClick: ((String) -> Unit)? = null
    private var onMapRequested: ((PageState) -> Unit)? = null
    private var onStationChosen: ((StationItem) -> Unit)? = null
    private var onLicenseRequired: (() -> Unit)? = null
    private var onConfirmStationDialog: ((ActionItemViewModel) -> Unit)? = null

    /**
     * With a location extra, the location's own "current" provider replaces the global override. A
     * null id highlights "default", and a location that has a station highlights nothing (empty
     * id). Both locations are null-checked and throw if absent.
     */
    private fun initProviders() {
        val wm = WeatherManager
        val fistLocation = checkNotNull(settingsUtil.defaultLocation)
        val currentLocation = checkNotNull(settingsUtil.currentLocation)
        var providerId = wm.getOverrideProviderId("current")
        if (hasLocationExtra) {
            providerId = currentLocation.serverInfo.providerFor("current")
        }
        val defaultProviderId = "default"
        var providerIdToHighlight = providerId ?: defaultProviderId
        if (currentLocation.stationInfo != null) {
            providerIdToHighlight = "" // location has a station, no provider to highlight
        }
        providerListController = CurrentWeatherProviderListController(fistLocation, providerIdToHighlight).apply {
            notifier.subscribe { notifyProviderSelected(it) }
        }

        // The list is cleared before copying the controller's items, so calling this again does
        // not duplicate entries.
        providers.clear()
        providers.addAll(providerListController.items)

        providerListController.loadWeatherAsync()
    }

    private fun notifyProviderSelected(item: ProviderItem) {
        onItemChanged?.invoke(item)
        onProviderSelected?.invoke(item)
    }

    /**
     * When station settings are disallowed the controller is still created, so members that use it
     * keep working, but its list stays unloaded.
     */
    private fun initStations() {
        val locationArgs = buildLocationArgs()
        stationListController = StationListController(locationArgs).apply {
            onItemUpdated = { notifyStationSelected(it) }
        }
        if (isStationSettingsAllowed()) {
            stationListController.loadStations()
        }
    }

    private fun notifyStationSelected(item: StationItem) {
        onItemChanged?.invoke(item)
    }

    private fun hasSelectedStation() = stations.firstOrNull { it.isSelected } != null

    /**
     * forecastAccepted lets a cancelled location prompt also reset the forecast override.
     * forecastDeclined suppresses further recommendations.
     */
    private var forecastAccepted = false
    private var forecastDeclined = false

    /**
     * With a location extra, the free forecast provider and the current choice are saved for that
     * location, and the screen finishes. Otherwise the forecast provider is set globally, and the
     * screen finishes only if no location prompt was needed.
     */
    private fun acceptForecast() {
        if (hasLocationExtra) {
            settingsUtil.onForecastProviderSelected(FREE_FORECAST_PROVIDER_ID, true)
            saveStationSettings()
            onFinish?.invoke()
        } else {
            forecastAccepted = true
            WeatherManager.setProviderId("forecast", FREE_FORECAST_PROVIDER_ID)
            if (resolveCurrentProvider()) {
                onFinish?.invoke()
            }
        }
    }

    /**
     * A click accepts the offer, a long click skips it and keeps going, and a swipe declines it
     * and leaves the screen open.
     */
    private fun showForecaDialog() {
        val title = LocalizedStrings.formatString("Receive Weather Forecast from \"{0}\" as well?", WeatherManager.getProviderName(FREE_FORECAST_PROVIDER_ID) ?: "")
        val dialog = ActionItemViewModel().apply {
            this.title = title
            onClick = this@CurrentWeatherSettingsViewModel::acceptForecast
            onLongClick = this@CurrentWeatherSettingsViewModel::skipForecast
            onSwipe = this@CurrentWeatherSettingsViewModel::declineForecast
        }
        onForecastDialog?.invoke(dialog)
    }

    /**
     * Only stops future recommendations; nothing is saved and the screen stays open.
     */
    private fun declineForecast() {
        forecastDeclined = true
    }

    /**
     * If the current location already has its own "current" provider, the user is asked first and
     * false is returned. The answer then arrives through onConfirmCurrent or onCancelCurrent.
     * Otherwise the selection is written globally and true is returned.
     */
    private fun resolveCurrentProvider(): Boolean {
        if (settingsUtil.getProviderId("current") != null) {
            promptUseCurrentLocation()
            return false
        }
        commitProvider(false)
        return true
    }

    private fun skipForecast() {
        if (resolveCurrentProvider()) {
            onFinish?.invoke()
        }
    }

    /**
     * The header is expanded only when the build supports maps. It is created lazily, so
     * stationsTitle is read only after a location is loaded.
     */
    private fun createMapItem() = run {
        val item = HeaderItem(stationsTitle, "s")
        item.expanded = AppBuild.isMapSupported()
        item.summary = LocalizedStrings.translate("Map")
        item
    }

    private fun createAddStationItem() = ListItem(ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION, name = LocalizedStrings.translate("Add your weather station"))
    /**
     * Set by selectProvider and cleared by selectStation; applyChanges2 uses it to tell whether a
     * provider choice still needs saving.
     */
    private var providerChanged = false
    /**
     * When selectionCancelled is true, the location's "current" override is reset, and "forecast"
     * too if the offer was accepted. In every case the selected id then becomes the global current
     * provider.
     */
    private fun commitProvider(selectionCancelled: Boolean) {
        if (selectionCancelled) {
            settingsUtil.resetProvider("current")
            if (forecastAccepted) {
                settingsUtil.resetProvider("forecast")
            }
        }
        WeatherManager.setProviderId("current", currentProviderId)
    }

    private var launchArgs: ParamsBundle? = null
    private var hasLocationExtra = false

    /**
     * The second argument is true when no station is selected, so the provider choice stands
     * alone.
     */
    private fun saveStationSettings() {
        settingsUtil.onCurrentProviderSelected(currentProviderId, !hasSelectedStation(), true)
    }

    private fun promptUseCurrentLocation() {
        val providerName = configProviderTitle
        val locationName = settingsUtil.currentLocation?.name ?: ""
        val title = LocalizedStrings.formatString("Do you want to use \"{0}\" for \"{1}\"?", providerName, locationName)

        onUseLocationPrompt?.invoke(title)
    }

    /**
     * Packs the coordinates and, when a current location exists, its id and whether it is night
     * there now.
     */
    private fun buildLocationArgs(): ParamsBundle {
        val args = ParamsBundle()
        val latLng = settingsUtil.latLng
        args.putDouble("extraLatitudeId", latLng.latitude)
        args.putDouble("extraLongitudeId", latLng.longitude)
        settingsUtil.currentLocation?.let { location ->
            args.putString("extraCityResolvedId", location.id)
            args.putBoolean("extraIsNight", settingsUtil.isNight(TimeUtil.currentTimeMillis(), location))
        }
        return args;
    }

    private fun clearProviderSelection() {
        providers.firstOrNull { it.isSelected }?.let {
            it.isSelected = false
            onItemChanged?.invoke(it)
        }
    }

    private fun clearStationSelection() {
        stations.firstOrNull { it.isSelected }?.let {
            it.isSelected = false
            onItemChanged?.invoke(it)
        }
    }

    /**
     * Clears both selections so that only the matching station, found by itemId, stays marked. A
     * station missing from the list is still passed to onStationSelected.
     */
    private fun selectStation(item: StationItem) {
        providerChanged = false
        clearProviderSelection()
        clearStationSelection()
        stations.firstOrNull {
            it.itemId == item.itemId
        }?.let {
            it.isSelected = true
            onItemChanged?.invoke(it)
        }
        onStationSelected(item)
    }

    /**
     * This check runs only in debug builds: a provider and a station selected together, or two of
     * either, crash with the list sizes attached.
     */
    private fun validateSelection() {
        if (CoreConfig.debug) {
            val selectedProviders = providers.count { it.isSelected }
            val selectedStations = stations.count { it.isSelected }
            if (selectedProviders + selectedStations > 1) {
                CrashReporter.setInt("providerItems.size", providers.size)
                CrashReporter.setInt("stationItems.size", stations.size)
                throw IllegalStateException("too many items selected")
            }
        }
    }

    fun onBackPressed(): Boolean {
        log(TAG, "onBackPressed: providerChanged=$providerChanged, stationSelected=${hasSelectedStation()}")
        return applyChanges2()
    }

    /**
     * Returns true when this object takes care of leaving the screen, by finishing or by waiting
     * on a dialog; false means nothing is pending. For example, with a location extra, no station
     * and a changed free-provider selection whose forecast differs, the forecast dialog is shown
     * and true is returned.
     */
    fun applyChanges2(): Boolean {
        val stationSelected = stations.firstOrNull { it.isSelected } != null
        if (hasLocationExtra) {
            // With a location extra, nothing changed means nothing to save, so the caller may
            // leave directly.
            if (stationSelected || providerChanged) {
                if (stationSelected || !shouldRecommendForeca()) { //if we have station selected
                    saveStationSettings()
                    onFinish?.invoke()
                    return true
                }

                // no stations yet, recommend foreca
                showForecaDialog()
                return true
            }
            return false
        }

        log("applyChanges(), providerChanged=$providerChanged, stationSelected=$stationSelected, shouldShowForecaRecommendation=${shouldRecommendForeca()}")

        // A chosen station is already stored by onStationSelected, so without a location extra
        // only a changed provider needs committing.
        if (providerChanged && !stationSelected) {
            if (shouldRecommendForeca()) {
                showForecaDialog()
                return true
            }
            if (!resolveCurrentProvider()) {
                return true // will exit once the question is answered
            }
        }

        return false
    }

    fun onPwsLinkClick(){
        log(TAG, "onLinkClick")
        onLinkClick?.invoke("https://www.pwsweather.com")

    }
    /**
     * Handles a confirmed location prompt: the location's overrides are reset before the global
     * provider is set, then the screen finishes.
     */
    fun onConfirmCurrent(){
        commitProvider(true)
        onFinish?.invoke()
    }
    /**
     * Handles a cancelled location prompt: the location's overrides are kept, the global provider
     * is still set, then the screen finishes.
     */
    fun onCancelCurrent(){
        commitProvider(false)
        onFinish?.invoke()

    }

    /**
     * Marks the provider as changed and drops any station selection. For a location extra, it also
     * clears the location's stored station.
     */
    fun selectProvider(item: ProviderItem) {
        log(TAG, "onProviderSelected: $item")
        setProviderCode(item.itemId)
        providerChanged = true
        clearStationSelection()
        if (hasLocationExtra) {
            settingsUtil.onStationSelected(null, null, true)
        }
        validateSelection()
    }

    fun refreshStations(){
        if (isStationSettingsAllowed()) {
            stationListController.loadStations()
        }
    }

    private fun showConfirmStationDialog(item: StationItem, location: LocationInfo2) {
        val title = buildStationConfirmationText(location)

        val dialog = ActionItemViewModel().apply {
            this.title = title
            onClick = {
                selectStation(item)
            }
        }
        onConfirmStationDialog?.invoke(dialog)
    }

    /**
     * A locked station only raises onLicenseRequired. A station whose location is flagged
     * isPwsOrMadis needs a confirmed dialog before it is selected.
     */
    fun onStationClick(item: StationItem) {
        if (item.isAerisLocation && !YoModel.licenseManager.isUnlimited) {
            onLicenseRequired?.invoke()
            return
        }

        val location = item.location
        if (location?.isPwsOrMadis == true) {
            showConfirmStationDialog(item, location)
        } else {
            selectStation(item)
        }
    }
    fun onStationRemove(item: StationItem) {
        stationListController.requestWeather(item)
    }

    /**
     * Does nothing when no current location is loaded.
     */
    fun onStationMapClick() {
        log(TAG, "onStationMapButtonClick")
        val latLng = settingsUtil.latLng
        val location = settingsUtil.currentLocation ?: return
        val args = StationsMapViewModel.createLocationArgs(latLng.latitude, latLng.longitude, location.id)
        // 11 is the request code of the stations map page
        val pageRequester = PageState(11, args)
        onMapRequested?.invoke(pageRequester)
    }

    /**
     * Throws if a locked station gets here, so callers must check the license first, as
     * onStationClick does.
     */
    fun onStationSelected(item: StationItem) {
        log(TAG, "onStationSelected: $item")
        if (item.isAerisLocation && !YoModel.licenseManager.isUnlimited) {
            throw IllegalStateException("Locked station selected")
        }
        clearProviderSelection()
        // An empty itemId stores no provider id, only the location.
        val providerId = if ("" == item.itemId) null else item.providerId
        val location: LocationInfo2? = item.location
        settingsUtil.onStationSelected(providerId, location, true)
        validateSelection()
    }

    /**
     * Without ARG_LOCATION_ID the current location is reloaded and changes apply globally. With
     * it, changes target that location. Both paths end by building the controllers.
     */
    fun applyLaunchArgs(args: ParamsBundle?) {
        launchArgs = args
        val locationId = args?.getString(ARG_LOCATION_ID)
        if (locationId == null) {
            settingsUtil.reloadCurrentLocation()
            title.value = LocalizedStrings.translate("Current weather")
        } else {
            hasLocationExtra = true
            settingsUtil.loadLocation(locationId)
            val name = checkNotNull(settingsUtil.currentLocation).name
            title.value = LocalizedStrings.translate("Current weather") + " - " + name
        }
        initProviders()
        initStations()
    }

    fun setOnItemChanged(l: ((ListItem) -> Unit)?) {
        onItemChanged = l
    }

    fun setOnMapRequested(l: ((PageState) -> Unit)?) {
        onMapRequested = l
    }

    fun setOnStationChosen(l: ((StationItem) -> Unit)?) {
        onStationChosen = l
    }

    fun setOnForecastDialog(l: ((ActionItemViewModel) -> Unit)?) {
        onForecastDialog = l
    }

    fun setOnUseLocationPrompt(l: ((String) -> Unit)?) {
        onUseLocationPrompt = l
    }

    fun setOnConfirmStationDialog(l: ((ActionItemViewModel) -> Unit)?) {
        onConfirmStationDialog = l
    }

    fun setOnLinkClick(l: ((String) -> Unit)?) {
        onLinkClick = l
    }

    fun setOnLicenseRequired(l: (() -> Unit)?) {
        onLicenseRequired = l
    }

    /**
     * This goes straight to the station controller, so it is only valid after applyLaunchArgs.
     */
    fun setOnStationsUpdated(l: (() -> Unit)?) {
        stationListController.onReady = l
    }

    fun setOnFinish(l: (() -> Unit)?) {
        onFinish = l
    }

    fun setProviderCode(value: String) {
        providerListController.setSelectedProviderId(value)
    }

    /**
     * Only the map page's result is handled, and only if its "station_id" matches a loaded
     * station's itemId; otherwise it is ignored.
     */
    fun onStationResult(result: ScreenState) {
        // 11 is the request code of the stations map page
        if (result.position == 11) {
            val data = result.bundle
            val stationId = result.bundle.getString("station_id")
            val station = stations.firstOrNull { it.itemId == stationId } ?: return
            selectStation(station)
            onStationChosen?.invoke(station)
        }
    }

    /**
     * Drops every callback so the UI is no longer referenced, then releases the controllers; both
     * must already exist.
     */
    override fun onDispose() {
        providers.clear()
        title.dispose()

        onProviderSelected = null
        onItemChanged = null
        onFinish = null
        onForecastDialog = null
        onUseLocationPrompt = null
        onLinkClick = null
        onMapRequested = null
        onStationChosen = null
        onLicenseRequired = null
        onConfirmStationDialog = null

        providerListController.reset()
        stationListController.clearCallbacks()
    }
    companion object {
        private const val TAG = "CurrentWeatherSettingsViewModel"

        private const val FREE_FORECAST_PROVIDER_ID = "foreca"

        private const val ARG_LOCATION_ID = "extra_location_id"

        /**
         * Defaults to true. If false, the station list is not loaded.
         */
        private const val ARG_ALLOW_STATION_SETTINGS = "allow_station_settings"

        /**
         * The title is "id name", collapsing to just the name when the two are equal: id "X1" and
         * name "Park" give "X1 Park". trimIndent strips the raw string's first and last blank
         * lines, leaving the warning, a blank line, then the question.
         */
        fun buildStationConfirmationText(stationInfo: LocationInfo2): String {
            var stationTitle = "${stationInfo.id} ${stationInfo.name}"
            if (stationInfo.id == stationInfo.name) {
                stationTitle = stationInfo.name ?: ""
            }
            return """
     ${LocalizedStrings.formatString("Private Weather Stations may not be reliable.")}


     """.trimIndent() + LocalizedStrings.formatString("Do you really want to receive the weather from \"{0}\"?", stationTitle)
        }
    }
}
