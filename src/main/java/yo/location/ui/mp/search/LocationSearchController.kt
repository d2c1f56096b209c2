/*
 * Runs a location search screen. It builds the list of home, the selected location and recent or
 * favorite locations, runs delayed text searches for suggestions, loads missing location info
 * before a pick, and detects the current location for home. The view calls the public onX methods
 * and watches the Observable fields and signals. Each async job (suggestions, info, geo request)
 * is kept in one field, and starting a new one cancels the old one and detaches its listeners
 * first. A pick ends in selectLocation, which fires homeSelected and selectionResult; applyResult
 * then writes the choice into the location manager.
 */
package yo.location.ui.mp.search

import rs.core.App
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.d
import rs.core.p
import rs.core.severe
import rs.core.event.EventListeners
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.system.LocationPermission
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.time.TimeFormatOptions
import rs.core.time.TimeFormats
import rs.core.time.TimeUtil
import rs.core.util.ParamsBundle
import rs.core.util.ThreadUtil
import yo.core.AppBuild
import yo.core.StoreType
import yo.core.location.GeoIds
import yo.core.location.LocationInfoLoadTask
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.location.LocationRequestTask
import yo.core.location.ServerLocationInfoRequest
import yo.core.location.SuggestionsLoadTask
import yo.core.location.TextKindClassifier
import yo.core.options.PrefsStore
import yo.lib.mp.GrantingPermissionPolicy
import yo.lib.mp.PermissionManager
import yo.lib.mp.PermissionType
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.properties.LocationEditState
import yo.location.ui.mp.search.LocationItem.LocationType
import yo.location.ui.mp.search.weather.WeatherLoadController
import yo.ui.SwitchableFragment
import yo.viewmodel.Notice
import yo.viewmodel.PageState
import yo.viewmodel.PermissionRequest

class LocationSearchController {
    /**
     * Fired from onViewCreated, but only when the controller is not in home search mode.
     */
    @JvmField
    var viewCreatedSignal = UnitSignal()

    /**
     * Fired first thing in onViewDestroyed, before the ticker and weather listener are released.
     */
    @JvmField
    var destroySignal = UnitSignal()

    /**
     * True when selectLocation gets a null id (home was chosen), false for a concrete location;
     * always fired just before selectionResult.
     */
    @JvmField
    var homeSelected = FunctionSignal<Boolean>()

    /**
     * Carries the picked id (or null for home), the includeNearby flag and dirty; the host answers
     * through onResult.
     */
    @JvmField
    var selectionResult = FunctionSignal<LocationSearchResult>()

    /** Asks the host to close the search; the value says whether to animate. */
    val onHide = FunctionSignal<Boolean>()

    /** True while searching for the first home, the mode the fragment's arguments start in. */
    fun isInitialHomeSearch(): Boolean = geoLocationMode

    /** Back from the app's system settings: the location permission may have changed there. */
    fun onAppSettingsClosed() {
        onLocationPermissionCheck()
    }

    /** The host took the selection: it is applied (applyResult) and the search closes. */
    fun onResult(result: LocationSearchResult) {
        applyResult(result)
        onHide.fire(true)
    }

    /**
     * The fired request carries as listener the callback built in trackHome or detectHome2, so the
     * host must deliver the permission result to it for the flow to go on.
     */
    @JvmField
    var permissionRequest = FunctionSignal<PermissionRequest>()

    /**
     * Pages fired here: 9 with an id bundle from navigateToProperties, 11 from
     * navigateToLocationSettings, 12 from onHomeButtonClick and 13 from onActionButtonClick.
     */
    @JvmField
    var navigateSignal = FunctionSignal<PageState>()

    /**
     * Rows shown by the view. Some paths assign a new list, others clear and refill the current
     * one in place and then fire selectSignal or movedSignal for the rows that changed.
     */
    val items = Observable(mutableListOf<SearchItem>())
    val state = Observable(State.STATE_DEFAULT)
    val title = Observable("?")
    /**
     * True from startHomeSearch until enterDefaultState2; changes what item taps, back press and
     * text changes do.
     */
    val homeSearchMode = Observable(false)
    val callbacks = CurrentLocationController(this)

    /**
     * Fired by startHomeSearch and enterDefaultState2; the private setter keeps other classes from
     * replacing it.
     */
    var resetSignal = UnitSignal()
        private set

    /**
     * Of these values, the class itself only ever sets STATE_DEFAULT and STATE_PROGRESS.
     */
    enum class State {
        STATE_NOT_SET, STATE_DEFAULT, STATE_PROGRESS, STATE_ERROR, STATE_NO_RESULTS, STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
    }

    /**
     * Fired with localized text when a suggestion search returns nothing and lastQuery is still
     * set.
     */
    val noResultsMessage = FunctionSignal<String>()
    private val homeSignal = UnitSignal()
    /**
     * Carries the list index of a row whose fields changed so it is redrawn; setFavorite and
     * onLocationPropertiesFinish can fire -1 when the id is not listed.
     */
    val selectSignal = FunctionSignal<Int>()
    /**
     * Carries the position given to onUndoDeletion after the item is put back.
     */
    val undoSignal = FunctionSignal<Int>()
    val deletedSignal = FunctionSignal<Int>()
    /**
     * Carries a pair of list indices, from and to, of a row that moved.
     */
    val movedSignal = FunctionSignal<Array<Int>>()
    /**
     * Fired by enterDefaultState2 instead of weatherSignal when expandedList is false.
     */
    val homeListSignal = UnitSignal()
    /**
     * Carries the message of the RsError passed to showError.
     */
    val errorMessage = FunctionSignal<String>()
    /**
     * Asks the view to show a text; setSearchTextInternally raises ignoreTextChange around the
     * fire.
     */
    val searchTextSignal = FunctionSignal<String>()
    val infoSignal = FunctionSignal<String>()
    /**
     * Carries a row's menu models built by buildMenuItems.
     */
    val menuSignal = FunctionSignal<List<MenuItemModel>>()
    val weatherSignal = UnitSignal()
    val locationSignal = UnitSignal()

    /**
     * Fired when the geo request ends with an error and no location.
     */
    @JvmField
    val networkErrorSignal = FunctionSignal<Notice>()

    // delay before the search task is started after the text has changed
    private val searchDelayMs = 500L

    /**
     * Only saved by onSaveState and restored by onRestoreState.
     */
    private var homeSearchStarted = false

    // true while the user is searching, back press returns to the default state
    private var searchActive = false

    private var viewCreated = false

    /**
     * The first-home mode that isInitialHomeSearch reports. In it composeItemList2 lists only the
     * detected location, permission results go to handleHomePermission, selectLocation always
     * passes includeNearby and asks for hints, and applyResult fixes home.
     */
    var geoLocationMode = false

    /**
     * Decides whether a refused location permission fires locationSignal in the permission
     * callbacks.
     */
    var forceDetect = false

    /**
     * While false (and not on an emulator), trackHome and detectHome2 skip the permission checks
     * and go straight on.
     */
    private var locationPermissionRequested = false

    /**
     * Set when detection needed a network that was missing; refreshHomeItem uses it once to
     * rebuild the home row.
     */
    private var homeDetectPending = false

    /**
     * Last non-empty suggestion rows; startSearch reads it only to decide on progress, and
     * clearResults drops it.
     */
    private var searchResults: List<SearchItem>? = null

    /**
     * Called with the list position and item after a recent row is removed by swipe or the Delete
     * menu.
     */
    private var itemRemovedListener: ((Int, LocationItem) -> Unit)? = null

    /**
     * Set if location info is not known yet. LocationInfo will be loaded before return
     */
    private var pendingItem: LocationItem? = null

    /**
     * The delayed SearchTask posted by onSearchTextChanged; new text or cancelSearch flags it
     * cancelled, because a posted run cannot be taken back.
     */
    private var pendingSearch: SearchTask? = null

    /**
     * Hides weather, makes favorites unselectable, strips row decorations in composeItemList2 and
     * keeps the time ticker from starting.
     */
    private var readOnly = false

    /**
     * Starts as GrantingPermissionPolicy and is replaced through setPermissionChecker.
     */
    private var permissionChecker: PermissionManager = GrantingPermissionPolicy()

    /**
     * Chooses between weatherSignal (true) and homeListSignal (false) in enterDefaultState2.
     */
    private var expandedList: Boolean = true

    private var actionButtonBlocked = false

    /**
     * Recomputed by updateWeatherVisibility; gates weather loads for favorites and the weather
     * listener in onViewCreated.
     */
    private var weatherVisible = true

    /**
     * Per-location weather cache; its signal reports a loaded location id to weatherHandler.
     */
    private val weatherCache = WeatherLoadController()

    /**
     * YoModel.locationManager is read on first use, not when the controller is built.
     */
    private val locationManagerLazy = lazy { YoModel.locationManager }

    /**
     * Ticker whose ticks run refreshTimes; started by refreshItems, stopped in onViewDestroyed and
     * dispose.
     */
    private val delayedTask = TimeTicker()

    /**
     * Kept as fields so the very same listener objects can be removed from tasks and the weather
     * cache later.
     */
    private val geoFinishHandler = EventListeners.fromLambda { event: TaskEvent -> onGeoLocationFinished(event) }
    private val infoErrorHandler = EventListeners.fromLambda { event: TaskEvent -> this.onInfoLoadError(event) }
    private val infoFinishHandler = EventListeners.fromLambda { event: TaskEvent -> this.onInfoLoadFinished(event) }
    private val weatherHandler = EventListeners.fromLambda { locationId: String -> this.onWeatherLoaded(locationId) }
    /**
     * One lambda instance, so the ticker subscription refers to a single object.
     */
    private val refreshTimesAction = { refreshTimes() }
    private val searchErrorHandler = EventListeners.fromLambda { event: TaskEvent -> this.onSearchError(event) }
    private val searchFinishHandler = EventListeners.fromLambda { event: TaskEvent -> this.onSearchFinished(event) }

    /**
     * Trimmed text of the pending search. SearchTask reads it when it runs, and the no-results
     * message uses it.
     */
    private var lastQuery: String? = null
    /**
     * lastEvent and lastError hold the latest failed task; resumePendingTask retries through
     * lastEvent only when both are set.
     */
    private var lastError: RsError? = null
    /**
     * True only while searchTextSignal fires, so text the controller set itself is searched at
     * once instead of after searchDelayMs.
     */
    private var ignoreTextChange = false
    /**
     * Set when locations changed (favorites, removal, home). It is passed in LocationSearchResult,
     * makes selectLocation persist on a home pick, and is cleared in onViewCreated.
     */
    private var dirty = false

    /**
     * At most one running LocationRequestTask; while set, createHomeItem shows progress on a fixed
     * home.
     */
    private var geoTask: LocationRequestTask? = null

    /**
     * Set by updateLocationFlags and cleared by startLocationSearch; createHomeItem shows the "Use
     * current location" offer on a fixed home while it is true.
     */
    private var showLocationHint = false

    /**
     * Location to report on back press or confirmSelection; selectionPending is passed along as
     * includeNearby.
     */
    private var selectedId: String? = null

    private var selectionPending = false

    /**
     * Current suggestion and info tasks, null when none. After a failed run they are kept, so
     * resumePendingTask can retry them.
     */
    private var searchTask: SuggestionsLoadTask? = null
    private var infoTask: LocationInfoLoadTask? = null

    private var lastEvent: TaskEvent? = null

    /**
     * Weather shows only when remote config allows it (treated as allowed while no remote config
     * is loaded) and the list is not read-only. Example: no remote config and readOnly true gives
     * false.
     */
    private fun updateWeatherVisibility() {
        val remoteVisible = if (YoModel.haveRemoteConfig) YoModel.remoteConfig.getBoolean("show_weather_in_location_search") else true
        val weatherVisible2 = remoteVisible && !readOnly
        if (this.weatherVisible == weatherVisible2) return
        d(TAG, "location weather visible - $remoteVisible")
        this.weatherVisible = weatherVisible2
    }

    /**
     * Any earlier state is overwritten.
     */
    private fun showProgress() {
        p(TAG, "showProgress")
        this.state.value = State.STATE_PROGRESS
    }

    /**
     * Always returns to STATE_DEFAULT, whatever state was set before.
     */
    private fun hideProgress() {
        p(TAG, "hideProgress")
        this.state.value = State.STATE_DEFAULT
    }

    /**
     * Goes through setSearchTextInternally: if the view reports the text back to
     * onSearchTextChanged while the signal fires, the search is posted with no delay.
     */
    fun onSearchTextEntered(text: String) {
        setSearchTextInternally(text)
    }

    /**
     * A running home detection is stopped and the home row's progress cleared before the menu is
     * shown.
     */
    fun onMenuButtonClick(item: LocationItem) {
        p(TAG, "onMenuButtonClick: $item")
        clearHomeProgress()
        cancelGeoRequest()
        menuSignal.fire(item.items)
    }

    /**
     * The ids match buildMenuItems: 0 Change, 1 Delete, 2 Properties, 3 Set as Home; any other id
     * throws.
     */
    fun onMenuItemSelected(actionId: Int, item: LocationItem) {
        p(TAG, "onMenuItemSelected: item id=${actionId}, item=$item")
        when (actionId) {
            0 -> {
                startHomeSearch()
            }
            1 -> onDeleteMenuItem(item)
            2 -> navigateToProperties(item)
            3 -> {
                // Home becomes this fixed location with geolocation off. The flags are recomputed
                // because the hint depends on geolocation, apply persists the change, and the
                // rebuilt list shows the new home.
                p(TAG, "set as home location: " + item.locationId)
                setHomeId(item.locationId)
                updateLocationFlags()
                locationManager().apply()
                dirty = true
                refreshItems()
            }
            else -> throw IllegalArgumentException("Unexpected item id = $actionId")
        }
    }

    /**
     * Acts only in home search mode or geoLocationMode; otherwise a permission change is ignored.
     */
    fun onLocationPermissionCheck() {
        if (!homeSearchMode.value && !geoLocationMode) return
        trackHome()
    }

    /**
     * With no network the location settings page opens. After an earlier permission request (or on
     * an emulator), a true result from requestPermission fires locationSignal and stops, and a
     * missing permission is asked from the host, going on in the callback. Otherwise
     * startLocationSearch runs directly.
     */
    private fun trackHome() {
        p("trackHome()")
        if (!DeviceInfo.isConnected()) {
            navigateToLocationSettings()
            return
        }

        if (locationPermissionRequested || DeviceInfo.isEmulator()) {
            if (permissionChecker.requestPermission(PermissionType.LOCATION)) {
                signalLocationUnavailable()
                return
            }

            if (!LocationPermission.isGranted()) {
                requestLocationPermission(object : SwitchableFragment() {
                    override fun onResult(grantResults: IntArray) {
                        // In geo mode the result goes to handleHomePermission. A grant starts
                        // location search. A refusal fires locationSignal when forced or on an
                        // emulator, and then opens home search in both cases.
                        if (geoLocationMode) {
                            handleHomePermission(enabled)
                            return
                        }

                        if (enabled) {
                            startLocationSearch()
                            return
                        }

                        if (forceDetect || DeviceInfo.isEmulator()) {
                            signalLocationUnavailable()
                        }

                        startHomeSearch()
                    }
                })
                return
            }
        }
        startLocationSearch()
    }

    /**
     * Index of the first LocationItem with this id, or -1. Other row kinds are skipped but still
     * counted in the index.
     */
    private fun indexOfLocation(locationId: String): Int {
        var i = 0
        for (item in items.value) {
            if (item is LocationItem && item.locationId == locationId) {
                return i
            }
            i++
        }
        return -1
    }

    /**
     * Launch task to detect current location asynchronously.
     */
    private fun detectHome2() {
        // Unlike trackHome, a missing network also sets homeDetectPending, and a grant leads to
        // requestGeoLocation rather than startLocationSearch.
        p(TAG, "detectHome()")
        if (!DeviceInfo.isConnected()) {
            homeDetectPending = true
            navigateToLocationSettings()
            return
        }

        if (locationPermissionRequested || DeviceInfo.isEmulator()) {
            // The requestPermission shortcut is taken only when detection is forced or on an
            // emulator.
            if (forceDetect || DeviceInfo.isEmulator()) {
                if (permissionChecker.requestPermission(PermissionType.LOCATION)) {
                    signalLocationUnavailable()
                    return
                }
            }

            // The grant is checked through permissionChecker here, not through LocationPermission
            // as in trackHome.
            if (!permissionChecker.isGranted(PermissionType.LOCATION)) {
                requestLocationPermission(object : SwitchableFragment() {
                    override fun onResult(grantResults: IntArray) {
                        if (geoLocationMode) {
                            handleHomePermission(enabled)
                            return
                        }
                        if (enabled) {
                            requestGeoLocation()
                            return
                        }
                        // A refused permission either fires locationSignal when forced or falls
                        // back to home search, never both.
                        if (forceDetect) {
                            // location detection was explicitly requested, inform the user
                            signalLocationUnavailable()
                            return
                        }
                        startHomeSearch()
                    }
                })
                return
            }
        }
        requestGeoLocation()
    }

    private fun signalLocationUnavailable() {
        locationSignal.fire()
    }

    private fun handleHomePermission(allowed: Boolean) {
        // A refusal leaves everything as it was.
        if (!allowed) {
            return
        }
        // On a grant geolocation is turned on, the pending selection becomes the "#home" alias,
        // dirty marks the change, and selectLocation(null, true) reports home.
        startLocationSearch()
        dirty = true
        selectionPending = true
        selectedId = "#home"
        val id = locationManager().homeLocationId
        p(TAG, "onInitialHomeSearchPermissionResult: fixedId=$id")
        locationManager().homeLocationId = id
        locationManager().isGeoLocationEnabled = true
        selectLocation(null, true)
    }

    /**
     * Assumes the first item is the home LocationItem and returns on an empty list. removable on
     * home shows detection progress. Only one geo request may run at a time, so a running one is
     * cancelled first.
     */
    private fun requestGeoLocation() {
        if (items.value.isEmpty()) {
            return
        }

        // Setting removable and isSelected, then redrawing row 0, makes the home row show
        // detection progress.
        val home = items.value.first() as LocationItem
        home.removable = true
        home.isSelected = true
        selectSignal.fire(0)

        // The old request is cancelled before the check so it holds.
        cancelGeoRequest()
        check(geoTask == null)
        val task = LocationRequestTask(locationManager().geoLocationMonitor)
        task.onFinishSignal.addListener(geoFinishHandler)
        // give up after 10 seconds
        task.timeoutMillis = 10000L
        task.start()
        // Stored after start; onGeoLocationFinished takes the task from the event, not from this
        // field.
        geoTask = task
    }

    /**
     * Stops any detection, clears the home row's progress flag and redraws it, then opens home
     * search.
     */
    fun onHomeItemClicked(item: SearchItem) {
        cancelGeoRequest()
        if (item.removable) {
            item.removable = false
            selectSignal.fire(0)
        }
        startHomeSearch()
    }

    /**
     * Fixes home to this id with geolocation off and records it as the pending selection; the
     * caller must still call apply.
     */
    private fun setHomeId(locationId: String) {
        selectionPending = true
        selectedId = locationId
        locationManager().homeLocationId = locationId
        locationManager().isGeoLocationEnabled = false
    }

    private fun locationManager(): LocationManager2 {
        return locationManagerLazy.value
    }

    /**
     * Turns geolocation on and persists it. In geo mode it reports home at once and returns before
     * setting the pending selection. Otherwise it leaves home search or rebuilds the list, then
     * selects the home id.
     */
    private fun startLocationSearch() {
        locationManager().isGeoLocationEnabled = true
        locationManager().apply()
        showLocationHint = false
        if (geoLocationMode) {
            selectLocation(null, false)
            return
        }

        if (homeSearchMode.value) {
            enterDefaultState2()
        } else {
            refreshItems()
        }

        selectedId = locationManager().homeLocationId
        selectionPending = true
    }

    private fun requestLocationPermission(callback: SwitchableFragment) {
        val request = PermissionRequest(arrayOf(PermissionType.LOCATION))
        request.listener = callback
        permissionRequest.fire(request)
    }

    /**
     * The home row goes through the "#home" alias, so the properties page edits home itself; an
     * empty id throws.
     */
    private fun navigateToProperties(item: LocationItem) {
        val locationId = if (item.highlighted) "#home" else item.locationId
        if (locationId.length == 0) {
            throw RuntimeException("locationId can't be null")
        }
        val bundle = ParamsBundle()
        bundle.putString("extra_location_id", locationId)
        bundle.putBoolean("extra_is_home", item.highlighted)
        navigateSignal.fire(PageState(9, bundle))
    }

    private fun navigateToLocationSettings() {
        navigateSignal.fire(PageState(11))
    }

    /**
     * Start home search mode, main list is replaced with home search list.
     */
    private fun startHomeSearch() {
        p(TAG, "startHomeSearch")
        // The list is emptied; it is filled only by a later text search.
        homeSearchMode.value = true
        homeSignal.fire()
        title.value = LocalizedStrings.translate("Home")
        items.value = mutableListOf()
        resetSignal.fire()
        weatherSignal.fire()
    }

    /**
     * Outside geo mode the rows are: home, an extra row for the selected location, then recents,
     * then the ad row if added. Recents skip ids with no info, the geo location and the extra row.
     * Example: recents [A, B, C] with B selected, B not home and not favorite gives [home, B, A,
     * C].
     */
    private fun composeItemList2(): MutableList<SearchItem> {
        if (geoLocationMode) {
            return composeGeoItems()
        }

        val recents = locationManager().recentIds
        p("composeItemList(), recents...\n${recents}")

        val list = ArrayList<SearchItem>(recents.size)
        val homeItem = createHomeItem()
        // In read-only mode home loses its decorations; its menu is built again after the changes.
        if (readOnly) {
            homeItem.airport = false
            homeItem.isSelected = false
            homeItem.type = LocationType.NONE
            homeItem.items = buildMenuItems(homeItem)
        }
        list.add(homeItem)
        var overrideItem: LocationItem? = null
        // The extra row also needs the selected id to be known to the manager, and it is never
        // added on an emulator.
        if (homeItem.locationId != locationManager().selectedId && locationManager().containsId(locationManager().selectedId) &&
                locationManager().selectedId != "#home" && !(locationManager().recentInfos[locationManager().selectedId]?.isFavorite == true) && !DeviceInfo.isEmulator()) {
            // selected location that is neither home nor a favorite
            val info = LocationInfos.get(locationManager().selectedId)
            val overrideItem2 = LocationItem(info.id)
            overrideItem2.name = info.name ?: ""
            overrideItem2.target = true
            overrideItem2.isFavorite = false
            overrideItem2.selectable = false
            overrideItem2.hidden = true
            overrideItem2.airport = true
            overrideItem2.type = itemTypeFor(false)
            overrideItem2.items = buildMenuItems(overrideItem2)
            list.add(overrideItem2)
            overrideItem = overrideItem2
        }

        recents.forEach {
            val info2 = LocationInfos.find(it)
            if (info2 == null) {
                severe("collectRecents: info null for id $it")
                return@forEach
            }

            if (it == locationManager().geoLocation.locationId) {
                return@forEach
            }

            // skip override item, if present
            if (overrideItem != null && overrideItem.locationId == it) {
                return@forEach
            }

            val recent = LocationItem(it)
            recent.name = info2.name ?: ""
            recent.target = true
            // Favorites get a drag handle and stay selectable unless read-only; other recents get
            // the RECENT type and the airport flag.
            val favorite = (locationManager().recentInfos[it]?.isFavorite == true)
            if (favorite) {
                recent.type = LocationType.DRAG_HANDLE
            } else {
                recent.type = itemTypeFor(favorite)
            }
            recent.selectable = favorite && !readOnly
            recent.pinned = true
            recent.hidden = true
            recent.isFavorite = favorite
            recent.items = buildMenuItems(recent)
            recent.airport = !favorite
            if (favorite) {

                // Sent once for each favorite every time the list is composed.
                Analytics.sendEvent("favourite_location_weather_required", null)

                if (weatherVisible) {
                    loadWeatherForItem(recent)
                }
                // A local time subtitle is shown only when the favorite's time zone differs from
                // home's; checkNotNull throws if "#home" does not resolve.
                val time = info2.timeZone
                val homeId = checkNotNull(locationManager().resolveId("#home"))
                val homeInfo = LocationInfos.get(homeId)
                if (!readOnly && homeInfo.timeZone != time) {
                    val currentTime = TimeUtil.toLocalTime(App.currentTimeMs(), time)
                    recent.subtitle = TimeFormats.formatTime(TimeFormatOptions.current(), currentTime, false, true)
                }
            } else {
                recent.weather = null
                recent.isWeatherLoading = false
                recent.subtitle = null
            }

            // Read-only rows lose type, flags and subtitle, whatever was set above.
            if (readOnly) {
                recent.type = LocationType.NONE
                recent.airport = false
                recent.hidden = false
                recent.target = false
                recent.subtitle = null
            }
            list.add(recent)
        }
        return addAdItem(list)
    }

    /**
     * Holds at most one row: the detected location, with the country appended as "Name - Country"
     * when known; it is empty while no geo id is known.
     */
    private fun composeGeoItems(): MutableList<SearchItem> {
        val list = mutableListOf<SearchItem>()

        locationManager().geoLocation.locationId?.let { id ->
            val info = LocationInfos.get(id)
            val item = LocationItem(info.id)
            item.name = info.name ?: ""
            val state = info.serverInfo.countryName
            if (state != null) {
                item.name += " - $state"
            }
            item.target = false
            list.add(item)
        }
        return list
    }

    private fun onInfoLoadError(e: TaskEvent) {
        // The event and error are kept so resumePendingTask can retry; progress stays on screen.
        e.markSkipped()
        val error = infoTask?.error
        if (error != null) {
            showError(error)
        }
        lastEvent = e
        lastError = infoTask?.error
    }

    private fun onInfoLoadFinished(@Suppress("UNUSED_PARAMETER") callbackEvent: TaskEvent) {
        p(TAG, "onInfoLoadFinish")
        // On an error only progress is hidden, and infoTask stays set for a retry. Otherwise the
        // task is released, and a cancelled task stops here.
        val task = checkNotNull(infoTask)
        if (task.error != null) {
            hideProgress()
            return
        }
        task.onErrorSignal.removeListener(infoErrorHandler)
        infoTask = null
        if (task.isCancelled) {
            return
        }
        hideProgress()

        infoTask = null
        // pendingItem was set by onItemSelected before loadLocationInfo; checkNotNull throws if
        // the load finished without one.
        val item = checkNotNull(pendingItem)
        item.locationId = GeoIds.normalizeId(item.locationId)

        // In home search the loaded location becomes the fixed home and is reported with
        // includeNearby true.
        if (homeSearchMode.value) {
            setHomeId(item.locationId)
            selectLocation(item.locationId, true)
            return
        }

        selectItem(item)
    }

    private fun onSearchError(e: TaskEvent) {
        // searchTask stays set so resumePendingTask can retry the same task.
        val task = checkNotNull(searchTask)
        hideProgress()
        e.markSkipped()
        val error = task.error
        if (error != null) {
            showError(error)
            lastError = error
        }
        lastEvent = e
    }

    private fun onSearchFinished(@Suppress("UNUSED_PARAMETER") callbackEvent: TaskEvent) {
        val task = checkNotNull(searchTask)
        // After an error the task is kept for a retry. A run that failed with no error only
        // releases it.
        hideProgress()
        task.onErrorSignal.removeListener(searchErrorHandler)
        p(TAG, "onSuggestionsLoadFinish: success=${task.isSuccess}")
        if (task.error != null) {
            return
        }
        this.searchTask = null
        if (!task.isSuccess) {
            return
        }
        val list = checkNotNull(task.suggestions)
        p(TAG, "onSuggestionsLoadFinish: size=${list.size}")
        // An empty result only fires the message; the rows stay as cleared by onSearchTextChanged.
        if (list.size == 0) {
            // show no results message
            val query = lastQuery
            if (query != null) {
                val message = LocalizedStrings.formatString("Nothing was found for \"{0}\"", query)
                noResultsMessage.fire(message)
            }
        } else {
            // Each suggestion becomes a plain LocationItem; kind "AIRP" gets the airport type.
            val searchItems: MutableList<SearchItem> = list.mapTo(ArrayList(list.size)) { suggestion ->
                val locationItem = LocationItem(suggestion.locationId)
                locationItem.name = suggestion.name ?: ""
                locationItem.target = false
                locationItem.airport = false
                if (suggestion.kind == "AIRP") {
                    locationItem.type = LocationType.AIRPORT
                }
                locationItem.isSuggestion = true
                locationItem
            }
            searchResults = searchItems
            items.value = searchItems
            this.state.value = State.STATE_DEFAULT
        }
    }

    private fun onWeatherLoaded(locationId: String) {
        // The update is posted through App.threadController() rather than applied inside the
        // listener.
        App.threadController().post { applyWeatherLoaded(locationId) }
    }

    /**
     * A location no longer listed is ignored. Otherwise the row takes its fields from the cache
     * through loadWeatherForItem and is redrawn.
     */
    private fun applyWeatherLoaded(locationId: String) {
        val i = items.value
        var index = -1
        var k = 0
        for (item in i) {
            if (item is LocationItem && item.locationId == locationId) {
                index = k
                break
            }
            k++
        }
        if (index == -1) {
            return
        }
        d(TAG, "onWeatherLoadingFinished: $locationId, position=$index")
        loadWeatherForItem(i[index] as LocationItem)
        selectSignal.fire(index)
    }

    private fun setSearchTextInternally(query: String) {
        ignoreTextChange = true
        searchTextSignal.fire(query)
        ignoreTextChange = false
    }

    /**
     * The two position arguments are only logged. The real indices are looked up in items before
     * and after reloadRecents. Example: an item moving from row 3 to row 1 fires movedSignal [3,
     * 1], then redraws rows 3 and 1; an unmoved row is only redrawn.
     */
    private fun notifyRecentMoved(position1: Int, position2: Int, locationId: String) {
        p(TAG, "handleRecentMoved: " + locationId + "  " + position1 + " -> " + position2)
        var checkPos = -1
        var k = 0
        for (item in items.value) {
            if (item is LocationItem && item.locationId == locationId) {
                checkPos = k
                break
            }
            k++
        }

        reloadRecents()

        var newPos = -1
        k = 0
        for (item in items.value) {
            if (item is LocationItem && item.locationId == locationId) {
                newPos = k
                break
            }
            k++
        }
        if (newPos != checkPos) {
            movedSignal.fire(arrayOf(checkPos, newPos))
            selectSignal.fire(checkPos)
        }

        selectSignal.fire(newPos)
    }

    /**
     * Only acts when the first row is home; redraws it with progress off.
     */
    private fun clearHomeProgress() {
        ThreadUtil.assertMainThread()
        val list = items.value
        val home = if (list.isNotEmpty() && list[0].highlighted) list[0] as LocationItem else null
        if (home == null) {
            return
        }
        home.removable = false
        selectSignal.fire(0)
    }

    private fun selectLocation(location: String?, includeNearby: Boolean) {
        p(TAG, "selectLocationAndClose: id=${location}")
        // geoLocationMode forces includeNearby to true; a running info load is dropped before
        // reporting.
        val nearby2 = if (geoLocationMode) true else includeNearby
        cancelInfoLoad()

        // A null id means home: pending changes are applied first if dirty, and the result carries
        // no id.
        if (location == null) {
            if (dirty) {
                locationManager().apply()
            }
            homeSelected.fire(true)
            selectionResult.fire(LocationSearchResult(null, nearby2, dirty))
            return
        }

        homeSelected.fire(false)
        val params = LocationSearchResult(location, nearby2, dirty)
        params.showHints = geoLocationMode
        selectionResult.fire(params)
    }

    /**
     * A location with no known info (and not home) is loaded first; onInfoLoadFinished finishes
     * the pick. Otherwise the id is normalized; in home search it becomes home, else it is
     * selected.
     */
    fun onItemSelected(item: LocationItem) {
        p(TAG, "location selected: $item")
        cancelGeoRequest()
        var locationId = item.locationId
        if (LocationInfos.find(locationId) == null && !item.highlighted) {
            // wait until location info is loaded
            pendingItem = item
            loadLocationInfo(locationId)
            return
        }

        locationId = GeoIds.normalizeId(locationId)
        item.locationId = locationId
        if (homeSearchMode.value) {
            setHomeId(item.locationId)
            selectLocation(item.locationId, true)
            return
        }
        selectItem(item)
    }

    /**
     * Cancels the previous load and clears the rows and results, which also cancels any search,
     * then shows progress until the task finishes.
     */
    private fun loadLocationInfo(locationId: String) {
        p(TAG, "loadInfo: $locationId")
        cancelInfoLoad()
        clearResults()
        showProgress()
        val request = ServerLocationInfoRequest(locationId)
        request.clientItem = TAG
        CompositeTask()
        val task = LocationInfoLoadTask(request)
        task.userCanRetryAfterError = true
        task.onErrorSignal.addListener(infoErrorHandler)
        // The finish listener is added as dynamic, unlike the error listener.
        task.onFinishSignal.addDynamicListener(infoFinishHandler)
        infoTask = task
        task.manual = true
        task.start()
    }

    /**
     * If [item] is passed, select its location, otherwise interpret as home tapped.
     */
    private fun selectItem(item: LocationItem?) {
        if (item == null) {
            selectLocation(null, false)
            return
        }
        selectLocation(item.locationId, item.highlighted)
    }

    /**
     * Reports the same pending selection that back press reports outside search.
     */
    fun confirmSelection() {
        selectLocation(selectedId, selectionPending)
    }

    /**
     * Leaves home search, resets the title and view, rebuilds the list, drops any search and marks
     * search as inactive.
     */
    private fun enterDefaultState2() {
        p("enterDefaultState()")
        state.value = State.STATE_DEFAULT
        if (homeSearchMode.value) {
            homeSearchMode.value = false
        }
        updateTitle()
        resetSignal.fire()
        refreshItems()
        cancelSearch()
        if (expandedList) {
            weatherSignal.fire()
        } else {
            homeListSignal.fire()
        }
        searchActive = false
    }

    /**
     * The state is reset only outside home search mode.
     */
    private fun clearResults() {
        searchResults = null
        cancelSearch()
        clearItems()
        if (!homeSearchMode.value) {
            state.value = State.STATE_DEFAULT
        }
        updateTitle()
    }

    /**
     * All finish listeners are cleared before cancel, so onSearchFinished does not run for the
     * dropped task.
     */
    private fun cancelSearch() {
        val task = searchTask
        if (task != null) {
            p(TAG, "cancelSearch: task canceled")
            task.onFinishSignal.clear()
            task.cancel()
            searchTask = null
        }
        if (pendingSearch != null) {
            pendingSearch!!.cancelled = true
        }
        pendingSearch = null
    }

    /**
     * Must run on the main thread; the listener is removed before cancel so onGeoLocationFinished
     * is not called for it.
     */
    private fun cancelGeoRequest() {
        ThreadUtil.assertMainThread()
        val task1 = geoTask
        if (task1 != null) {
            p(TAG, "cancelGeoRequest: task cancelled")
            task1.onFinishSignal.removeListener(geoFinishHandler)
            task1.cancel()
            geoTask = null
        }
    }

    /**
     * Both listeners are detached before cancel, so neither handler runs for the dropped task.
     */
    private fun cancelInfoLoad() {
        if (infoTask != null) {
            p(TAG, "cancelInfoLoadTask: task cancelled")
        }
        val task = infoTask
        if (task == null) {
            return
        }

        task.onErrorSignal.removeListener(infoErrorHandler)
        task.onFinishSignal.removeListener(infoFinishHandler)
        task.cancel()
        infoTask = null
    }

    private fun onGeoLocationFinished(callbackEvent: TaskEvent) {
        // If the home row is gone the request is only dropped. A location renames home to "Home:
        // name" and sets its id, and with the "#home" alias selected it becomes the pending pick.
        // No location with an error shows a network notice.
        val task = callbackEvent.task as LocationRequestTask
        val location = task.locationInfo

        p(TAG, "onGeoLocationRequestFinished: location=${location?.id}")

        val home = if (items.value.isNotEmpty() && items.value[0].highlighted) items.value[0] as LocationItem else null

        // home detection was cancelled but a location still arrived
        if (home == null) {
            cancelGeoRequest()
            return
        }

        if (location != null) {
            home.name = formatHomePrefix() + (location.name ?: "")
            home.locationId = location.id
            if (locationManager().selectedId == "#home") {
                selectedId = home.locationId
                selectionPending = true
            }
        } else if (task.error != null) {
            val message = LocalizedStrings.translate("Network error, location information is not accessible. Because of this, the location cannot be selected now.")
            networkErrorSignal.fire(Notice(message, true))
        }

        // Every path ends with the task released and the home row's progress cleared and redrawn.
        cancelGeoRequest()
        home.removable = false
        selectSignal.fire(0)
    }

    /**
     * Example in English: "Home: "; filterRecents strips this prefix before matching.
     */
    private fun formatHomePrefix() = LocalizedStrings.translate("Home") + ": "

    /**
     * Same as onHomeItemClicked, but it goes through trackHome instead of opening home search.
     */
    fun onRecentItemClicked(item: SearchItem) {
        cancelGeoRequest()
        if (item.removable) {
            item.removable = false
            selectSignal.fire(0)
        }
        trackHome()
    }

    /**
     * Always returns true. Home search or an active search returns to the default list; otherwise
     * the pending selection is reported.
     */
    fun onBackPressed2(): Boolean {
        p("onBackPressed(), isInHomeSearchMode=$homeSearchMode")
        if (homeSearchMode.value) {
            enterDefaultState2()
            return true
        }
        if (searchActive) {
            enterDefaultState2()
            return true
        }
        selectLocation(selectedId, selectionPending)
        return true
    }

    /**
     * Flags and weather visibility are set before refreshItems, because createHomeItem reads
     * showLocationHint and composeItemList2 reads weatherVisible. In home search mode the list is
     * left empty.
     */
    fun onViewCreated() {
        ThreadUtil.assertMainThread()
        p(TAG, "onViewCreated")
        if (!homeSearchMode.value) {
            dirty = false
            viewCreated = true
            this.viewCreatedSignal.fire()
        }
        this.updateTitle()
        updateLocationFlags()
        updateWeatherVisibility()
        if (weatherVisible) {
            weatherCache.removeStaleEntries()
            weatherCache.signal.addListener(weatherHandler)
        }
        items.value.clear()
        if (!homeSearchMode.value) {
            // do not fill the items in home search mode
            refreshItems()
        }
    }

    fun onActionButtonClick() {
        if (actionButtonBlocked) {
            return
        }
        navigateSignal.fire(PageState(13))
    }

    /**
     * The ticker is subscribed only when it is not running, so refreshTimesAction is not added
     * twice; read-only lists never start it.
     */
    private fun refreshItems() {
        val list = composeItemList2()
        this.items.value = list
        if (!readOnly && !delayedTask.isRunning) {
            delayedTask.tickEvent.subscribe(refreshTimesAction)
            delayedTask.start()
        }
    }

    /**
     * Returns a copy. The ad row goes in at index 4 only for a non-unlimited, non-trial license
     * off the HUAWEI store, with 50 or more sessions or debugAds, and more than 4 rows. Example: 6
     * rows become 7, with the ad 5th.
     */
    private fun addAdItem(list: MutableList<SearchItem>): MutableList<SearchItem> {
        val list2 = ArrayList<SearchItem>(list)
        val manager = YoModel.licenseManager
        if (!manager.isUnlimited && !manager.isTrial && AppBuild.store != StoreType.HUAWEI &&
                (PrefsStore.activitySessionCount >= 50L || CoreConfig.debugAds) && list.size > 4) {
            val ad = LocationKey("ca-app-pub-0000000000000000/0000000000")
            list2.add(4, ad)
        }
        return list2
    }

    private fun updateTitle() {
        if (homeSearchMode.value) {
            this.title.value = LocalizedStrings.translate("Home")
        } else {
            this.title.value = LocalizedStrings.translate("Location Search")
        }
    }

    /**
     * The hint shows when geolocation is off (outside geo mode), or when it is on but permission
     * or network is missing.
     */
    private fun updateLocationFlags() {
        showLocationHint = !geoLocationMode && !locationManager().isGeoLocationEnabled
        val permissionGranted = LocationPermission.isGranted()
        val connected = DeviceInfo.isConnected()
        if (locationManager().isGeoLocationEnabled && (!permissionGranted || !connected)) {
            showLocationHint = true
        }
    }

    private fun detectHomeLocation() {
        detectHome2()
    }

    /** The search view's lookup button: the current location is detected for home. */
    fun requestHomeLookup() {
        detectHomeLocation()
    }

    private fun itemTypeFor(favorite: Boolean): LocationType {
        if (favorite) {
            return LocationType.FAVORITE
        }
        return LocationType.RECENT
    }

    /**
     * False on an empty list; otherwise whether row 0 is highlighted, which only the home row is.
     */
    private fun isFirstItemHome(): Boolean {
        val list = items.value
        if (list.isEmpty()) {
            return false
        }
        return list[0].highlighted
    }

    /**
     * Setting an unchanged value throws in debug mode and is otherwise reported and ignored. A
     * selected location that becomes a favorite is also added to recents, and the list is rebuilt
     * in place with its row redrawn. Other changes move the recent and report the move.
     * Unfavoriting cancels its weather load; the change is always applied.
     */
    private fun setFavorite(item: LocationItem, favorite: Boolean) {
        if (item.isFavorite == favorite) {
            val message = "Location ${item.locationId} already isFavorite=$favorite"
            if (CoreConfig.debugMode) {
                throw IllegalStateException(message)
            }
            CrashReporter.reportException(RuntimeException(message))
            return
        }

        this.dirty = true
        item.isFavorite = favorite
        item.type = itemTypeFor(favorite)
        val wasCurrentLocation = locationManager().selectedId == item.locationId
        val locationId = checkNotNull(item.locationId)
        if (favorite && wasCurrentLocation) {
            locationManager().setFavorite(locationId, true)
            locationManager().addRecent(locationId)
            notifyRecentMoved(0, 0, locationId)
            val current = composeItemList2()
            items.value.clear()
            items.value.addAll(current)
            var selectedIndex = -1
            var k = 0
            for (item2 in current) {
                if (item2 is LocationItem && item2.locationId == locationId) {
                    selectedIndex = k
                    break
                }
                k++
            }
            selectSignal.fire(selectedIndex)
        } else {
            val oldIndex = locationManager().recentIds.indexOf(locationId)
            locationManager().setFavorite(locationId, favorite)
            notifyRecentMoved(oldIndex, locationManager().recentIds.indexOf(locationId), locationId)
        }
        if (!favorite) {
            weatherCache.cancelLoad(locationId)
        }
        locationManager().apply()
    }

    /**
     * The home row starts detection instead. Other rows must not be favorites yet (check throws),
     * so this only adds favorites; removal goes through deleteLocation.
     */
    fun onFavoriteToggle(item: SearchItem) {
        val locationItem = item as LocationItem
        if (locationItem.highlighted) {
            detectHomeLocation()
            return
        }
        check(!locationItem.isFavorite)
        p(TAG, "make location favorite: ${locationItem.locationId}")
        setFavorite(locationItem, !locationItem.isFavorite)
    }

    /**
     * Returns on a null query. Nearby results, or the current home while geolocation is off, are
     * selected through the "#home" alias. In geoLocationMode the location also becomes the fixed
     * home and geolocation is turned off. A picked place that is not listed yet is added to the
     * locations, as the picker activity does.
     */
    fun applyResult(result: LocationSearchResult) {
        val locationId = result.query ?: return
        val selectNearby = result.includeNearby
        val yoModel = YoModel.locationManager
        val currentLocation = yoModel.homeId
        // Example: geolocation on, home "A", picking "A" keeps "A"; with geolocation off the same
        // pick selects "#home".
        var selectedLocation = if (selectNearby) "#home" else locationId
        if (selectedLocation == currentLocation && !yoModel.isGeoLocationEnabled) {
            selectedLocation = "#home"
        }
        if (geoLocationMode) {
            yoModel.homeLocationId = locationId
            if (yoModel.isGeoLocationEnabled) {
                yoModel.isGeoLocationEnabled = false
            }
        }
        if (!selectNearby && !yoModel.containsId(locationId)) {
            yoModel.addRecent(locationId)
        }
        yoModel.selectLocation(selectedLocation, selectedLocation == "#home")
        yoModel.apply()
    }

    /**
     * The error must carry a message; checkNotNull throws otherwise.
     */
    private fun showError(e: RsError) {
        p(TAG, "showError")
        this.errorMessage.fire(checkNotNull(e.message))
    }

    /**
     * The row is reset, then: a running load shows loading; no cached weather starts a load unless
     * the last one failed; stale weather is shown while a fresh load replaces it. Example: stale
     * weather and no error shows old data with loading on. For pinned rows the loading flag is
     * then cleared and the cache read again.
     */
    private fun loadWeatherForItem(item: LocationItem) {
        val locationId = item.locationId
        val isLoading = weatherCache.isLoading(locationId)
        val isError = weatherCache.needsReload(locationId)
        val weather = weatherCache.getWeather(locationId)
        item.weather = null
        item.isWeatherLoading = false
        if (isLoading) {
            item.isWeatherLoading = true
            return
        }
        d(TAG, "loading weather, recent: $locationId loading=$isLoading, error=$isError, hasWeather=${weather != null}, isUpdated=${weather != null && weather.isUpdated}")
        if (weather == null) {
            if (isError) {
                return
            }
            item.isWeatherLoading = true
            weatherCache.loadWeather(locationId)
        } else {
            item.weather = weather
            if (!weather.isUpdated) {
                if (isError) {
                    return
                }
                item.isWeatherLoading = true
                weatherCache.cancelLoad(locationId)
                weatherCache.loadWeather(locationId)
            }
        }
        if (!isLoading && item.isPinned) {
            d(TAG, "loadWeatherAndUpdateItem: task already finished: " + locationId)
            item.isWeatherLoading = false
            item.weather = weatherCache.getWeather(locationId)
        }
    }

    /**
     * Posted to the thread controller. Cancelling does not remove a queued run, so the cancelled
     * flag is checked. lastQuery is read when it runs, not when it is posted.
     */
    private inner class SearchTask : () -> Unit {
        var cancelled = false

        /**
         * Runs only if no newer text or cancelSearch flagged it.
         */
        override operator fun invoke() {
            if (!cancelled) {
                startSearch(lastQuery)
            }
        }
    }

    private fun startSearch(query: String?) {
        p(TAG, "search: " + query)
        // Any earlier task is dropped first; a null query starts nothing.
        cancelSearch()
        if (query == null) {
            return
        }
        // hasResults only decides whether progress is shown before the task is built.
        val minLength = TextKindClassifier.classify(query)
        val hasResults = query.length >= minLength && searchResults?.isNotEmpty() == true
        if (!hasResults) {
            showProgress()
        }
        val task = SuggestionsLoadTask(query)
        task.userCanRetryAfterError = true
        task.onErrorSignal.addListener(searchErrorHandler)
        task.onFinishSignal.addDynamicListener(searchFinishHandler)
        searchTask = task
        showProgress()
        task.start()
    }

    /**
     * The state is reset first. A failed search is retried before a failed info load, and only
     * when both lastEvent and lastError are set.
     */
    fun resumePendingTask() {
        state.value = State.STATE_DEFAULT
        if (searchTask != null && lastEvent != null && lastError != null) {
            showProgress()
            lastEvent?.errorCallback?.onRetry(true, true)
        } else if (infoTask != null && lastEvent != null && lastError != null) {
            showProgress()
            lastEvent?.errorCallback?.onRetry(true, true)
        }
    }

    /**
     * Navigation fires first; in home search mode back handling then returns to the default list.
     */
    fun onHomeButtonClick() {
        val state = PageState(12)
        navigateSignal.fire(state)
        if (homeSearchMode.value) {
            onBackPressed2()
        }
    }

    /**
     * Rebuilds the rows in place rather than assigning a new list.
     */
    private fun reloadRecents() {
        val newList = composeItemList2()
        items.value.clear()
        items.value.addAll(newList)
    }

    /**
     * The positions are indices in recentIds; their list rows are looked up before the move.
     * Example: home in row 0 and recents [A, B, C] in rows 1 to 3, moving 0 to 2 fires [1, 3].
     */
    fun onRecentMoved(localPosition: Int, targetPosition: Int) {
        val oldListIndex = findListIndex(localPosition)
        val newListIndex = findListIndex(targetPosition)
        locationManager().moveRecent(localPosition, targetPosition)
        locationManager().apply()
        reloadRecents()
        movedSignal.fire(arrayOf(oldListIndex, newListIndex))
    }

    /**
     * Matches rows by label against the recent id; throws if the recent is not listed.
     */
    fun findListIndex(recentIndex: Int): Int {
        val targetId = locationManager().recentIds.get(recentIndex)
        var k = 0
        for (item in items.value) {
            if (item.label == targetId) {
                return k
            }
            k++
        }
        throw IllegalStateException("recentIndex not found, value=$recentIndex, locationId=$targetId")
    }

    private fun clearItems() {
        items.value = ArrayList()
    }

    /**
     * The reverse of findListIndex; throws if the row's label is not a recent.
     */
    fun findRecentIndex(index: Int): Int {
        val locationId = items.value.get(index).label
        val i = locationManager().recentIds.indexOf(locationId)
        if (i == -1) {
            throw IllegalStateException("recent not found, index=$index, locationId=$locationId")
        }
        return i
    }

    fun setExpandedList(value: Boolean) {
        expandedList = value
    }

    /**
     * Only homeSearchStarted is saved; onRestoreState expects the same key.
     */
    fun onSaveState(outState: MutableMap<String, Any>) {
        outState.put(KEY_HOME_SEARCH_STARTED, homeSearchStarted)
    }

    /**
     * Rebuilds home only in the default state with home in row 0, when geolocation is on or a
     * detection was waiting for network.
     */
    fun refreshHomeItem() {
        if ((locationManager().isGeoLocationEnabled or homeDetectPending) && state.value == State.STATE_DEFAULT && isFirstItemHome()) {
            homeDetectPending = false
            replaceHomeItem()
        }
    }

    /**
     * Must run on the main thread; flags are updated before the rebuild because home rows read
     * them.
     */
    fun refresh() {
        ThreadUtil.assertMainThread()
        updateLocationFlags()
        refreshItems()
    }

    fun stopSearch() {
        cancelSearch()
    }

    /**
     * The ticker and the weather listener are released, but tasks keep running until dispose.
     */
    fun onViewDestroyed() {
        destroySignal.fire()
        if (delayedTask.isRunning) {
            delayedTask.stop()
        }
        delayedTask.tickEvent.clear()
        weatherCache.signal.removeListener(weatherHandler)
        searchActive = false
    }

    /**
     * Must run on the main thread; it clears observers and signals, cancels every task, and
     * releases the weather cache and the ticker.
     */
    fun dispose() {
        ThreadUtil.assertMainThread()
        items.clear()
        state.clear()
        title.clear()
        homeSelected.clear()
        noResultsMessage.clear()
        errorMessage.clear()
        infoSignal.clear()
        menuSignal.clear()
        resetSignal.clear()
        selectSignal.clear()
        deletedSignal.clear()
        undoSignal.clear()
        movedSignal.clear()
        weatherSignal.clear()
        homeListSignal.clear()
        networkErrorSignal.clear()
        navigateSignal.clear()
        selectionResult.clear()
        permissionRequest.clear()
        locationSignal.clear()
        searchTextSignal.clear()
        itemRemovedListener = null
        cancelInfoLoad()
        cancelGeoRequest()
        cancelSearch()
        permissionRequest.clear()
        weatherCache.dispose()
        weatherCache.signal.clear()
        if (delayedTask.isRunning) {
            delayedTask.stop()
        }
    }

    /**
     * The map must hold the key written by onSaveState; the Boolean cast throws otherwise.
     */
    fun onRestoreState(savedInstanceState: Map<String, Any?>) {
        homeSearchStarted = savedInstanceState[KEY_HOME_SEARCH_STARTED] as Boolean
        if (homeSearchStarted) {
            p(TAG, "onRestoreInstanceState: isHomeSearchStarted=" + homeSearchStarted)
        }
    }

    /**
     * User typed in the search text field.
     */
    fun onSearchTextChanged(text: String) {
        // Only non-empty text is trimmed; lastQuery and any queued search are dropped before the
        // new text is handled.
        val query = if (text.length > 0) {
            text.trim()
        } else text
        p(TAG, "onSearchTextChanged: $query")
        lastQuery = null
        if (pendingSearch != null) {
            pendingSearch!!.cancelled = true
        }
        pendingSearch = null
        val minLength = TextKindClassifier.classify(query)
        // Empty text outside home search restores the default list. Text shorter than the
        // classifier's minimum filters listed rows, or in home search just clears. Longer text
        // posts a SearchTask.
        val searchCancelled = (query.length == 0 && !homeSearchMode.value)
        searchActive = !searchCancelled
        if (searchCancelled) {
            // restore the default list
            refreshItems()
        } else if (query.length < minLength && !homeSearchMode.value) {
            // filter the listed locations only
            clearResults()
            filterRecents(query)
        } else if (query.length < minLength && homeSearchMode.value) {
            clearResults()
        } else {
            clearItems()
            lastQuery = query
            pendingSearch = SearchTask()
            // Text set by the controller is searched at once; typed text waits searchDelayMs, so
            // quick typing starts only one search.
            if (ignoreTextChange) {
                App.threadController().post(pendingSearch!!)
            } else {
                App.threadController().postAfter(pendingSearch!!, searchDelayMs)
            }
        }
    }

    /**
     * Builds a fresh list and keeps rows whose name contains the query, ignoring case, with type
     * and selection cleared. Example: "par" matches "Home: Paris" as "paris".
     */
    private fun filterRecents(query: String) {
        val found = mutableListOf<SearchItem>()
        val itemList = composeItemList2()
        val lowerCaseQuery = query.lowercase()

        itemList.forEach { item ->
            if (item is LocationItem) {
                var name = item.name
                if (item.highlighted) {
                    // the home prefix is not part of the location name
                    name = name.replace(formatHomePrefix(), "")
                }
                item.type = LocationType.NONE
                item.isSelected = false
                name = name.lowercase()
                if (name.contains(lowerCaseQuery)) {
                    found.add(item)
                }
            }
        }
        items.value = found
    }

    /**
     * A favorite is only unfavorited and stays listed. Other rows are removed from recents and
     * from the list in place, without apply.
     */
    fun onItemSwiped(position: Int) {
        p(TAG, "onLocationItemSwiped: $position")
        val list = items.value
        val item = list.get(position) as LocationItem
        if (item.isFavorite) {
            deleteLocation(item)
        } else {
            val index = findRecentIndex(position)
            locationManager().removeRecent(index)
            list.removeAt(position)
            if (itemRemovedListener != null) {
                itemRemovedListener!!(position, item)
            }
        }
        dirty = true
    }

    private fun onDeleteMenuItem(item: LocationItem) {
        p(TAG, "onDeleteMenuItemSelected: " + item.locationId)
        deleteLocation(item)
    }

    /** Removes a favorite from favorites, otherwise removes the location from recents. */
    private fun deleteLocation(item: LocationItem) {
        // The position is taken before removeRecent rebuilds the rows, so the listener gets the
        // row's old place.
        if (item.isFavorite) {
            p(TAG, "removing location from favorites: " + item.locationId)
            setFavorite(item, false)
        } else {
            p(TAG, "removing from recents $item")
            val locationId = checkNotNull(item.locationId)
            val position = indexOfLocation(locationId)
            removeRecent(findRecentIndex(position))
            items.notifyChange()
            if (itemRemovedListener != null) {
                itemRemovedListener!!(position, item)
            }
        }
    }

    /**
     * Removes by recent index, persists, rebuilds the rows and marks the change.
     */
    fun removeRecent(index: Int) {
        locationManager().removeRecent(index)
        locationManager().apply()
        reloadRecents()
        dirty = true
    }

    /**
     * Runs on each ticker tick; rows with a non-null extra get their time recomputed and redrawn.
     */
    private fun refreshTimes() {
        items.value.forEachIndexed { i, locItem ->
            if (locItem is LocationItem && locItem.extra != null) {
                updateItemTime(locItem)
                selectSignal.fire(i)
            }
        }
    }

    private fun updateItemTime(item: LocationItem) {
        val info = LocationInfos.get(item.locationId)
        item.subtitle = TimeFormats.formatTime(TimeFormatOptions.current(), TimeUtil.toLocalTime(App.currentTimeMs(), info.timeZone), false, true)
    }

    /**
     * A position past the end appends. With 3 items, position 5 adds the item last, and the
     * recent goes before the next listed recent, or last.
     */
    fun onUndoDeletion(position: Int, item: LocationItem) {
        p(TAG, "onUndoDeletionClick: idx=$position, location=${item.locationId}")
        // The recent slot is found from the rows at or after position before the item is put back.
        locationManager().insertRecent(recentIndexForUndo(position), item.locationId)
        val index = if (position > items.value.size - 1) -1 else position
        if (index >= 0) {
            items.value.add(index, item)
        } else {
            items.value.add(item)
        }
        undoSignal.fire(position)
    }

    /**
     * Uses the first recent listed at or after position, or appends. Example: rows [home, A, C],
     * recents [A, C], undo B at 2 finds C at 1, giving [A, B, C].
     */
    private fun recentIndexForUndo(position: Int): Int {
        val recentIds = locationManager().recentIds
        for (k in position until items.value.size) {
            val i = recentIds.indexOf(items.value[k].label)
            if (i != -1) {
                return i
            }
        }
        return recentIds.size
    }

    /**
     * Must run on the main thread. A home change marks a pending selection and rebuilds; a rename
     * rebuilds in place and redraws the renamed row.
     */
    fun onLocationPropertiesFinish(result: LocationEditState) {
        ThreadUtil.assertMainThread()
        val locationId = result.id
        val homeChanged = result.homeChanged
        val renamed = result.renamed
        p(TAG, "onLocationPropertiesFinish: location=$locationId, homeChanged=$homeChanged, renamed=$renamed")
        if (homeChanged) {
            selectionPending = true
            updateLocationFlags()
            refreshItems()
            return
        }
        if (renamed) {
            val list = composeItemList2()
            val resolvedId = locationManager().resolveId(locationId)
            var index = -1
            var k = 0
            for (item in list) {
                if (item is LocationItem && resolvedId == item.locationId) {
                    index = k
                    break
                }
                k++
            }
            items.value.clear()
            items.value.addAll(list)
            selectSignal.fire(index)
        }
    }

    /**
     * Only weather visibility follows at once; rows change on the next rebuild.
     */
    fun setReadOnly(value: Boolean) {
        if (readOnly == value) {
            return
        }
        readOnly = value
        updateWeatherVisibility()
    }

    fun setPermissionChecker(value: PermissionManager) {
        permissionChecker = value
    }

    fun setLocationPermissionRequested(value: Boolean) {
        locationPermissionRequested = value
    }

    fun setItemRemovedListener(listener: ((Int, LocationItem) -> Unit)?) {
        itemRemovedListener = listener
    }

    /** Replaces the home item at the top of the list with a freshly created one. */
    private fun replaceHomeItem() {
        // Callers must ensure the list is not empty; refreshHomeItem checks that row 0 is home
        // first.
        val newHome = createHomeItem()
        // re-add home to the list
        val items = items.value
        items.removeAt(0)
        if (items.isEmpty()) {
            items.add(newHome)
        } else {
            items.add(0, newHome)
        }
        selectSignal.fire(0)
    }

    /**
     * Starts from the resolved "#home" id. With geolocation on, homeLocationId (if set) is used
     * and the type is GEO_LOCATION. checkNotNull throws if "#home" does not resolve.
     */
    private fun createHomeItem(): LocationItem {
        var actualId: String = checkNotNull(locationManager().resolveId("#home"))
        val homeItem = LocationItem(actualId)
        homeItem.type = LocationType.TARGET
        homeItem.title = LocalizedStrings.translate("\"Home\" is opened on app launch")

        val showCurrentLocation = locationManager().isGeoLocationEnabled
        if (showCurrentLocation) {
            val id = locationManager().homeLocationId
            if (id != null) {
                actualId = id
            }
            homeItem.type = LocationType.GEO_LOCATION
        }

        val info = LocationInfos.get(actualId)
        homeItem.name = formatHomePrefix() + (info.name ?: "")
        homeItem.target = !readOnly
        homeItem.highlighted = true
        homeItem.airport = !showCurrentLocation
        // shows progress on the home item while the location is being detected
        if (!showCurrentLocation && geoTask != null) {
            homeItem.removable = true
        }
        // The hint shows only on a fixed home. The link uses the longer "Change \"Home\"" label
        // only when the current locale translates it.
        homeItem.isSelected = !showCurrentLocation && showLocationHint
        if (homeItem.isSelected) {
            homeItem.description = LocalizedStrings.translate("Use current location")
            homeItem.originalType = LocationType.GEO_LOCATION
            val changeHome = LocalizedStrings.lookupInCurrentLocale("Change \"Home\"")
            if (changeHome == null) {
                homeItem.linkText = LocalizedStrings.translate("Change")
            } else {
                homeItem.linkText = LocalizedStrings.translate("Change \"Home\"")
            }
        }
        homeItem.items = buildMenuItems(homeItem)
        return homeItem
    }

    /**
     * Ids match onMenuItemSelected. Example: home gets Change and Properties; a hidden recent gets
     * Delete, Properties and Set as Home.
     */
    private fun buildMenuItems(item: LocationItem): MutableList<MenuItemModel> {
        val menuModels = mutableListOf<MenuItemModel>()
        if (item.highlighted) {
            menuModels.add(MenuItemModel(0,
                    LocalizedStrings.translate("Change")))
        }
        if (item.hidden) {
            menuModels.add(MenuItemModel(1,
                    LocalizedStrings.translate("Delete")))
        }
        menuModels.add(MenuItemModel(2,
                LocalizedStrings.translate("Properties")))
        if (!item.highlighted) {
            menuModels.add(MenuItemModel(3,
                    LocalizedStrings.translate("Set as Home")))
        }
        return menuModels
    }

    companion object {
        private const val TAG = "LocationSearchController"
        private const val KEY_HOME_SEARCH_STARTED = "KEY_HOME_SEARCH_STARTED"
    }
}
