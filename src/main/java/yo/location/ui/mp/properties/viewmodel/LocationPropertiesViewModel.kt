/*
 * Drives the location properties screen: onViewCreated takes the location ID and home flag,
 * resolves which location is shown, and fills observable states for the title, the
 * current-location option, home, landscape name, season and weather rows. User actions arrive
 * through the on* methods, which change the location manager or location info and then re-run the
 * matching update* steps. One-shot requests such as navigation, permission prompts, rename dialogs
 * and season pickers go out through FunctionSignals. Back press runs done(), which stores the
 * season, saves locations and fires closeSignal with what changed. onViewCreated must run first,
 * because params, _locationId and resolvedLocationId are lateinit and nearly every method reads
 * them.
 */
package yo.location.ui.mp.properties.viewmodel

import rs.core.CoreConfig
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.event.createListener
import rs.core.locale.LocalizedStrings
import rs.core.p
import rs.core.system.DeviceInfo
import rs.core.system.SystemFeatures
import rs.core.task.TaskEvent
import rs.core.util.ParamsBundle
import rs.lib.mp.ui.UiViewModel
import yo.core.location.LocationInfo
import yo.core.location.LocationInfo2
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.location.climate.ClimateSeasons
import yo.core.weather.WeatherManager
import yo.lib.mp.GrantingPermissionPolicy
import yo.lib.mp.PermissionCallback
import yo.lib.mp.PermissionManager
import yo.lib.mp.PermissionType
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import yo.location.ui.mp.properties.LocationEditState
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.Notice
import yo.viewmodel.PageState
import yo.viewmodel.PermissionRequest

@Suppress("SameParameterValue")
class LocationPropertiesViewModel : UiViewModel() {
    val closeSignal = FunctionSignal<LocationEditState?>()
    /**
     * Assignable from outside; onUseCurrentLocationChanged and enableGeoLocation ask whatever
     * policy is set here.
     */
    var locationPermission: PermissionManager = GrantingPermissionPolicy()
    val title = Observable("")
    val optionState = Observable(OptionState())
    val homeState = Observable(ViewState())
    val landscapeName = Observable("")
    val seasonState = Observable(SeasonState())
    val navigation = FunctionSignal<PageState>()
    val permissionRequest = FunctionSignal<PermissionRequest>()
    val currentLocationEvent = FunctionSignal<Notice>()
    val useCurrentLocationEvent = FunctionSignal<ActionItemViewModel>()
    val renameRequest = FunctionSignal<String?>()
    val seasonSelection = FunctionSignal<Int>()
    val homeTitleEvent = FunctionSignal<String>()
    val weatherItems = Observable<List<WeatherItem>>(emptyList())
    val locationIdState = Observable(LocationIdState())

    /**
     * Non-null only while a manifest load runs, which stops a second load from starting.
     */
    private var landscapeLoadTask: LandscapeManifestLoadTask? = null
    private var home = false
    /**
     * The ID the screen was opened with, replaced by the new home ID in disableGeoLocation.
     */
    private lateinit var _locationId: String
    val locationId: String
        get() = _locationId
    /**
     * What getLocation reads; in current-location mode it becomes the geolocation's ID.
     */
    lateinit var resolvedLocationId: String
        private set
    /**
     * locationChanged and nameChanged feed the LocationEditState built in done().
     */
    private var locationChanged = false
    private var nameChanged = false
    /**
     * Index into ClimateSeasons.seasons, or -1 when no season is chosen.
     */
    private var seasonIndex = -1
    private lateinit var params: LocationParams

    private val locationManager: LocationManager2
        get() = YoModel.locationManager

    private fun requireLocation(): LocationInfo {
        // Re-resolves getLocation()'s ID through the manager and throws IllegalStateException if
        // that fails.
        val locationInfo = checkNotNull(locationManager.resolveId(getLocation().id))
        return LocationInfos.get(locationInfo)
    }

    private fun updateTitle() {
        // Current-location mode wins over home, so a home location with geolocation on is titled
        // "Current Location".
        val title = when {
            isCurrentLocationMode() -> LocalizedStrings.translate("Current Location")
            home -> LocalizedStrings.translate("Home")
            else -> getLocation().name ?: ""
        }
        this.title.value = title
    }

    private fun updateOptionState() {
        // Non-home locations get a hidden option.
        if (!home) {
            this.optionState.value = OptionState.create()
            return
        }
        val optionState = OptionState()
        optionState.visible = true
        val geolocation = SystemFeatures.geolocation
        // Checked needs all three: current-location mode, the geolocation feature and a
        // connection.
        optionState.checked = isCurrentLocationMode() && geolocation && DeviceInfo.isConnected
        optionState.label = getLocation().getFormattedName()
        this.optionState.value = optionState
    }

    private fun updateHomeState() {
        val state = ViewState()
        // selected is true while the location is not home.
        state.selected = !home
        state.expanded = true
        this.homeState.value = state
    }

    private fun updateLandscapeName() {
        val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(this.locationId)
        var name = ""
        val landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
        // The name stays empty until a manifest is available; loadLandscapeIfNeeded treats an
        // empty name as a cue to load one.
        if (landscapeInfo != null && landscapeInfo.hasManifest) {
            name = landscapeInfo.manifest.name ?: ""
            name = LocalizedStrings.translate(name)
        }
        landscapeName.value = name
    }

    fun getLocation(): LocationInfo = LocationInfos.get(resolvedLocationId)

    private fun updateLocationIdState() {
        // With showLocationId off, null is passed so the state reports no ID; the same object is
        // mutated in place, hence notifyChange.
        val locationId = if (CoreConfig.showLocationId) resolvedLocationId else null
        locationIdState.value.setLocationId(locationId)
        locationIdState.notifyChange()
    }

    private fun resolveLocationId() {
        // Throws if the opened ID cannot be resolved; in current-location mode the geolocation's
        // ID replaces it, keeping the resolved one when geolocation has none.
        this.resolvedLocationId = checkNotNull(locationManager.resolveId(this.locationId))
        if (isCurrentLocationMode()) {
            this.resolvedLocationId = locationManager.geoLocation.locationId ?: this.resolvedLocationId
        }
    }

    private fun resolveStation(): LocationInfo2? {
        val id = locationManager.resolveId(this.locationId) ?: return null
        return LocationInfos.get(id).stationInfo
    }

    private fun updateForecastItems() {
        val items = mutableListOf<WeatherItem>()
        // Current-location mode shows no weather rows, so hasWeatherItems returns false.
        if (isCurrentLocationMode()) {
            weatherItems.value = emptyList()
        }
        else {
            var currentName = WeatherManager.resolveProviderId(locationId, "current")?.let { WeatherManager.getProviderName(it) } ?: ""
            if (resolveStation() != null) {
                // A resolved station replaces the provider name in the current-weather summary and
                // is attached to the row.
                currentName = StationsInfoSummaryUtil.buildStationSummary(checkNotNull(resolveStation()))
            }
            items.add(WeatherItem("current", LocalizedStrings.translate("Current weather"), currentName, resolveStation()))
            val forecastName = WeatherManager.resolveProviderId(locationId, "forecast")?.let { WeatherManager.getProviderName(it) } ?: ""
            items.add(WeatherItem("forecast", LocalizedStrings.translate("Weather forecast"), forecastName))
            weatherItems.value = items
        }
        // Called in both branches so listeners hear of the update either way.
        weatherItems.notifyChange()
    }

    private fun updateSeasonIndex() {
        // The stored weatherLocationId is looked up in ClimateSeasons.seasons; a missing location,
        // a null value or an unlisted value all give -1.
        val season = if (isCurrentLocationMode()) LocationInfos.find(locationManager.geoLocation.locationId)?.weatherLocationId else requireLocation().weatherLocationId
        seasonIndex = season?.let { ClimateSeasons.seasons.indexOf(it) } ?: -1
    }

    private fun updateSeasonState() {
        val state = SeasonState()
        state.enabled = CoreConfig.showLocationId
        // With no season the title falls back to winter's, but selected stays false; seasonIndex
        // -1 gives winter's title, unselected.
        val season = if (this.seasonIndex < 0) null else ClimateSeasons.seasons[this.seasonIndex]
        state.title = LocalizedStrings.translate(ClimateSeasons.seasonTitles[season ?: "winter"] ?: "")
        state.selected = season != null
        this.seasonState.value = state
    }

    private fun isCurrentLocationMode(): Boolean {
        // Reads params.home, the flag given at creation, not the home field that onMakeHomeClick
        // sets.
        return this.params.home && locationManager.isGeoLocationEnabled
    }

    private fun loadLandscapeIfNeeded() {
        updateLandscapeName()
        val landscapeId = yo.lib.mp.model.YoModel.landscapeManager.resolveLandscapeIdForLocationId(this.locationId)
        // Loads only when no name was found, the landscape is remote and no load is already
        // running.
        if (this.landscapeName.value.isEmpty() && LandscapeInfo.isRemote(landscapeId) && landscapeLoadTask == null){
            loadLandscapeManifest(landscapeId)
        }
    }

    fun onViewCreated(params: LocationParams) {
        // params and _locationId must be set before resolveLocationId, which every later update
        // reads through; updateSeasonIndex must precede updateSeasonState.
        this.params = params
        home = params.home
        _locationId = params.locationId
        p("LocationPropertiesViewModel", "onViewCreated: locationId=$locationId")
        resolveLocationId()
        updateTitle()
        updateOptionState()
        updateHomeState()
        loadLandscapeIfNeeded()
        updateSeasonIndex()
        updateSeasonState()
        updateForecastItems()
        updateLocationIdState()
    }

    fun onActivityResult(requestCode: Int) {
        // 13 and 14 are the current weather and forecast pages
        when (requestCode) {
            // Returning from either provider page may change providers, so the weather rows are
            // rebuilt.
            13 -> updateForecastItems()
            14 -> updateForecastItems()
        }
    }

    fun onDestroyView() {
        p("LocationPropertiesViewModel", "onDestroyView")
        // Drops every listener on the view's observables and signals; onDispose does nothing
        // beyond this.
        title.removeAll()
        optionState.removeAll()
        permissionRequest.removeAll()
        navigation.removeAll()
        currentLocationEvent.removeAll()
        useCurrentLocationEvent.removeAll()
        closeSignal.removeAll()
        homeState.removeAll()
        renameRequest.removeAll()
        landscapeName.removeAll()
        seasonState.removeAll()
        seasonSelection.removeAll()
        homeTitleEvent.removeAll()
        locationIdState.removeAll()
        weatherItems.removeAll()
    }

    fun onBackPressed() {
        p("LocationPropertiesViewModel", "onBackPressed")
        done()
    }

    fun onLandscapeClick() {
        p("LocationPropertiesViewModel", "onLandscapeClick")
        // 12 is the landscape selection page
        navigation.fire(PageState(12))
    }

    fun onLandscapeSelected(landscapeId: String) {
        // Stores the chosen landscape on the location info and applies it, then refreshes or loads
        // the name.
        val locationInfo = this.requireLocation()
        locationInfo.landscapeId = landscapeId
        locationInfo.apply()
        loadLandscapeIfNeeded()
    }

    fun onWeatherItemClick(index: Int) {
        // index must lie within weatherItems; ids other than "current" and "forecast" throw.
        val item = weatherItems.value[index]
        val page = when(item.id){
            "current" -> 13
            "forecast" -> 14
            else -> throw IllegalArgumentException("Unknown id - ${item.id}")
        }
        val args = ParamsBundle()
        args.put("extra_location_id", locationId)
        navigation.fire(PageState(page, args))
    }

    fun onUseCurrentLocationChanged (checked: Boolean) {
        p("LocationPropertiesViewModel", "onUseCurrentLocation: $checked")
        // When requestPermission returns true, the switch is reset and useCurrentLocationEvent
        // fires instead of enabling here; otherwise being offline leads to the no connection page,
        // and only then is geolocation enabled.
        if (checked && locationPermission.requestPermission(PermissionType.LOCATION)) {
            optionState.value.also { it.checked = false }
            optionState.notifyChange()
            useCurrentLocationEvent.fire(ActionItemViewModel(true))
        } else if (checked && !DeviceInfo.isConnected) {
            // 11 is the no connection page
            navigation.fire(PageState(11))
            optionState.value.also { it.checked = false }
            optionState.notifyChange()
        } else if (checked) {
            enableGeoLocation()
        }
        else {
            disableGeoLocation()
        }
    }

    fun onRenamed(text: String) {
        // nameChanged is set only on a real change and stays true even if the name is later set
        // back.
        if (requireLocation().name != text) {
            nameChanged = true
        }
        // placeName is written and applied even when unchanged.
        requireLocation().placeName = text
        requireLocation().apply()
        updateTitle()
        updateOptionState()
    }

    fun onRenameClick() {
        p("LocationPropertiesViewModel", "onRenameClick")
        val name = requireLocation().name
        renameRequest.fire(name)
    }

    fun onMakeHomeClick() {
        p("LocationPropertiesViewModel", "onMakeHomeClick")
        // Turning geolocation off first makes this ID the plain home location rather than the
        // current location.
        locationManager.isGeoLocationEnabled = false
        locationManager.homeLocationId = this.locationId
        locationChanged = true
        home = true
        resolveLocationId()
        updateTitle()
        updateOptionState()
        updateHomeState()
    }

    fun onHomeToggled(value: Boolean) {
        if (!value) {
            // Unchecking clears the chosen season.
            seasonIndex = -1
            updateSeasonState()
        }
        else {
            val title = if (isCurrentLocationMode()) LocalizedStrings.translate("Current Location") else getLocation().getFormattedName()
            homeTitleEvent.fire(title)
        }
    }

    fun onSeasonClick() {
        seasonState.value.also { it.selected = true }
        seasonState.notifyChange()
        // Opens the picker at 0 when no season is chosen; requestSeasonPicker and showSeasonPicker
        // pass -1 unchanged.
        seasonSelection.fire(if (seasonIndex < 0) 0 else seasonIndex)
    }

    fun onSeasonSelected(index: Int) {
        p("LocationPropertiesViewModel", "onSeasonSelected: $index")
        this.seasonIndex = index
        updateSeasonState()
    }

    fun requestSeasonPicker() {
        seasonSelection.fire(this.seasonIndex)
    }

    fun showSeasonPicker() {
        seasonSelection.fire(this.seasonIndex)
    }

    override fun onDispose() {

    }

    private fun done() {
        // A season is stored only when the row is selected and the index valid; otherwise null is
        // written.
        val season = if (seasonState.value.selected && seasonIndex >= 0) ClimateSeasons.seasons.get(seasonIndex) else null
        if (isCurrentLocationMode()) {
            // In current-location mode the season goes to the geolocation's location info; if find
            // returns null nothing is written.
            val locationSearch = LocationInfos.find(locationManager.geoLocation.locationId)
            locationSearch?.weatherLocationId = season
            locationSearch?.apply()
        }
        else {
            val info = requireLocation()
            info.weatherLocationId = season
            info.apply()
        }
        val locationManager = locationManager
        locationManager.saveLocations()
        locationManager.apply()
        val result = LocationEditState()
        // Non-short-circuit Boolean and: true only when the location changed and is now home.
        result.homeChanged = locationChanged and home
        result.id = this.locationId
        result.renamed = nameChanged
        this.closeSignal.fire(result)
    }

    fun loadLandscapeManifest(landscapeId: String) {
        p("LocationPropertiesViewModel", "loadLandscapeManifest: $landscapeId")

        // Repeats the caller's check so direct calls also skip local landscapes and busy loads.
        if (!(LandscapeInfo.isRemote(landscapeId) && landscapeLoadTask == null)) return

        val task = LandscapeManifestLoadTask(landscapeId)

        // The listener captures this task, so onManifestLoaded cleans up the right one.
        task.onFinishSignal.listen(createListener { _: TaskEvent -> onManifestLoaded(task) })

        landscapeLoadTask = task
        task.start()
    }


    private fun onManifestLoaded(task: LandscapeManifestLoadTask) {
        // Clearing the field lets a new load start; a failed load leaves the name unchanged.
        task.onFinishSignal.removeAll()
        landscapeLoadTask = null
        if (!task.isSuccess()) return
        updateLandscapeName()
    }

    private fun enableGeoLocation() {
        p("LocationPropertiesViewModel", "onGeoLocationEnable")
        if (!DeviceInfo.isConnected) {
            optionState.value.also { it.checked = false }
            optionState.notifyChange()
            // 11 is the no connection page
            this.navigation.fire(PageState(11))
            return
        }
        val type = PermissionType.LOCATION
        // When permission is neither obtained nor granted, a request is fired and this method
        // returns; a granting result re-enters enableGeoLocation, any other result unchecks the
        // switch.
        if (!locationPermission.requestPermission(type) && !locationPermission.isGranted(type)) {
            val permissionRequest = PermissionRequest(arrayOf(type))
            permissionRequest.listener = object: PermissionCallback() {
                override fun onResult(grantResults: IntArray) {
                    if (grantResults.isNotEmpty() && StorageHolder.permissions.resultChecker.checkResults(grantResults)){
                        enableGeoLocation()
                    }
                    else {
                        optionState.value.also { it.checked = false }
                        optionState.notifyChange()
                    }
                }
            }
            this.permissionRequest.fire(permissionRequest)
            return
        }
        // After enabling, the whole screen is rebuilt under current-location resolution, then a
        // notice names the found location.
        locationManager.isGeoLocationEnabled = true
        locationChanged = true
        resolveLocationId()
        updateTitle()
        updateOptionState()
        loadLandscapeIfNeeded()
        updateSeasonIndex()
        updateSeasonState()
        updateForecastItems()
        val message = LocalizedStrings.translate("Current Location") + ": " + getLocation().getFormattedName()
        this.currentLocationEvent.fire(Notice(message, false))
    }

    private fun disableGeoLocation() {
        p("LocationPropertiesViewModel", "onGeoLocationDisable")
        // The new home is the geolocation's ID when one exists, otherwise the selected ID;
        // checkNotNull throws if both are null.
        var oldHomeId = locationManager.selectedId
        val geoId = locationManager.geoLocation.locationId
        if (geoId != null) {
            locationManager.homeLocationId = geoId
            oldHomeId = geoId
        }
        locationManager.isGeoLocationEnabled = false
        // Replacing _locationId makes later updates and done() use the new home.
        this._locationId = checkNotNull(oldHomeId)
        resolveLocationId()
        updateTitle()
        updateOptionState()
        loadLandscapeIfNeeded()
        updateForecastItems()
        locationChanged = true
    }

    /**
     * False in current-location mode and before any rows are built.
     */
    fun hasWeatherItems(): Boolean {
        return weatherItems.value.isNotEmpty()
    }

    companion object
}
