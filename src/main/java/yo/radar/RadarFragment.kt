/*
 * Hosts a radar map screen. It reads location and endpoint arguments, builds a map, and once the
 * map is ready wires a tile overlay controller that animates radar frames over it, together with a
 * timeline seek bar, play buttons, a precipitation legend and a strip of weather cells. Arguments
 * are read in onCreate through a posted task, views and the weather-cell loader are set up in
 * onViewCreated, the map is loaded asynchronously in onStart, and onMapReady then builds the web
 * client, request factory and overlay controller and subscribes to their events. Tile status and
 * weather-cell load state both feed updateTimeBarState, which picks the seek bar state from their
 * combination. Two touch layers sit over the views: one turns touches on the bottom controls into
 * timeline scrubbing, the other catches taps on tiles that failed to load and hands them to the
 * overlay controller.
 */
package yo.radar

import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.roundToInt
import rs.core.CoreConfig
import rs.core.android.DebugChecks
import rs.core.locale.LocalizedStrings
import rs.core.logInfo
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.system.LocationPermission
import rs.core.time.TimeUtil
import rs.lib.RsSystemContext
import rs.lib.android.extensions.view.doOnGlobalLayout
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.extensions.view.tintProgressBar
import rs.lib.android.map.MapFactory
import rs.lib.android.util.BundleUtils
import rs.lib.android.util.ContextUtils
import rs.lib.android.util.DimenUtil
import rs.lib.mp.map.GeoPoint
import rs.lib.mp.map.MpMap
import rs.lib.mp.map.MapMarkerOptions
import rs.lib.mp.map.MapProjection
import rs.lib.mp.map.ScreenPoint
import rs.lib.util.Strings
import rs.weather.radar.RadarCredentials
import rs.weather.radar.foreca.ForecaAuthSource
import rs.weather.radar.foreca.ForecaRadarProvider
import rs.weather.radar.foreca.ForecaWebClient
import rs.weather.radar.map.TileScreenBounds
import rs.weather.radar.request.TileRequestFactory
import rs.weather.radar.tile.RadarRegion
import rs.weather.radar.tile.RadarSource
import rs.weather.radar.tile.RegionResolver
import rs.weather.radar.tile.StatefulTileParams
import rs.weather.radar.tile.TileOverlayController
import rs.weather.radar.tile.TimeMoment
import rs.weather.radar.tile.repository.TileLoadState
import rs.weather.radar.utils.RadarLog
import yo.app.R
import yo.app.view.ads.AndroidBannerController
import yo.core.location.LocationInfos
import yo.core.location.LocationSelector
import yo.host.HostApp
import yo.lib.AppServices
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.AuthenticationData
import yo.lib.mp.model.radar.YoRadar
import yo.os.resources.BoolIds
import yo.os.resources.ColorIds
import yo.os.resources.DimenIds
import yo.os.resources.DrawableIds
import yo.os.resources.RawIds
import yo.os.resources.TextIds
import yo.radar.utils.RadarUtils
import yo.radar.view.CellLabel
import yo.radar.view.MapTouchInterceptView
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar
import yo.radar.view.TimeLineSeekBar
import yo.radar.weathercells.WeatherCellsController
import yo.ui.YoFragment
import yo.ui.util.ViewAnimations
import yo.viewmodel.ViewState
import yo.viewmodel.ViewStatus
import java.util.UUID

/**
 * The Radar Fragment.
 */
class RadarFragment : YoFragment() {

    /**
     * Set to true at the end of onMapReady's setup steps and back to false in onDestroyView;
     * onStart only starts an asynchronous map load while it is false, so a restart after onStop
     * does not create a second map.
     */
    private var mapReady: Boolean = false
    private lateinit var map: MpMap
    /**
     * Taken from the map in onMapReady; used to convert between screen points and geographic
     * points when hit-testing tile touches.
     */
    private lateinit var mapProjection: MapProjection

    /**
     * Created only in onMapReady, so callbacks that can run earlier or after teardown check
     * isInitialized before using it.
     */
    private lateinit var tileOverlayController: TileOverlayController

    private lateinit var controlBar: RadarTimeControlBar
    /**
     * Points at separatePlayButton in portrait; bindViews switches it to the control bar's own
     * button in landscape. All play/pause state changes go through this field.
     */
    private lateinit var playButton: RadarPlayButton
    private lateinit var separatePlayButton: RadarPlayButton
    private lateinit var myLegendSection: View

    /**
     * Default region and API version, both replaced by loadArguments: the region comes from
     * RegionResolver and the version ends up 0 only for the United States when the remote flag is
     * off.
     */
    private var locationCategory: RadarRegion = RadarRegion.UNITED_STATES
    private var radarApiVersion = 1
    private var authEnabled: Boolean = false
    private lateinit var apiBaseUrl: String
    /**
     * Location whose weather cells and region are used; set by loadArguments either from the
     * explicit argument or from the home location id.
     */
    private lateinit var resolvedLocationId: String

    /**
     * Mirrors onStart/onStop so a banner controller created later, in a layout callback, starts
     * with the correct stopped state.
     */
    private var stopped = true
    /**
     * Starts as the argument coordinates, or their defaults, and may be replaced in loadArguments
     * by geolocation or home coordinates; the map camera and the location marker use it in
     * onMapReady.
     */
    lateinit var userLocation: GeoPoint
    private lateinit var timeBadge: TextView
    private var bannerController: AndroidBannerController? = null
    /**
     * Set at the start of onDestroyView; setTimelineProgress and onTimelineProgressChanged return
     * early once it is true, because overlay frame events can still arrive during teardown.
     */
    private var destroyed = false

    private lateinit var weatherCellsController: WeatherCellsController

    private lateinit var mapTouchInterceptView: MapTouchInterceptView
    /**
     * Tile that was in the error state under the finger when a map touch was intercepted;
     * onInterceptedTileTouchUp reads it, requires it to be set, and clears it.
     */
    private var pendingInterceptTile: StatefulTileParams? = null
    /**
     * Kept in a field so the same lambda instance is installed on the intercept view in onMapReady
     * and removed in onDestroyView.
     */
    private val touchHandler: (MotionEvent) -> Boolean = { ev: MotionEvent ->
        interceptTileTouch(ev)
    }
    /**
     * The bottom touch layer configured in onViewCreated; updateLegendLayout resizes it to match
     * the controls beneath it.
     */
    private lateinit var timeControlTouchInterceptor: View

    init {
        // The fragment is rebuilt on configuration changes, so orientation-dependent choices such
        // as badge, legend and play button are made again for the new layout.
        retainInstance = false
        logTag = "RadarFragment"
    }

    /**
     * Runs on a global layout pass of the bottom section, registered in bindViews, because the
     * cells bar needs its measured size before the controller can apply cells to it.
     */
    private fun attachWeatherCellsTo(bar: TimeLineSeekBar) {
        val cellsBar = bar.weatherCellsBar
        weatherCellsController.applyToBar(cellsBar)
        cellsBar.requestLayout()
    }

    private fun initWeatherCells() {
        weatherCellsController = WeatherCellsController()
        // In landscape the controller leaves a left column free.
        weatherCellsController.reserveLeftColumn = isLandscape()
        val locationSelector = LocationSelector(YoModel.locationManager, "radar")
        // Selects resolvedLocationId, so loadArguments must already have run; otherwise reading
        // the lateinit field throws. The selector is later asked for the current location's time
        // zone.
        locationSelector.selectLocationAsync(resolvedLocationId)
        weatherCellsController.location = locationSelector
        // Every load-state change of the weather cells recomputes the seek bar state, so weather
        // and tile loading are reconciled in one place.
        weatherCellsController.loadState.add { updateTimeBarState() }
        weatherCellsController.loadWeather()
    }

    /**
     * requireView throws if the view is not created or has been destroyed, so this helper is only
     * usable between onViewCreated and onDestroyView.
     */
    private fun findView(id: Int): View = requireView().findViewById(id)

    private fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Banners are added only when this is false and the screen is in portrait.
     */
    private fun hasUnlimitedLicense(): Boolean {
        val licenseManager = YoModel.licenseManager
        return licenseManager.isUnlimited
    }

    /**
     * Returns true if the touch lies outside the play button.
     */
    private fun isTouchOutsidePlayButton(event: MotionEvent): Boolean {
        // Both the global visible rect and rawX/rawY are in screen coordinates, so the test stays
        // correct whichever parent the play button sits in.
        val rect = Rect()
        playButton.getGlobalVisibleRect(rect)
        return !rect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * Called when the user touches the map.
     * @return true if the touch hits a tile that failed to load
     */
    private fun interceptTileTouch(ev: MotionEvent): Boolean {
        // The map projection is fed view-relative coordinates (x, y), while the later bounds test
        // uses raw screen coordinates (rawX, rawY).
        val screenLocation = Point()
        screenLocation.set(ev.x.roundToInt(), ev.y.roundToInt())

        val latLng = mapProjection.fromScreenLocation(ScreenPoint(screenLocation.x, screenLocation.y))
        val bounds = map.visibleRegion.bounds

        // The visible bounds narrow the search to tiles currently on screen; only a hit whose tile
        // is in STATE_ERROR can be intercepted, and a touch on a loaded tile falls through to the
        // map.
        val params = tileOverlayController.findTouchedTile(latLng, bounds)
        if (params != null && params.state == TileLoadState.STATE_ERROR) {
            RadarLog.info("YoRadar::RadarFragment", "hasInterceptingTile: tile=${params}")
            // A second check against the tile's computed screen rectangle confirms the finger is
            // actually inside the failed tile before the touch is taken and the tile is remembered
            // for the matching up event.
            if (TileScreenBounds.computeScreenBounds(mapProjection, params.base).contains(ev.rawX, ev.rawY)) {
                pendingInterceptTile = params
                RadarLog.info("YoRadar::RadarFragment", "intercepting tile touch")
                return true
            }
        }
        return false
    }

    /**
     * Runs once, registered with addOnce in onViewCreated. Builds the request chain web client,
     * provider, request factory and overlay controller, subscribes every fragment handler to the
     * controller's events, and only then calls showOverlays, so events produced by the first load
     * reach these handlers.
     */
    private fun onMapReady(map: MpMap) {
        this.map = map
        map.uISettings.zoomControlsEnabled = false

        mapProjection = map.mapProjection
        if (this.resources.getBoolean(BoolIds.useCustomMapStyle)) {
            map.loadStyle(RawIds.mapStyle)
        }

        // Centres the map on the user location at zoom level 6.
        map.moveCamera(userLocation, 6)

        RadarLog.debug("YoRadar::RadarFragment", "onMapReady: locationCat=%s", locationCategory)
        mapReady = true

        val lat = userLocation.latitude;
        val long = userLocation.longitude;
        val position: GeoPoint = GeoPoint(lat, long);
        val drawable: Int = DrawableIds.locationMarker;
        val markerOptions: MapMarkerOptions = MapMarkerOptions(drawable, position, 0.9F);
        map.addMarkerFromResource(markerOptions)

        val webClient = ForecaWebClient(apiBaseUrl)
        // With authentication enabled, every request for credentials receives a freshly built
        // AuthenticationData timestamped with the current time and an expiry of 24 * 3600.
        if (authEnabled) {
            val source = object : ForecaAuthSource {
                override fun getAuthentication(): AuthenticationData {
                    val authData = AuthenticationData()
                    authData.accessToken = UUID.randomUUID().toString()
                    authData.expiresIn = 24 * 3600
                    authData.timestamp = System.currentTimeMillis()
                    return authData
                }
            }
            webClient.setAuthSource(source)
        }

        val radarProvider = ForecaRadarProvider(webClient)
        // The map reports whether transparency has to be applied to tile images; the request
        // factory receives that flag.
        val applyTransparencyToTiles = map.applyTransparencyToTiles
        val requestFactory = TileRequestFactory(radarProvider, applyTransparencyToTiles)
        tileOverlayController =
            TileOverlayController(map, locationCategory, radarApiVersion, requestFactory)
        // Two tile styles are installed: one for normal tiles and one, created with the true flag,
        // for tiles still loading.
        tileOverlayController.setTileBytes(RadarUtils.instance.createTileStyle(requireActivity(), false))
        tileOverlayController.setLoadingTileBytes(RadarUtils.instance.createTileStyle(requireActivity(), true))
        // Each animation frame moves the seek bar; that progress change then reaches
        // onTimelineProgressChanged through the listener set in updateTimelineValues.
        tileOverlayController.frameEvent.add { position: Int ->
            setTimelineProgress(position)
        }
        tileOverlayController.stopEvent.add { onPlaybackStopped() }
        tileOverlayController.initialLoadFinished.add { onInitialLoadFinished() }
        tileOverlayController.setZoomListener { zoom: Int -> setZoomToast((zoom)) }

        // From here on, every touch on the map first passes through interceptTileTouch; returning
        // true keeps the gesture away from the map.
        mapTouchInterceptView.touchHandler = touchHandler
        mapTouchInterceptView.touchEvent.add { onInterceptedTileTouchUp(it) }
        tileOverlayController.tileEvents.add { onTileLoadingStarted(it) }
        tileOverlayController.loadingEvent.add { onTileLoadingFinished() }
        tileOverlayController.getStatusEvent().add { onTileLoadingState(it) }

        tileOverlayController.showOverlays()

        // The buttons below are debug controls wired straight to controller operations;
        // onViewCreated shows the debug_info view only in debug builds.
        findView(R.id.reset_tiles).setOnClickListener { tileOverlayController.resetCurrentOverlay() }
        findView(R.id.show_debug_tiles).setOnClickListener { tileOverlayController.toggleDebugOverlay() }

        findView(R.id.zoom_in)
            .setOnClickListener { tileOverlayController.zoomIn() }
        findView(R.id.zoom_out)
            .setOnClickListener { tileOverlayController.zoomOut() }

        // Turns off the request factory's cache for later tile requests.
        findView(R.id.test1).setOnClickListener {
            tileOverlayController.requestFactory.useCache = false
        }

        findView(R.id.dump_state).setOnClickListener {
            tileOverlayController.dumpState()
        }
    }

    /**
     * Called when the controller stops playback on its own, so the badge is hidden and the button
     * is returned to its play action without user input.
     */
    private fun onPlaybackStopped() {
        hideTimeBadge()
        playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
    }

    private fun onInitialLoadFinished() {
        // Shows the badge for whatever frame the seek bar sits on once the first load completes.
        updateTimeBadge(controlBar.getTimeLineSeekBar().seekBarWithLabel.progress)
    }

    private fun setZoomToast(zoom: Int) {
        if (CoreConfig.isDevMode) {
            Toast.makeText(activity, "Zoom changed to " + zoom, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Completes an interception begun in interceptTileTouch. The tile is acted on only if the
     * finger is still inside its screen bounds, so dragging off the tile cancels; checkNotNull
     * throws if this arrives without a pending tile.
     */
    private fun onInterceptedTileTouchUp(ev: MotionEvent) {
        val params = checkNotNull(pendingInterceptTile)
        if (TileScreenBounds.computeScreenBounds(mapProjection, params.base).contains(ev.rawX, ev.rawY)) {
            tileOverlayController.onTileTouched(params)
        }
        pendingInterceptTile = null
    }

    private fun onTileLoadingStarted(it: String) {
        RadarLog.debug("YoRadar::RadarFragment", "onLoadingStarted: %s", it)
        setProgressVisible(true)
    }

    private fun onTileLoadingFinished() {
        RadarLog.debug("YoRadar::RadarFragment", "onLoadingFinished")
        setProgressVisible(false)
    }

    /**
     * Success rebuilds the timeline. On error the method returns if the fragment is no longer
     * attached to an activity; otherwise it hides progress, marks the seek bar as failed, and
     * posts the toast to the control bar's queue so it is shown after the current work.
     */
    private fun onTileLoadingState(it: ViewState) {
        if (it.isSuccess) {
            updateTilesState()
        } else if (it.isError) {
            if (activity == null) {
                return
            }
            setProgressVisible(false)
            controlBar.getTimeLineSeekBar().setState(TimeLineSeekBar.State.ERROR)
            controlBar.post { showNetworkErrorToast() }
        }
    }

    private fun showNetworkErrorToast() {
        val toastText = "Network error"
        // The fixed English text goes through the translator, so the toast appears localised.
        val toast = Toast.makeText(activity, LocalizedStrings.translate(toastText), Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * The views are looked up again on every call, so it may only run while the view exists; the
     * bar is tinted and the background recoloured each time, not once.
     */
    private fun setProgressVisible(visible: Boolean) {
        val bar = findView(R.id.progress_bar) as ProgressBar
        bar.tintProgressBar(TextIds.progressTint)
        bar.setVisibleOrGone(visible)

        val background = findView(R.id.horizontal_progress_section)
        background.setBackgroundColor(ContextCompat.getColor(requireContext(), ColorIds.accent))
    }


    /**
     * Reverses the array in place by swapping ends towards the middle. Example: with 10 colours, i
     * runs 0..4 and swaps 0↔9, 1↔8 up to 4↔5; with 3 colours only 0↔2 swap and the middle stays.
     * The caller's array is modified, not copied.
     */
    private fun reverseIfRtl(colors: IntArray) {
        val rtl = resources.getBoolean(BoolIds.isRtl)
        if (rtl) {
            for (i in 0 until colors.size / 2) {
                val temp = colors[colors.size - 1 - i]
                colors[colors.size - 1 - i] = colors[i]
                colors[i] = temp
            }
        }
    }

    /**
     * Each of the three legend sections receives a left-to-right gradient from its colour array
     * and a translated title. The arrays are built afresh on every call, so the in-place RTL
     * reversal never applies twice to the same array.
     */
    private fun setupLegend(view: View) {
        val ids = intArrayOf(R.id.section_1, R.id.section_2, R.id.section_3)
        val colors = arrayOf(
            intArrayOf(
                0xff00e182.toInt(),
                0xff00c855.toInt(),
                0xff00a541.toInt(),
                0xff008737.toInt(),
                0xff006e32.toInt(),
                0xff005f28.toInt(),
                0xffffeb00.toInt(),
                0xfff56400.toInt(),
                0xffeb008c.toInt(),
                0xff7c007c.toInt()
            ),
            intArrayOf(
                0xffffc8de.toInt(),
                0xff8c0a69.toInt()
            ),
            intArrayOf(
                0xff3cf0fa.toInt(),
                0xff050055.toInt()
            )
        )
        val names: Array<String> =
            arrayOf(
                LocalizedStrings.translate("Rain"),
                LocalizedStrings.translate("Sleet"),
                LocalizedStrings.translate("Snow")
            )
        // ids, colors and names are parallel arrays indexed by i, so they must keep the same
        // length and order.
        for (i in 0..2) {
            val section = view.findViewById<View>(ids[i])
            val image = section.findViewById<View>(R.id.image)
            reverseIfRtl(colors[i])
            val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors[i])
            gradientDrawable.cornerRadius =
                resources.getDimensionPixelSize(R.dimen.radar_legend_corner_radius).toFloat()
            image.background = gradientDrawable

            val text = section.findViewById<TextView>(R.id.title)
            text.text = names[i]
            if (i == 1 && DeviceInfo.isReleaseMode()) {
                // Widen the sleet gradient so that it is not narrower than its title
                text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val textWidth: Int = text.measuredWidth
                val imageLayoutParams = image.layoutParams
                val padLeftRight = resources.getDimensionPixelSize(DimenIds.legendPadding)
                // The width is the larger of 60dp and the title width minus padding on both sides.
                // Example: title width 200px, padding 16px, 60dp = 120px on a density of 2:
                // max(120, 200 − 32) = 168px. This widening happens only for the second section
                // and only in release mode.
                imageLayoutParams.width =
                    Math.max(DimenUtil.dpToPxRounded(activity, 60), textWidth - padLeftRight * 2)
                image.layoutParams = imageLayoutParams
            }
        }
    }

    /**
     * Reads the fragment arguments.
     */
    private fun loadArguments() {
        String(ByteArray(0), Charsets.UTF_8)
        // Runs through the readiness provider posted in onCreate. It fills userLocation,
        // resolvedLocationId, locationCategory, radarApiVersion and apiBaseUrl and sets up
        // RadarCredentials, all of which onViewCreated and onMapReady read later.
        val args = requireArguments()

        val model = YoModel
        val locationManager = model.locationManager
        // Default coordinates apply when createArgs was called with NaN and therefore stored no
        // coordinates.
        userLocation = GeoPoint(
            requireArguments().getDouble("extra_lat", 40.705311),
            requireArguments().getDouble("extra_long", -74.2581954),
        )
        // A missing home location is fatal: the home id is recorded for crash reports and an
        // IllegalStateException stops the method.
        var locationInfo = LocationInfos.get(locationManager.homeId)
            ?: run {
                CrashReporter.setString("homeId", locationManager.homeId)
                throw IllegalStateException("homeInfo not found")
            }
        val explicitResolvedLocationId: String? = args.getString("extra_resolved_location_id")
        // An explicit location id keeps the argument coordinates. Otherwise the home id is used
        // and the coordinates come from geolocation when it is enabled, the device is connected
        // and permission is granted, or else from the home location's stored coordinates.
        if (explicitResolvedLocationId != null) {
            resolvedLocationId = explicitResolvedLocationId
        } else {
            var latitude = Double.Companion.NaN
            var longitude = Double.Companion.NaN
            val locationManager1 = locationManager
            if (locationManager1.isGeoLocationEnabled && DeviceInfo.isConnected() && LocationPermission.isGranted()) {
                val geoLocationInfo = locationManager1.geoLocationInfo
                latitude = geoLocationInfo.latitude
                longitude = geoLocationInfo.longitude
            }
            // NaN marks that geolocation was not used; the home coordinates must then exist, or
            // checkNotNull throws.
            if (latitude.isNaN()) {
                val coordinates = checkNotNull(locationInfo.coordinates)
                latitude = coordinates.latitude
                longitude = coordinates.longitude
            }
            resolvedLocationId = checkNotNull(locationManager1.homeId)
            userLocation = GeoPoint(latitude, longitude)
        }

        // If the resolved id has no location info, the failure is reported to the crash reporter
        // without throwing and the home info found above is used instead, so region resolution can
        // still proceed.
        locationInfo = LocationInfos.get(resolvedLocationId)
            ?: run {
                CrashReporter.setString("EXTRA_RESOLVED_LOCATION_ID", args.getString("extra_resolved_location_id"))
                CrashReporter.setString("resolvedLocationId", resolvedLocationId)
                val error = IllegalStateException("location not found")
                CrashReporter.recordException(error)
                locationInfo
            }

        locationCategory = RegionResolver.resolveRegion(locationInfo)
        radarApiVersion = 1

        // Example: a United States location gets version 0 unless remote config key
        // foreca_radar_us_enabled is true, which gives version 1; any other region keeps version
        // 1.
        if (locationCategory == RadarRegion.UNITED_STATES) {
            radarApiVersion = 0
            if (model.remoteConfig.getBoolean("foreca_radar_us_enabled")) {
                radarApiVersion = 1
            }
        }

        // requireString is used for the URL, network id and content provider id, all of which
        // createIntentExtras always puts into the bundle.
        val baseUrlFull = BundleUtils.requireString(args, "extra_base_url")
        val baseUrlHttp = if (model.remoteConfig.isHttpsBroken()) null else baseUrlFull
        apiBaseUrl = baseUrlHttp ?: baseUrlFull.replace("https://", "http://")

        val networkId = BundleUtils.requireString(args, "extra_network_id")
        val contentProviderId = BundleUtils.requireString(args, "extra_content_provider_id")
        RadarCredentials.setup(apiBaseUrl, networkId, contentProviderId)
        // The radar version, region and location id are logged to the crash reporter as key/value
        // pairs, so later crash reports carry this context.
        val crashMessage = Strings.joinPairs(
            "radarApi=",
            radarApiVersion.toString(),
            "locationCat=",
            locationCategory.toString(),
            "locationId=",
            resolvedLocationId
        )
        CrashReporter.log(crashMessage)
    }

    /**
     * When the map service is missing, the map shows its own error dialog and onStart skips
     * creating the map.
     */
    private fun checkMapAvailable(): Boolean {
        if (map.isMapServiceAvailable) {
            return true
        }

        map.showErrorDialog()
        return false
    }

    /**
     * Called from updateTilesState once at least two time moments exist. The seek bar's time
     * offset is the selected location's time zone, so labels and badge show that location's local
     * time rather than the device's.
     */
    private fun setupTimelineControls() {
        val timeLineSeekBar = controlBar.getTimeLineSeekBar()
        timeLineSeekBar.setState(TimeLineSeekBar.State.LOADED)
        val home =
            checkNotNull(weatherCellsController.location.getCurrentInfo())
        timeLineSeekBar.timeOffset = home.timeZone
        updateTimelineValues()
        // Adds listeners to the play button's signals every time this runs.
        playButton.playSignal.add { onPlayRequested() }
        playButton.pauseSignal.add { onPauseRequested() }
        findView(R.id.control_wrapper).requestLayout()
    }

    private fun onPlayRequested() {
        tileOverlayController.onPlayClick()
    }

    private fun onPauseRequested() {
        tileOverlayController.onPauseClick()
    }

    private fun hideTimeBadge() {
        // The fade animation only runs when the badge is currently visible, so repeated calls do
        // not restart it.
        if (timeBadge.visibility == View.VISIBLE) {
            ViewAnimations.fadeOut(timeBadge)
        }
    }

    /**
     * Chooses orientation-specific views. The badge and play button differ between portrait and
     * landscape, and the control bar's embedded play button is shown only in landscape while the
     * separate one is shown only in portrait.
     */
    private fun bindViews() {
        controlBar = findView(R.id.control_bar) as RadarTimeControlBar
        val bottomSection = findView(R.id.bottom_section)
        bottomSection.visibility = View.VISIBLE
        timeBadge = findView(R.id.portrait_time_badge) as TextView
        if (isLandscape()) {
            timeBadge = findView(R.id.landscape_time_badge) as TextView
        }
        val timeLineSeekBar = controlBar.getTimeLineSeekBar()
        val isLandscape = isLandscape()
        controlBar.setPlayVisible(isLandscape)
        if (isLandscape) {
            playButton = controlBar.getPlayButton()
        }
        separatePlayButton.setVisibleOrGone(!isLandscape())
        // Weather cells are attached only after the bottom section is laid out, since the cells
        // bar needs its size.
        bottomSection.doOnGlobalLayout { attachWeatherCellsTo(timeLineSeekBar) }
        RadarLog.debug("YoRadar::RadarFragment", "onRetry")
        // A tile retry re-shows the overlays and recomputes the bar state; a weather retry only
        // reloads the weather cells, whose load-state listener then updates the bar.
        timeLineSeekBar.retrySignal.add {
            tileOverlayController.showOverlays()
            updateTimeBarState()
        }
        timeLineSeekBar.weatherRetrySignal.add {
            weatherCellsController.loadWeather()
        }
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val result = inflater.inflate(R.layout.radar_fragment, container, false)
        // System bar insets are turned into margins on the root view and then consumed, so child
        // views do not apply them a second time.
        ViewCompat.setOnApplyWindowInsetsListener(result) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = insets.top
            layoutParams.leftMargin = insets.left
            layoutParams.bottomMargin = insets.bottom
            layoutParams.rightMargin = insets.right
            view.layoutParams = layoutParams
            WindowInsetsCompat.CONSUMED
        }
        return result
    }

    /**
     * Driven by the overlay controller's frame events; it returns early after teardown or before
     * the control bar is bound.
     */
    fun setTimelineProgress(frame: Int) {
        if (destroyed) return
        if (::controlBar.isInitialized) {
            controlBar.getTimeLineSeekBar().setProgress(frame)
        }
    }

    /**
     * A user-driven change switches the overlay to the chosen moment, so progress must be a valid
     * index into the time moments, and resets the button to play. The badge is updated while
     * playback is running or the user is dragging.
     */
    fun onTimelineProgressChanged(progress: Int, fromUser: Boolean) {
        if (destroyed) return
        if (fromUser) {
            val moment =
                tileOverlayController.getTimeMoments()[progress]
            tileOverlayController.switchTimeMoment(moment)
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }

        if (::tileOverlayController.isInitialized) {
            if (tileOverlayController.isPlaying() || fromUser) {
                updateTimeBadge(progress)
            }
        }
    }

    /**
     * Forwarded from the seek bar listener so the overlay controller knows the user has started
     * dragging.
     */
    fun onTimelineStartTracking() {
        RadarLog.debug("YoRadar::RadarFragment", "onStartTackingTouch")
        tileOverlayController.onStartTracking()
    }

    /**
     * The badge only stays visible while dragging or playing; it fades out when the drag ends.
     */
    fun onTimelineStopTracking() {
        RadarLog.debug("YoRadar::RadarFragment", "onStopTrackingTouch")
        hideTimeBadge()
        tileOverlayController.onStopTracking()
    }

    fun setBannerController(controller: AndroidBannerController) {
        bannerController = controller
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Argument reading is deferred until the host app reports readiness, so resolvedLocationId
        // and the other argument fields must have been set before onViewCreated reads them.
        HostApp.readinessProvider.post { loadArguments() }
    }

    override fun onDestroyView() {
        RadarLog.debug("YoRadar::RadarFragment", "onDestroyView")
        // Set first so that frame and progress callbacks arriving during the rest of teardown are
        // ignored.
        destroyed = true
        bannerController?.dispose()
        bannerController = null

        CrashReporter.setBoolean("myIsDestroyed", true)
        if (::tileOverlayController.isInitialized) {
            tileOverlayController.onDispose()
        }

        // Detaches the map intercept so no touch reaches handlers that use the disposed
        // controller.
        mapTouchInterceptView.touchEvent.removeAll()
        mapTouchInterceptView.touchHandler = null

        if (::map.isInitialized) {
            map.dispose()
        }
        // Lets a later onStart with a new view load a fresh map.
        mapReady = false

        if (::weatherCellsController.isInitialized) {
            weatherCellsController.dispose()
        }
        super.onDestroyView()
    }

    /**
     * The map object is created in onViewCreated, which runs before onStart, so it is initialized
     * here even when the service check fails.
     */
    override fun onStart() {
        super.onStart()
        val ok = checkMapAvailable()

        if (!mapReady && ok) {
            map.createMapAndLoadAsync(R.id.map)
        }

        stopped = false
        bannerController?.isWindowStopped = false

        map.onStart()
    }

    override fun onStop() {
        // Playback is stopped and the button reset, so returning to the screen starts paused.
        if (::tileOverlayController.isInitialized) {
            tileOverlayController.stopPlayback()
        }

        if (::controlBar.isInitialized) {
            playButton.setActionState(RadarPlayButton.ActionState.ACTION_PLAY)
        }

        map.onStop()
        stopped = true
        bannerController?.isWindowStopped = true
        super.onStop()
    }

    /**
     * Sets up views in a fixed order: the map object and its ready callback, the intercept view,
     * legend, bindViews, then weather cells. bindViews must follow the separate play button
     * assignment because in landscape it replaces playButton.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findView(R.id.buy_button) as Button).setVisibleOrGone(false)

        val mapFactory: MapFactory = AppServices.mapFactory
        map = mapFactory.createMap(requireActivity())
        // The map's ready callback is registered before onStart starts the asynchronous load, so
        // it cannot miss the event.
        map.onMapReady.addOnce {
            onMapReady(map)
        }

        mapTouchInterceptView = findView(R.id.map_toch_intercept_view) as MapTouchInterceptView

        RadarLog.enabled = true
        RadarLog.verbose = CoreConfig.isDebug

        RadarLog.debug("YoRadar::RadarFragment", "onCreate: api url: %s", apiBaseUrl)
        if (CoreConfig.isDebug) {
            findView(R.id.debug_info).visibility = View.VISIBLE
        }

        setProgressVisible(false)

        // Portrait shows this separate play button; landscape hides it, and bindViews then
        // switches playButton to the control bar's button.
        separatePlayButton = findView(R.id.top_button) as RadarPlayButton
        separatePlayButton.setVisibleOrGone(!isLandscape())
        playButton = separatePlayButton

        // The legend lives in the control bar in portrait and at the bottom in landscape.
        myLegendSection = findView(R.id.control_bar_legend)
        if (isLandscape()) {
            myLegendSection = findView(R.id.landscape_mode_bottom_legend)
        }
        myLegendSection.visibility = View.VISIBLE
        setupLegend(myLegendSection)

        bindViews()
        initWeatherCells()

        // Tints a fresh copy of the rounded rectangle with the accent colour so the shared
        // drawable resource is left unchanged.
        tintBackground(
            timeBadge,
            checkNotNull(ContextUtils.getDrawable(requireActivity(), R.drawable.ic_round_rect)),
            ContextCompat.getColor(requireActivity(), ColorIds.accent)
        )

        val timeLineSeekBar: TimeLineSeekBar = controlBar.getTimeLineSeekBar()

        val view1 = findView(R.id.touch_interceptor)
        // Turns touches on the bottom controls into seek bar scrubbing. A down event on the play
        // button or on the weather retry area is not taken. Any other down starts interception,
        // and later events in that gesture are ignored unless interception is active. An up event
        // ends it.
        view1.setOnTouchListener(object : View.OnTouchListener {
            private var intercepting: Boolean = false
            private var dragging: Boolean = false

            override fun onTouch(v: View, ev: MotionEvent): Boolean {
                if (ev.action != MotionEvent.ACTION_DOWN && !intercepting) {
                    return false
                }
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> {
                        val outsidePlay = isTouchOutsidePlayButton(ev)
                        if (!outsidePlay)
                            return false
                        val insideCellBar = controlBar.getTimeLineSeekBar().isTouchOnWeatherRetry(ev)
                        if (insideCellBar)
                            return false
                        intercepting = true
                        // Dragging is allowed only when the seek bar already has values; before
                        // then the down event is still consumed so nothing beneath reacts, but
                        // moves change nothing.
                        dragging = timeLineSeekBar.hasValues()
                        if (!timeLineSeekBar.hasValues()) {
                            return true
                        }
                        timeLineSeekBar.onStartTrackingTouch(timeLineSeekBar.seekBarWithLabel.seekBar)
                        timeLineSeekBar.setProgressFromTouch(ev)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        if (dragging) {
                            timeLineSeekBar.setProgressFromTouch(ev)
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        intercepting = false
                        dragging = false
                    }
                }

                return true
            }
        })
        timeControlTouchInterceptor = view1

        // The play button waits until updateTilesState has at least two moments and marks it
        // ready.
        playButton.setWaiting()

        // A banner is added only in portrait and only without an unlimited licence.
        if (!hasUnlimitedLicense() && !isLandscape()) {
            // add ui after view layout met
            val container = view
            container.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first, so the banner is created on the first
                    // layout pass only and never duplicated.
                    container.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val requireContext = requireContext()
                    val bannerController = AndroidBannerController("", requireContext, container)

                    bannerController.isPortraitOrientation = (getOrientation() == Configuration.ORIENTATION_PORTRAIT)
                    bannerController.isWindowStopped = stopped
                    bannerController.start()
                    setBannerController(bannerController)
                }
            })
        }
    }

    fun getOrientation(): Int {
        val configuration = resources.configuration
        return configuration.orientation
    }

    private fun updateTimeBadge(progressFrame: Int) {
        // progressFrame must index an existing time moment. The text is the frame's time in the
        // selected location's time zone, replaced by the translated LIVE label for the current
        // frame unless the source is NWS_RADAR.
        val frame = tileOverlayController.getTimeMoments()[progressFrame]
        val millis = frame.timeMillis
        val home =
            checkNotNull(weatherCellsController.location.getCurrentInfo())
        val date =
            TimeUtil.toLocalTime(millis, home.timeZone)
        var text = TimeLineSeekBar.formatTime(date)
        if (tileOverlayController.getRadarSource() != RadarSource.NWS_RADAR && frame.isNow) {
            text = LocalizedStrings.translate("LIVE")
        }

        timeBadge.text = text
        timeBadge.visibility = View.VISIBLE
    }

    /**
     * Rebuilds the seek bar from the overlay's time moments and does nothing when there are none.
     * Labels read LIVE for the current frame and local time for the others, and the seek bar
     * starts on the first frame marked as now.
     */
    private fun updateTimelineValues() {
        val timeLineSeekBar = controlBar.getTimeLineSeekBar()
        val frames = tileOverlayController.getTimeMoments()
        if (frames.isEmpty()) {
            return
        }
        val liveLabelText = LocalizedStrings.translate("LIVE")
        // Stays -1 if no frame is marked as now, and that -1 is passed to setProgress.
        var currentFrame = -1
        for ((i, o) in frames.withIndex()) {
            val element = o
            if (element.isNow) {
                currentFrame = i
                break
            }
        }

        timeLineSeekBar.setMax(frames.size - 1)
        val labels = ArrayList<CellLabel>()
        var index = 0

        val home =
            checkNotNull(weatherCellsController.location.getCurrentInfo())
        for (o in frames) {
            val frame = o
            val text: String
            if (frame.isNow) {
                text = liveLabelText
            } else {
                val date = TimeUtil.toLocalTime(frame.timeMillis, home.timeZone)
                text = TimeLineSeekBar.formatTime(date)
            }
            // Positions spread frames evenly from 0 to 1. Example: 5 frames give 0, 0.25, 0.5,
            // 0.75 and 1. A single frame would divide by zero, which the caller avoids by
            // requiring more than one moment.
            val labelPosition = index.toFloat() / (frames.size - 1).toFloat()
            labels.add(CellLabel(text, frame.isNow, frame.timeMillis, labelPosition))
            ++index
        }
        timeLineSeekBar.setValues(labels)

        timeLineSeekBar.setProgress(currentFrame)

        timeLineSeekBar.progressChangeListener = (object :
            TimeLineSeekBar.ProgressListener {

            // Duplicate progress reports are dropped; since this starts at 0, a first report of 0
            // is dropped as well.
            private var lastProgress = 0

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (lastProgress == progress) {
                    return
                }
                lastProgress = progress
                onTimelineProgressChanged(progress, fromUser)
            }

            override fun onStartTracking(seekBar: SeekBar) {
                onTimelineStartTracking()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onTimelineStopTracking()
            }
        })
    }

    private fun updateTilesState() {
        DebugChecks.assertNotNull(tileOverlayController, "myTileOverlayController is null already")
        if (!::tileOverlayController.isInitialized) {
            val isMain = RsSystemContext.getInstance().isMainThread()
            val message = String.format(
                "%s, isMain=%b",
                "myTileOverlayController is null already",
                isMain
            )
            CrashReporter.logError(message)
            return
        }
        // The timeline is built only with at least two moments; with one or none, nothing here
        // changes and the play button stays in its waiting state.
        val mySize = tileOverlayController.getTimeMoments().size
        if (mySize > 1) {
            setupTimelineControls()
            updateLegendLayout()
            playButton.setReady()
            updateTimeBarState()
            // The progress bar is hidden only if weather cells are not still loading.
            if (weatherCellsController.loadState.value != ViewStatus.PROGRESS) {
                setProgressVisible(false)
            }
        }
    }

    /**
     * tilesProgress and tilesError are read from the tile status value and are true only once the
     * overlay controller exists. The branches are checked in order and the first match wins.
     * Example: tiles succeeded and weather succeeded shows the weather cells; tiles failed and
     * weather succeeded falls to the fourth branch and shows LOADING.
     */
    private fun updateTimeBarState() {
        val tilesProgress = ::tileOverlayController.isInitialized &&
            tileOverlayController.getStatusEvent().value.isSuccess
        val tilesError = ::tileOverlayController.isInitialized &&
            tileOverlayController.getStatusEvent().value.isError
        val weatherSeekBarProgress =
            weatherCellsController.loadState.value == ViewStatus.PROGRESS
        val weatherSeekBarSuccess =
            weatherCellsController.loadState.value == ViewStatus.SUCCESS
        val weatherSeekBarError = weatherCellsController.loadState.value == ViewStatus.ERROR

        when {
            tilesProgress && weatherSeekBarProgress ->
                controlBar.getTimeLineSeekBar()
                    .setState(TimeLineSeekBar.State.LOADING_WEATHER)

            weatherSeekBarProgress ->
                controlBar.getTimeLineSeekBar()
                    .setState(TimeLineSeekBar.State.LOADING)

            tilesProgress && weatherSeekBarSuccess ->
                showWeatherCells()

            weatherSeekBarSuccess ->
                controlBar.getTimeLineSeekBar()
                    .setState(TimeLineSeekBar.State.LOADING)

            tilesProgress && weatherSeekBarError ->
                controlBar.getTimeLineSeekBar()
                    .setState(TimeLineSeekBar.State.ERROR_LOADING_WEATHER)

            tilesError && weatherSeekBarError ->
                controlBar.getTimeLineSeekBar()
                    .setState(TimeLineSeekBar.State.ERROR)

            weatherSeekBarError ->
                controlBar.getTimeLineSeekBar()
                    .setState(TimeLineSeekBar.State.LOADING)

            else -> logInfo("YoRadar::RadarFragment", "updateTimeBarState: unexpected")
        }
    }

    /**
     * Copies the time moments into a new list for the weather controller, then applies cells to
     * the bar. check throws IllegalStateException if the cells bar has not been laid out yet.
     */
    private fun showWeatherCells() {
        logInfo("YoRadar::RadarFragment", "showWeatherCells")
        controlBar.getTimeLineSeekBar()
            .setState(TimeLineSeekBar.State.LOADED)
        weatherCellsController.forecastTiles = ArrayList(tileOverlayController.getTimeMoments())

        val weatherCellsBar = controlBar.getTimeLineSeekBar().weatherCellsBar
        check(weatherCellsBar.isLaidOut)

        weatherCellsController.applyToBar(weatherCellsBar)
        weatherCellsBar.setWeatherCells(weatherCellsController.getWeatherCells())
    }

    /**
     * The touch layer is resized to the height of the bottom controls so it covers all of them
     * after the timeline is built.
     */
    private fun updateLegendLayout() {
        val bottomSection = findView(R.id.control_wrapper)
        val lp = timeControlTouchInterceptor.layoutParams
        lp.height = bottomSection.height
        timeControlTouchInterceptor.layoutParams = lp
        if (isLandscape()) {
            myLegendSection.visibility = View.VISIBLE
        }
    }

    companion object RadarArgsFactory {
        /**
         * Builds a new drawable from the constant state and mutates it so the colour change does
         * not affect other users of the same resource. Only a GradientDrawable is tinted; any
         * other type leaves the background unchanged. checkNotNull throws if the drawable has no
         * constant state.
         */
        private fun tintBackground(view: View, drawable: Drawable, color: Int) {
            val constantState = checkNotNull(drawable.constantState)
            val original = constantState.newDrawable()
            val layerDrawable = original.mutate()
            if (layerDrawable is GradientDrawable) {
                layerDrawable.setColor(color)
                view.background = layerDrawable
            }
        }

        /**
         * Always puts the base URL, network id and content provider id that loadArguments later
         * requires. The two ids are parsed from remote config strings, with an empty string used
         * when a key is absent.
         */
        fun createIntentExtras(): Bundle {
            val args = Bundle()
            val yoModel = YoModel
            val baseUrl = yoModel.radar.buildBaseUrl(null)
            val networkId = YoRadar.Companion.parseConfigString(yoModel.remoteConfig.getString("network_id_new") ?: "")
            val contentProviderId = YoRadar.Companion.parseConfigString(yoModel.remoteConfig.getString("content_provider_id_new") ?: "")
            args.putString("extra_base_url", baseUrl)
            args.putString("extra_network_id", networkId)
            args.putString("extra_content_provider_id", contentProviderId)
            return args
        }

        /**
         * Coordinates are stored only if both are numbers, so loadArguments falls back to its
         * defaults otherwise. A null location id is stored as null, which makes loadArguments pick
         * the location from geolocation or home.
         */
        fun createArgs(lat: Double, longitude: Double, resolvedLocationId: String?): Bundle {
            val result = createIntentExtras()
            if (!lat.isNaN() && !longitude.isNaN()) {
                result.putDouble("extra_lat", lat)
                result.putDouble("extra_long", longitude)
            }
            result.putString("extra_resolved_location_id", resolvedLocationId)
            return result
        }
    }
}
