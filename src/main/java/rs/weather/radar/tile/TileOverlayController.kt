/*
 * Puts time-stepped radar imagery on a map as tile overlays, one per time moment, and can animate
 * through the moments. showOverlays first shows a placeholder overlay; its first tile request with
 * a nonzero zoom loads or reuses the radar capabilities, which set the zoom range, build a wrapper
 * for every moment in time order and show the live moment. When the live moment's visible tiles
 * have all loaded, the following moments are preloaded. Tile callbacks from TileRepository go
 * through markTileRequested and doOnTileDataLoaded, which update the state registry and the
 * wrappers and decide when loading has finished. A one-second playback coroutine advances frames,
 * and an idle timer re-requests stale error tiles as high-res loads.
 */
package rs.weather.radar.tile

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.EventListener
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.event.UnitSignal
import rs.core.printLog
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import rs.core.util.ThreadUtil
import rs.lib.mp.map.MapCameraPosition
import rs.lib.mp.map.GeoPoint
import rs.lib.mp.map.GeoBounds
import rs.lib.mp.map.MpMap
import rs.lib.mp.map.MapVisibleRegion
import rs.lib.mp.map.overlay.MapTileOverlay
import rs.lib.mp.map.overlay.MapTileOverlayOptions
import rs.lib.mp.map.overlay.TileProvider
import rs.weather.radar.request.TileRequestFactory
import rs.weather.radar.request.TileRequestQueue
import rs.weather.radar.tile.debug.DebugTileProvider
import rs.weather.radar.tile.repository.TileCacheImpl
import rs.weather.radar.tile.repository.TileData
import rs.weather.radar.tile.repository.TileListener
import rs.weather.radar.tile.repository.TileRepository
import rs.weather.radar.tile.utils.TileGeometry
import rs.weather.radar.utils.RadarLog
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.CapabilitiesLoadTask
import yo.viewmodel.ViewState

/**
 * Holds every piece of state on the main thread: the TileRepository callbacks registered in init
 * are relaunched on the Main scope, and all coroutines use that scope, so fields are read and
 * written without locking.
 */
class TileOverlayController(
    private val map: MpMap,
    private val locationCategory: RadarRegion,
    private val variant: Int,
    @JvmField val requestFactory: TileRequestFactory,
) {
    /**
     * True between onPlayClick and cancelPlayback; it decides whether a finished load fires
     * loadingEvent and whether idle work may be scheduled.
     */
    private var playing = false
    /**
     * Set by the first markTileRequested after a finished load, so "tiles" is dispatched once per
     * loading round; doOnTileDataLoaded clears it when nothing is loading any more.
     */
    private var loadingRequested = false
    private var debugTiles: DebugTileProvider? = null
    private var debugOverlay: MapTileOverlay? = null
    private var disposed = false
    /**
     * Updated on camera moves, tile loads, moment switches and the end of a timeline drag; idle
     * work waits until 2000 ms have passed since it.
     */
    private var lastInteractionTime = 0L
    private var idleTimer: RsTimer? = null
    /**
     * While true, idle timer ticks do nothing; resume clears it and runs the idle work at once.
     */
    private var suspended = false
    private var loadingOverlay: MapTileOverlay? = null
    /**
     * True from showLoadingOverlay until its first real tile request, which sets it to false so
     * the start callback runs only once.
     */
    private var loadingOverlayShown = false
    /**
     * Run when the live moment's first visible tiles have loaded; performAfterOverlaysAdded sets
     * it to loadInitialTiles, and zooming out below the starting zoom clears it.
     */
    private var onInitialLoadFinished: (() -> Unit)? = null
    /**
     * Set by a camera move and cleared whenever an overlay is shown.
     */
    private var cameraChanged = false
    private var zoomListener: ((Int) -> Unit)? = null
    /**
     * Non-null only while playback runs; startPlaybackTimer requires it to be null and
     * cancelPlaybackTimer requires it to be set.
     */
    private var playbackJob: Job? = null
    /**
     * The moment on screen; it is the key for the current overlay and the starting index for frame
     * search.
     */
    private var currentMoment: TimeMoment? = null

    private val eventSignal = FunctionSignal<Any>()
    private var lastCameraPoint = GeoPoint(0.0, 0.0)
    private val idleTimerListener = IdleTimerListener()
    /**
     * Starts as success, becomes loading in showOverlays, error on invalid capabilities and
     * success again once a live moment is shown.
     */
    private val statusEvent = Observable(ViewState.success())

    /**
     * Dispatches "tiles" when a loading round starts, "caps" when capabilities load and "refresh"
     * when error tiles are dropped after a touch.
     */
    @JvmField
    var tileEvents = FunctionSignal<String>()

    /**
     * Fired when capabilities arrive, when a load finishes at a zoom other than the camera's, and
     * when a loading round ends.
     */
    @JvmField
    var loadingEvent = UnitSignal()

    @JvmField
    var playbackEvent = UnitSignal()

    @JvmField
    var stopEvent = UnitSignal()

    /**
     * Receives the index in timeMoments of each frame shown by playback, including the frame
     * playback starts on.
     */
    @JvmField
    var frameEvent = FunctionSignal<Int>()

    /** Fired once the live moment's initial tiles have all loaded. */
    val initialLoadFinished = UnitSignal()

    /**
     * Wrappers keyed by keyOf(moment), that is the moment's string form; every tile callback looks
     * its wrapper up here and throws if it is absent.
     */
    private val overlays = HashMap<String, TileOverlayWrapper>()
    /**
     * Tile providers under the same keys as overlays, kept so removeOverlays can dispose them.
     */
    private val tileOverlays = LinkedHashMap<String, TileProvider>()
    /**
     * Last TileData per cache key; invalidateErrorTiles walks it to find tiles the registry marks
     * as errors.
     */
    private val loadedTiles = HashMap<String, TileData>()
    /**
     * State of each tile as this controller sees it (loading, loaded, error), kept in step with
     * cache results in doOnTileDataLoaded.
     */
    private val tileRegistry = TileStateRegistry()
    /**
     * Main-dispatcher scope used for all callbacks, playback frames and idle work; onDispose
     * cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Moments in ascending timeMillis order, because addOverlayWrapper re-sorts after each insert;
     * playback and preloading walk it by index.
     */
    private val timeMoments = ArrayList<TimeMoment>()
    private var currentZoom: Int
    /**
     * Camera zoom at construction; zooming out below it drops the pending preload callback.
     */
    private val initialZoom: Int
    private val tileRepository: TileCacheImpl
    private val requestQueue: TileRequestQueue
    private val tileLoader: TileRepository
    /**
     * Replaced by validateCapabilities with the live moment from the capabilities;
     * removeOverlayData falls back to it.
     */
    private var initialMoment: TimeMoment

    /**
     * The cache is shared, so a pending clear from an earlier dispose is cancelled before reuse,
     * and a fresh queue and loader are built around it.
     */
    init {
        initialZoom = TileGeometry.floatToInt(map.cameraPosition.zoom)
        currentZoom = initialZoom
        tileRepository = TileCacheImpl
        tileRepository.cancelClear()
        requestQueue = TileRequestQueue()
        requestQueue.setSuspended(false)
        tileLoader = TileRepository(
            requestQueue, requestFactory,
        )
        // Loader callbacks are relaunched on the Main scope, so state changes happen on the main
        // thread whatever thread reports them.
        tileLoader.listener = object : TileListener {
            override fun onTileLoading(params: TileParams) {
                scope.launch {
                    markTileRequested(params)
                }
            }

            override fun onTileLoaded(tileData: TileData) {
                scope.launch {
                    doOnTileDataLoaded(tileData)
                }
            }
        }
        map.uISettings.rotateGesturesEnabled = false
        // Keep time and init time go to the shared cache; the first moment is built from that init
        // time until capabilities replace it.
        tileRepository.setKeepTime(600000L)
        tileRepository.setInitTime(App.now())
        // This placeholder moment is not marked isNow and has no wrapper, so tile callbacks for it
        // would find no overlay.
        val initialMoment = TimeMoment(tileRepository.getInitTime(), category())
        timeMoments.add(initialMoment)
        setCurrentMoment(initialMoment)
        this.initialMoment = initialMoment
        RadarLog.info(LOG_TAG, "init: locationCat=$locationCategory")
    }

    /**
     * Handles one finished tile, successful or failed: the registry takes the cache's state, the
     * tile is stored, its wrapper is told, and then the method decides whether the loading round
     * is over.
     */
    private fun doOnTileDataLoaded(tileData: TileData) {
        if (disposed) return
        val state = tileRegistry.getState(tileData.tileParams)
        // The registry is written only when its state differs from the loaded data's.
        if (state != tileData.toTileState()) {
            tileRegistry.setState(tileData.tileParams, tileData.toTileState())
        }
        lastInteractionTime = App.now()
        // Each tile load counts as interaction, so the idle work waits 2000 ms past the last tile.
        val key = TileCacheImpl.buildKey(tileData.tileParams)
        loadedTiles[key] = tileData

        val timeMoment = tileData.tileParams.timeMoment
        // A tile for a moment with no wrapper, for example after removeOverlays cleared the map,
        // throws here.
        val overlay = overlays[keyOf(timeMoment)] ?: throw IllegalStateException("Required value was null.")
        overlay.onTileLoaded(tileData.tileParams)
        val stillLoading = isAnyOverlayLoading()
        val tileZoom = tileData.tileParams.zoom
        // A tile arriving for a zoom the camera has left fires loadingEvent once nothing is
        // loading.
        if (tileZoom != cameraZoom() && !stillLoading) {
            loadingEvent.fire()
        }
        // A stale overlay is reset only when the tile is at the camera zoom and the wrapper
        // reports that zoom level empty; isNeedsReset comes from markOverlaysStale after a pan.
        if (cameraZoom() == tileZoom && overlay.isZoomLevelEmpty(cameraZoom()) && overlay.isNeedsReset) {
            RadarLog.debug(LOG_TAG, "doOnTileDataLoaded: resetting Overlay. Triggered by ${tileData.tileParams} load")
            resetTileOverlay(timeMoment)
        }
        // The round ends when no wrapper has loading tiles; during playback it ends only once
        // findCurrentMomentForRequest has nothing left to request.
        if (!stillLoading) {
            if (!playing || findCurrentMomentForRequest() == null) {
                RadarLog.debug(LOG_TAG, "doOnTileDataLoaded: loading finished")
                loadingEvent.fire()
                loadingRequested = false
            }
            if (!playing) {
                ensureIdleTimer()
            }
        }
    }

    /**
     * Called before a request is issued and again from loader callbacks; it moves the tile to
     * LOADING in the registry and the wrapper, and throws when the moment has no wrapper.
     */
    private fun markTileRequested(tileParams: TileParams) {
        if (!loadingRequested) {
            tileEvents.dispatch("tiles")
            loadingRequested = true
        }
        val timeMoment = tileParams.timeMoment
        val overlay = overlays[keyOf(timeMoment)] ?: throw IllegalStateException("Overlay null for $tileParams")
        val state = tileRegistry.getState(tileParams)
        if (state != TileState.LOADING) {
            tileRegistry.setState(tileParams, TileState.LOADING)
        }
        overlay.onTileLoading(tileParams)
    }

    private fun shouldRetry(tileData: TileData): Boolean {
        val retryTimeout = if (CoreConfig.isDebug) 10000L else 60000L
        // High-res (forced) loads are never retried. Other errors are retried once they are older than 60 s,
        // or 10 s in debug builds. Example: an error stamped at t qualifies in release from t +
        // 60001 ms.
        return tileData.isError && !tileData.tileParams.highRes && App.now() - tileData.createdAt > retryTimeout
    }

    /**
     * Throws when no moment is current; showOverlay creates the map overlay on first show.
     */
    private fun showCurrentOverlay() {
        val moment = currentMoment ?: throw IllegalStateException("Required value was null.")
        showOverlay(moment)
    }

    /**
     * Chooses the radar layer from region and variant: in the United States variant 0 gives
     * NWS_RADAR and any other variant the North America layer, and regions not listed fall back to
     * the 15-minute precipitation forecast.
     */
    private fun category(): RadarApi {
        return when (locationCategory) {
            RadarRegion.UNITED_STATES -> if (variant == 0) RadarApi.NWS_RADAR else RadarApi.FORECA_NA_RADAR
            RadarRegion.AUSTRALIA -> RadarApi.FORECA_AUSTRALIA_RADAR
            RadarRegion.EASTERN_ASIA -> RadarApi.FORECA_EASTERN_ASIA_RADAR
            RadarRegion.EU -> RadarApi.FORECA_EU_RADAR
            else -> RadarApi.FORECA_PRECIP_FORECAST_15MIN
        }
    }

    /**
     * The placeholder overlay is created once and then only made visible again; its tile listener
     * is how the controller learns the map is ready.
     */
    private fun showLoadingOverlay(callback: () -> Unit) {
        loadingOverlayShown = true
        if (loadingOverlay == null) {
            val tileOverlay = StaticTileOverlay(tileLoader.loadingTileData)
            tileOverlay.setTileListener { zoom ->
                onLoadingTileRequested(callback, zoom)
            }
            loadingOverlay = map.addTileOverlay(MapTileOverlayOptions(tileOverlay, 0.4f, true, "loading", false))
        }
        loadingOverlay?.isVisible = true
    }

    // The first tile request of the loading overlay means the map is ready to load tiles
    private fun onLoadingTileRequested(callback: () -> Unit, zoom: Int) {
        // Requests at zoom 0 are ignored. The flag is checked again inside the coroutine, so
        // requests posted before it runs start loading only once.
        if (loadingOverlayShown && zoom != 0) {
            scope.launch {
                if (zoom != 0 && loadingOverlayShown) {
                    RadarLog.info(LOG_TAG, "loading tiles started")
                    loadingOverlayShown = false
                    scope.launch {
                        callback()
                    }
                }
            }
        }
    }

    private fun setCurrentMoment(moment: TimeMoment?) {
        currentMoment = moment
    }

    // Index of the next moment whose visible tiles are loaded, wrapping around; the current index if none
    private fun findNextLoadedMomentIndex(): Int {
        val initialIndex = timeMoments.indexOf(currentMoment)
        var nextIndex = initialIndex + 1
        if (nextIndex > timeMoments.size - 1) {
            nextIndex = 0
        }
        // Example with four moments and current index 3: the search starts at 0 and checks 1 and
        // 2; if none of these is ready it reaches 3 and returns 3, which callers read as no frame
        // to switch to.
        while (!isMomentReady(timeMoments[nextIndex])) {
            if (nextIndex == initialIndex) {
                return initialIndex
            }
            if (nextIndex >= timeMoments.size - 1) {
                nextIndex = 0
                continue
            }
            nextIndex++
        }
        return nextIndex
    }

    /**
     * Showing clears cameraChanged; a moment without a wrapper is ignored.
     */
    private fun showOverlay(moment: TimeMoment) {
        RadarLog.debug(LOG_TAG, "showOverlay: moment=$moment")
        val overlay = overlays[keyOf(moment)] ?: return
        // Wrappers added with visible false get their map overlay here, on first show.
        if (overlay.overlay == null) {
            createTileOverlay(moment, overlay)
        }
        cameraChanged = false
        overlay.show()
    }

    /**
     * Picks the moment whose tiles should be requested next: the current moment until its wrapper
     * is flagged loaded and its visible tiles are all finished, then the first other moment in
     * time order with unfinished tiles, and null when every moment is finished.
     */
    private fun findCurrentMomentForRequest(): TimeMoment? {
        val overlay = overlays[keyOf(currentMoment)]
            ?: throw IllegalStateException("Current overlay can't be null overlayCount=\$${overlays.size}, $currentMoment, momentCount=${timeMoments.size}")
        if (overlay.loadedFlag.value) {
            val moment = currentMoment ?: throw IllegalStateException("Required value was null.")
            if (isMomentLoaded(moment)) {
                for (next in timeMoments) {
                    if (next != currentMoment && !isMomentLoaded(next)) {
                        return next
                    }
                }
                return null
            }
        }
        return currentMoment
    }

    /**
     * Runs idle-time work: it stops while the current overlay still loads, cancels the idle timer,
     * and only then re-requests stale error tiles as high-res, so the timer restarts only through
     * ensureIdleTimer after later loads or interaction.
     */
    private fun performWhenIdle() {
        RadarLog.info(LOG_TAG, "performWhenIdle")
        if (currentOverlay() == null) return
        if (isOverlayLoading()) {
            RadarLog.info(LOG_TAG, "performWhenIdle: tiles loading")
            return
        }
        cancelIdleTimer()
        val currentMoment = currentMoment ?: throw IllegalStateException("Required value was null.")
        // High-res loads need the remote-config flag and a camera zoom inside the layer's extent;
        // shouldLoadHighRes throws if capabilities or the layer's extent are missing.
        if (!shouldLoadHighRes(currentMoment)) return
        val params = collectHighResTileParams()
        if (params.isNotEmpty()) {
            requestHighResTiles(params)
        }
    }

    /**
     * Example: with an extent of min 4 and max 8, camera zoom 9 returns false and zoom 4 returns
     * true.
     */
    private fun shouldLoadHighRes(moment: TimeMoment): Boolean {
        if (!YoModel.remoteConfig.getBoolean("radar_load_high_res_tiles")) {
            return false
        }
        val caps = tileLoader.capabilities ?: throw IllegalStateException("Required value was null.")
        val imageData = caps.getImageData(moment.api.id) ?: throw IllegalStateException("Required value was null.")
        val extent = imageData.extent ?: throw IllegalStateException("Required value was null.")
        val zoom = cameraZoom()
        return zoom <= extent.maxZoom && zoom >= extent.minZoom
    }

    /**
     * Builds the high-res list for the current moment from the visible tiles; the returned params
     * all carry highRes set.
     */
    private fun collectHighResTileParams(): List<TileParams> {
        val list = visibleTiles()
        val currentMoment = currentMoment ?: throw IllegalStateException("Required value was null.")
        val result = ArrayList<TileParams>()
        var hasLoadingTiles = false
        for (i in list.indices) {
            val tileAddress = list[i]
            val p = TileParams(
                tileAddress,
                currentMoment,
                currentMoment.api
            )
            val tileData = tileLoader.getTileFromCache(p)
            if (tileData != null) {
                // Only tiles that already have data and a stale error are re-requested, with
                // highRes set. Tiles with no data are left alone.
                if (shouldRetry(tileData)) {
                    val tileStateData = tileRegistry.getState(p)
                    // A retry candidate should not have an error state in the registry; in debug
                    // builds this throws, in release it is reported and the tile is still added.
                    if (tileStateData.isError) {
                        val msg = "Error stated NOT allowed: $p"
                        if (CoreConfig.isDebug) {
                            throw IllegalStateException(msg)
                        } else {
                            CrashReporter.report(IllegalStateException(msg))
                        }
                    }
                    p.highRes = true
                    result.add(p)
                }
                val state = tileRegistry.getState(p)
                if (state == TileState.LOADING) {
                    hasLoadingTiles = true
                }
            }
        }
        if (result.isEmpty()) {
            RadarLog.info(LOG_TAG, "collectHighResTileParamsForLoading: nothing to load. hasLoadingTiles=" + hasLoadingTiles)
        }
        return result
    }

    /**
     * Every param in the list belongs to the moment of the first one, and its wrapper must have no
     * tiles loading; performWhenIdle checks the current overlay first, so that path meets this
     * rule.
     */
    private fun requestHighResTiles(params: List<TileParams>) {
        RadarLog.debug(LOG_TAG, "requestHighResTiles: ${params.size}")
        val ownerKey = keyOf(params[0].timeMoment)
        val overlay = overlays[ownerKey] ?: throw IllegalStateException("Required value was null.")
        if (overlay.hasLoadingTiles()) {
            throw IllegalStateException("Overlay is already loading")
        }
        // Tiles are marked LOADING before any request goes out, so the wrapper counts them as
        // loading before callbacks arrive.
        for (params2 in params) {
            markTileRequested(params2)
        }
        // Unlike the loader's default listener, these callbacks run directly and only check
        // disposed.
        val tileListener = object : TileListener {
            override fun onTileLoading(params: TileParams) {
                if (disposed) return
                markTileRequested(params)
            }

            override fun onTileLoaded(tileData: TileData) {
                if (disposed) return
                doOnTileDataLoaded(tileData)
            }
        }
        for (i in params.indices) {
            val tileParams = params[i]
            tileLoader.requestTile(tileParams, tileListener)
        }
    }

    private fun visibleRegion(): MapVisibleRegion {
        return map.visibleRegion
    }

    /**
     * The first frame event reports the moment on screen before the timer advances anything.
     */
    private fun startPlayback() {
        startPlaybackTimer()
        val momentIndex = timeMoments.indexOf(currentMoment)
        frameEvent.dispatch(momentIndex)
    }

    /**
     * Safe to call when not playing: only a running playback fires stopEvent and cancels its job.
     */
    private fun cancelPlayback() {
        if (playing) {
            RadarLog.debug(LOG_TAG, "stop")
            stopEvent.fire()
            cancelPlaybackTimer()
        }
        playing = false
    }

    /**
     * Throws if a playback job already exists, so two frame loops can never run at once.
     */
    private fun startPlaybackTimer() {
        if (playbackJob != null) {
            throw IllegalStateException("Check failed.")
        }
        schedulePlaybackFrame()
    }

    // Each frame schedules the next one
    private fun schedulePlaybackFrame() {
        // Each frame waits 1000 ms, advances, requests missing tiles when nothing is loading, and
        // then schedules the next; cancelling the job ends the chain.
        playbackJob = scope.launch {
            delay(1000L)
            switchAnimationFrame()
            if (!isAnyOverlayLoading()) {
                requestMissingOverlayTiles()
            }
            schedulePlaybackFrame()
        }
    }

    private fun cancelPlaybackTimer() {
        RadarLog.debug(LOG_TAG, "cancelPlaybackTimer")
        val job = playbackJob ?: throw IllegalStateException("Required value was null.")
        job.cancel()
        playbackJob = null
    }

    /**
     * Advances only to a moment whose visible tiles are all finished, so playback pauses on the
     * current frame while the next ones load.
     */
    private fun switchAnimationFrame() {
        if (!playing) {
            RadarLog.info(LOG_TAG, "switchAnimationFrame: run: playback stopped")
            return
        }
        val currentIndex = timeMoments.indexOf(currentMoment)
        val indexToShow = findNextLoadedMomentIndex()
        if (indexToShow == currentIndex) {
            RadarLog.info(LOG_TAG, "switchAnimationFrame: run: no frames loaded yet. Skipping ...")
            return
        }
        RadarLog.info(LOG_TAG, "switchAnimationFrame: switching: currentIndex=%d, indexToShow=%d", currentIndex, indexToShow)
        hideCurrentOverlay()
        setCurrentMoment(timeMoments[indexToShow])
        showCurrentOverlay()
        frameEvent.dispatch(indexToShow)
    }

    /**
     * Hides the current overlay, falls back to initialMoment and empties the maps and moment list
     * without releasing map overlays.
     */
    private fun removeOverlayData() {
        RadarLog.info(LOG_TAG, "removeOverlayData")
        hideOverlay(currentMoment)
        setCurrentMoment(initialMoment)
        overlays.clear()
        timeMoments.clear()
    }

    /**
     * Adds a moment and keeps timeMoments sorted by time, so indices used by playback follow time
     * order; the wrapper starts flagged loaded when the moment's visible tiles are already
     * finished in the cache. It returns true on every path.
     */
    private fun addOverlayWrapper(timeMoment: TimeMoment, visible: Boolean): Boolean {
        RadarLog.debug(LOG_TAG, "addOverlayWrapper: time=${timeMoment.timeMillis}, visible=$visible")
        timeMoments.add(timeMoment)
        timeMoments.sortBy { it.timeMillis }
        val isLoaded = isMomentLoaded(timeMoment)
        val overlayWrapper = TileOverlayWrapper(timeMoment.toString(), isLoaded)
        if (visible) {
            createTileOverlay(timeMoment, overlayWrapper)
        }
        overlays[keyOf(timeMoment)] = overlayWrapper
        if (timeMoment.isNow) {
            overlayWrapper.loadedFlag.add { value ->
                if (value) {
                    onLiveOverlayLoaded()
                }
            }
        }
        return true
    }

    private fun onLiveOverlayLoaded() {}

    /**
     * Wraps the moment in a RadarTileProvider and adds it to the map. Only the live moment
     * registers the visible tiles and reports when they have all loaded, which starts
     * onInitialLiveTilesLoadFinished.
     */
    private fun createTileOverlay(timeMoment: TimeMoment, wrapper: TileOverlayWrapper): MapTileOverlay {
        RadarLog.debug(LOG_TAG, "createTileOverlay: time=${timeMoment.timeMillis}")
        val tileOverlay = RadarTileProvider(tileLoader, timeMoment, timeMoment.api, tileRegistry)
        tileOverlay.setLoadWhileHidden(map.isInvisibleOverlayTileLoadAllowed)
        if (timeMoment.isNow) {
            tileOverlay.registerTiles(visibleTiles())
            tileOverlay.setOnAllTilesLoaded { onInitialLiveTilesLoadFinished() }
        }
        tileOverlays[keyOf(timeMoment)] = tileOverlay
        tileOverlay.setOverlayWrapper(wrapper)
        val overlay = map.addTileOverlay(MapTileOverlayOptions(tileOverlay, 0.4f, true, timeMoment.toString()))
        wrapper.overlay = overlay
        return overlay
    }

    /**
     * A moment without a wrapper is logged and ignored.
     */
    private fun resetTileOverlay(moment: TimeMoment?) {
        RadarLog.debug(LOG_TAG, "resetTileOverlay: moment=$moment")
        val wrapper = overlays[keyOf(moment)]
        if (wrapper == null) {
            RadarLog.info(LOG_TAG, "resetTileOverlay: overlay NOT found!")
            return
        }
        wrapper.reset()
    }

    /**
     * Releases each wrapper and disposes its provider before clearing, so map overlays do not
     * outlive the controller.
     */
    private fun removeOverlays() {
        RadarLog.info(LOG_TAG, "removeOverlays")
        for (key in overlays.keys) {
            overlays[key]?.release()
            tileOverlays[key]?.dispose()
        }
        overlays.clear()
        timeMoments.clear()
    }

    private fun hideCurrentOverlay() {
        hideOverlay(currentMoment)
    }

    private fun hideOverlay(moment: TimeMoment?) {
        RadarLog.info(LOG_TAG, "hideOverlay: moment=$moment")
        val overlay = overlays[keyOf(moment)]
        if (overlay == null) {
            RadarLog.info(LOG_TAG, "hideOverlay: overlay NOT found!")
            return
        }
        overlay.hide()
    }

    /**
     * True as soon as any wrapper, current or not, has tiles loading.
     */
    private fun isAnyOverlayLoading(): Boolean {
        var loadingCount = 0
        for (overlay in overlays.values) {
            if (overlay.hasLoadingTiles()) {
                loadingCount++
            }
        }
        return loadingCount > 0
    }

    /**
     * Looks only at the current moment's wrapper; false when there is none.
     */
    private fun isOverlayLoading(): Boolean {
        val overlay: TileOverlayWrapper = currentOverlay() ?: return false
        return overlay.hasLoadingTiles()
    }

    /**
     * Called on each playback frame while nothing loads; a null result means every moment is
     * finished and no request is made.
     */
    private fun requestMissingOverlayTiles() {
        val nextMoment = findCurrentMomentForRequest()
        if (nextMoment != null) {
            RadarLog.debug(LOG_TAG, "requestMissingOverlayTiles: $nextMoment")
            requestTimeMomentTiles(nextMoment, visibleTiles())
        }
    }

    /**
     * Requests every visible tile of one moment that the cache does not already hold as finished;
     * throws when the moment has no wrapper.
     */
    private fun requestTimeMomentTiles(moment: TimeMoment, tiles: List<TileKey>) {
        RadarLog.debug(LOG_TAG, "requestTimeMomentTiles: $moment")
        RadarLog.info(LOG_TAG, "requestTimeMomentTiles: visibleTiles=${tiles.size}")
        RadarLog.info(LOG_TAG, "requestTimeMomentTiles: requesting tile load $moment")
        overlays[keyOf(moment)] ?: throw IllegalStateException("Required value was null.")
        val paramsList = ArrayList<TileParams>(tiles.size)
        for (i in tiles.indices) {
            val tileAddress = tiles[i]
            val p = TileParams(tileAddress, moment, moment.api)
            val tileData = tileLoader.getTileFromCache(p)
            // Tiles that finished, whether with success or error, are skipped. Errors are retried
            // only through the idle path with highRes.
            val skip = tileData != null && (tileData.isError || tileData.isLoaded)
            if (skip) {
                RadarLog.debug(LOG_TAG, "requestTimeMomentTiles: skipping $p")
            } else {
                // At the lowest allowed zoom every request is forced (high-res).
                if (cameraZoom() == tileLoader.minZoom) {
                    p.highRes = true
                }
                paramsList.add(p)
                markTileRequested(p)
            }
        }

        // Callbacks arriving after onDispose are dropped through the disposed flag.
        val tileListener = object : TileListener {
            override fun onTileLoading(params: TileParams) {
                if (disposed) return
                markTileRequested(params)
            }

            override fun onTileLoaded(tileData: TileData) {
                if (disposed) return
                doOnTileDataLoaded(tileData)
            }
        }
        RadarLog.debug(LOG_TAG, "requestTimeMomentTiles: tiles to load ${paramsList.size}")
        for (i in paramsList.indices) {
            val tileParams = paramsList[i]
            tileLoader.requestTile(tileParams, tileListener)
        }
    }

    /**
     * Capabilities go to the loader even when null, so applyCapabilitiesData can report the error.
     */
    private fun loadDataForMoment(task: CapabilitiesLoadTask) {
        loadingEvent.fire()

        val caps: CapabilitiesData? = task.result?.capabilities?.capabilitiesData
        tileLoader.capabilities = caps
        applyCapabilitiesData(tileLoader.capabilities)
    }

    private fun currentOverlay(): TileOverlayWrapper? {
        return overlays[keyOf(currentMoment)]
    }

    /**
     * Starts the idle timer only if none is running; startIdleTimer itself throws on a second
     * start.
     */
    private fun ensureIdleTimer() {
        if (idleTimer != null) return
        startIdleTimer()
    }

    private fun startIdleTimer() {
        RadarLog.info(LOG_TAG, "startIdleTimer")
        if (idleTimer != null) {
            throw IllegalStateException("Check failed.")
        }
        val timer = RsTimer(IDLE_TIMEOUT)
        idleTimer = timer
        timer.onTick.add(idleTimerListener)
        timer.start()
    }

    /**
     * Stops the timer and removes its listeners, so a later ensureIdleTimer builds a fresh one.
     */
    private fun cancelIdleTimer() {
        if (idleTimer != null) {
            RadarLog.info(LOG_TAG, "cancelIdleTimer")
            val timer = idleTimer
            if (timer != null) {
                timer.stop()
                timer.onTick.removeAll()
                idleTimer = null
            }
        }
    }

    /**
     * Camera zoom converted by TileGeometry.floatToInt, the same conversion used for currentZoom
     * and initialZoom.
     */
    private fun cameraZoom(): Int {
        return TileGeometry.floatToInt(map.cameraPosition.zoom)
    }

    /**
     * Lists the tile keys covering the visible region at the camera zoom; the preload, retry and
     * frame checks all use this list.
     */
    private fun visibleTiles(): List<TileKey> {
        if (map.cameraPosition.zoom.roundToInt() == 0) return emptyList()

        val tileBounds = TileGeometry.regionTileBounds(visibleRegion().bounds, cameraZoom())
        val northEast = tileBounds.northEastTile
        val southWest = tileBounds.southWestTile

        val result = ArrayList<TileKey>()
        // x runs west to east and y from the north-east tile to the south-west tile. Example: x
        // 3..4 and y 5..6 give four keys; if the start of either range is larger than its end,
        // that range is empty.
        for (x in southWest.tileX..northEast.tileX) {
            for (y in northEast.tileY..southWest.tileY) {
                result.add(TileKey(x, y, cameraZoom()))
            }
        }
        // A single covered tile is treated like none, so isMomentLoaded reports such a moment as
        // loaded.
        if (result.isEmpty() || result.size == 1) {
            return emptyList()
        }
        return result
    }

    /**
     * Preloads the moments after the current one, and the current one itself, that are neither
     * loaded nor loading.
     */
    private fun loadInitialTiles() {
        RadarLog.info(LOG_TAG, "loadInitialTiles")
        val momentIndex = timeMoments.indexOf(currentMoment)
        var endIndex = timeMoments.size - 1
        // A remote-config value of -1 means no limit. Example: current index 2, ten moments and
        // limit 3 give endIndex min(9, 5) = 5, so moments 2 to 5 are requested.
        val limitFrameCount = YoModel.remoteConfig.getLongParameter("radar_preload_frame_count").toInt()
        if (limitFrameCount != -1) {
            endIndex = min(endIndex, limitFrameCount + momentIndex)
        }
        val visibleTiles = visibleTiles()
        for (index in momentIndex..endIndex) {
            val moment = timeMoments[index]
            val overlay = overlays[keyOf(moment)] ?: throw IllegalStateException("Required value was null.")
            if (!overlay.loadedFlag.value && !overlay.hasLoadingTiles()) {
                requestTimeMomentTiles(moment, visibleTiles)
            } else if (currentMoment == moment && overlay.loadedFlag.value) {
                RadarLog.info(LOG_TAG, "loadInitialTiles: overlay loaded. Resetting overlay ...")
            }
        }
    }

    /**
     * Tick handler of the idle timer; it launches performWhenIdle only after 2000 ms without
     * interaction, while not suspended and while nothing loads.
     */
    private inner class IdleTimerListener : EventListener<RsTimer> {
        override fun onEvent(value: RsTimer) {
            if (idleTimer == null) {
                throw IllegalStateException("RsTimer null")
            }
            // Wait until the user has been idle for a while
            if (idleTimer == null || App.now() - lastInteractionTime < 2000L || suspended) {
                return
            }
            // While tiles load, the timer is cancelled instead of ticking on; doOnTileDataLoaded
            // restarts it when the round ends.
            if (isAnyOverlayLoading()) {
                cancelIdleTimer()
                return
            }
            scope.launch {
                performWhenIdle()
            }
        }
    }

    /**
     * Reacts to each camera event: a new target marks shown overlays stale, a zoom below the map
     * minimum is corrected by hand, and a zoom change stops playback.
     */
    private fun onCameraChange(position: MapCameraPosition) {
        if (lastCameraPoint != position.target) {
            if (!cameraChanged) {
                RadarLog.debug(LOG_TAG, "onCameraChange: pos=${position.target}")
            }
            lastCameraPoint = position.target
            cameraChanged = true
            markOverlaysStale()
        }
        val zoom = TileGeometry.floatToInt(position.zoom)
        // When the map cannot enforce a minimum zoom, the camera is moved back to it with the
        // listener detached and reattached afterwards. Example: zoom 3 with minZoom 4 moves to 4
        // and returns without touching currentZoom or the idle timer.
        if (!map.supportsSettingMinMaxZoom && zoom < map.minZoom) {
            val target = position.target
            map.setOnCameraChangeListener(null)
            map.moveCamera(target, map.minZoom)
            listenCameraChanges()
            return
        }

        val isChanged = zoom != currentZoom
        if (isChanged) {
            zoomListener?.invoke(zoom)
            RadarLog.debug(LOG_TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", currentZoom, zoom, position.zoom, isChanged)
            currentZoom = zoom
            cancelPlayback()
            // Zooming out below the starting zoom drops the pending preload, so loadInitialTiles
            // does not run when the live tiles finish.
            if (zoom < initialZoom) {
                onInitialLoadFinished = null
            }
            if (timeMoments.indexOf(currentMoment) == -1) {
                throw IllegalStateException("Current moment index -1, current=$currentMoment, momentCount=${timeMoments.size}")
            }
        }

        // Every camera event counts as interaction and restarts the idle wait.
        lastInteractionTime = App.now()
        if (!playing) {
            ensureIdleTimer()
        }
    }

    /**
     * Only wrappers that already have a map overlay are flagged; doOnTileDataLoaded resets them
     * once their zoom level is empty.
     */
    private fun markOverlaysStale() {
        for (tileOverlay in overlays.values) {
            if (!tileOverlay.isNeedsReset && tileOverlay.overlay != null) {
                tileOverlay.isNeedsReset = true
            }
        }
    }

    private fun listenCameraChanges() {
        map.setOnCameraChangeListener(object : EventListener<MapCameraPosition> {
            override fun onEvent(value: MapCameraPosition) {
                onCameraChange(value)
            }
        })
    }

    /**
     * The callback is read inside the coroutine, so it is the value set at the time the coroutine
     * runs, possibly null.
     */
    private fun onInitialLiveTilesLoadFinished() {
        printLog(LOG_TAG, "onInitialLiveTilesLoadFinished: ")
        scope.launch {
            this@TileOverlayController.onInitialLoadFinished?.invoke()
            initialLoadFinished.fire()
        }
    }

    private fun logAction(action: String) {
        val eventName = getRadarSource().tag
        val properties = mapOf("action" to action)
        Analytics.logEvent(eventName, properties)
    }

    /**
     * timeMoments is emptied first; validation then sets the live moment and applyCapabilities
     * rebuilds the list. The loading overlay is hidden and the follow-up steps run only when both
     * succeed and at least one moment was added.
     */
    private fun applyCapabilitiesData(caps: CapabilitiesData?) {
        timeMoments.clear()
        if (!validateCapabilities(caps)) {
            statusEvent.value = ViewState.error()
            return
        }
        if (!applyCapabilities(caps)) return

        loadingOverlay?.isVisible = false
        performAfterOverlaysAdded()
    }

    /**
     * Checks that the chosen layer has times with a current index inside the available list, then
     * builds the live moment from that timestamp, marks it isNow and makes it current.
     */
    private fun validateCapabilities(caps: CapabilitiesData?): Boolean {
        if (caps == null) {
            RadarLog.error(LOG_TAG, "onCapabilitiesLoaded: caps null")
            statusEvent.value = ViewState.error()
            return false
        }
        val capabilityLayer = category()

        val data = caps.getImageData(capabilityLayer.id)
        val times = data?.times
        if (data == null || times == null) {
            RadarLog.error(LOG_TAG, "onCapabilitiesLoaded: no image data for layer ${capabilityLayer.id}")
            statusEvent.value = ViewState.error()
            return false
        }
        val currentIndex = times.current ?: run {
            RadarLog.error(LOG_TAG, "onCapabilitiesLoaded: current time null")
            statusEvent.value = ViewState.error()
            return false
        }

        val available = times.available ?: return false
        // Example: current index 5 with four available times fails here; the error status is not
        // set on this path.
        if (currentIndex > available.lastIndex) {
            RadarLog.error(LOG_TAG, "onCapabilitiesLoaded: imageData date null for future positions")
            return false
        }
        val initialDate = TimeUtil.parseTimestamp(available[currentIndex])
        val initialMoment = TimeMoment(initialDate, capabilityLayer)
        initialMoment.isNow = true
        this.initialMoment = initialMoment
        setCurrentMoment(initialMoment)
        return true
    }

    /**
     * Reads the layer's extent and times, sets the zoom range on map and loader, adds a hidden
     * wrapper per moment, shows the current moment and starts listening to the camera.
     */
    private fun applyCapabilities(caps: CapabilitiesData?): Boolean {
        if (caps == null) {
            RadarLog.error(LOG_TAG, "onCapabilitiesLoaded: caps null")
            statusEvent.value = ViewState.error()
            return false
        }
        val layer = category()
        val imageData = caps.getImageData(layer.id)
        val extent = imageData?.extent
        val times = imageData?.times
        val availableList = times?.available
        if (imageData == null || extent == null || times == null || availableList == null) {
            RadarLog.error(LOG_TAG, "onCapabilitiesLoaded: no image data")
            statusEvent.value = ViewState.error()
            return false
        }
        if (times.current == null) {
            RadarLog.error(LOG_TAG, "onCapabilitiesLoaded: current time null")
            statusEvent.value = ViewState.error()
            return false
        }
        val momentList = RadarTileTimes.loadTimes(layer, caps) ?: ArrayList()
        val layers = momentList.distinctBy { it.api }.map { it.api }

        // Zoom range shared by all layers
        val minZoom = (layers.maxOfOrNull { caps.getImageData(it.id)?.extent?.minZoom ?: 0 } ?: 4).coerceAtLeast(4)
        // Example: layer minimum zooms 3 and 5 give 5; with no layers or missing extents the
        // result is at least 4.
        map.minZoom = minZoom
        tileLoader.minZoom = minZoom
        // The smallest maximum among layers wins: 7 and 9 give 7; a missing extent counts as 6,
        // and 6 is used when there are no layers.
        val maxZoom = layers.minOfOrNull { caps.getImageData(it.id)?.extent?.maxZoom ?: 6 } ?: 6
        map.maxZoom = maxZoom
        RadarLog.debug(LOG_TAG,
            "onCapabilitiesLoaded: timeMoments=${timeMoments.size}, time=${availableList.size}, current=${times.current}, layersIds=$layers")
        var added = false
        for (timeMoment in momentList) {
            added = addOverlayWrapper(timeMoment, false)
            if (!added) {
                break
            }
        }
        if (!added) {
            statusEvent.value = ViewState.error()
            return false
        }
        showOverlay(currentMoment ?: throw IllegalStateException("Required value was null."))
        listenCameraChanges()
        // An empty moment list counts as failure, yet no error status is set on this path.
        return momentList.isNotEmpty()
    }

    /**
     * A moment is loaded when every visible tile has a cache entry that is loaded or failed; with
     * no visible tiles it counts as loaded.
     */
    private fun isMomentLoaded(moment: TimeMoment): Boolean {
        val tiles = visibleTiles()
        for (i in tiles.indices) {
            val tileParams = TileParams(tiles[i], moment, moment.api)
            val tileData: TileData = tileLoader.getTileFromCache(tileParams) ?: return false
            if (!tileData.isError && !tileData.isLoaded) {
                return false
            }
        }
        return true
    }

    private fun isMomentReady(moment: TimeMoment): Boolean {
        return isMomentLoaded(moment)
    }

    /**
     * Must run on the main thread. A task that is already finished is applied at once; otherwise
     * it is applied when it signals finish.
     */
    private fun loadCapabilities() {
        ThreadUtil.assertMainThread()
        tileEvents.dispatch("caps")
        val task = YoModel.radar.load()
        if (task.isFinished) {
            loadDataForMoment(task)
            return
        }
        task.onFinishSignal.listen {
            loadDataForMoment(task)
        }
    }

    /**
     * Runs from the placeholder overlay's first real tile request; capabilities already held by
     * the loader are reused rather than loaded again.
     */
    private fun onLoadingTilesStarted() {
        if (tileLoader.capabilities == null) {
            loadCapabilities()
            return
        }
        applyCapabilitiesData(tileLoader.capabilities)
    }

    /**
     * Public entry point that starts the whole loading sequence; status becomes loading until a
     * live moment is shown.
     */
    fun showOverlays() {
        RadarLog.debug(LOG_TAG, "showOverlays")
        statusEvent.value = ViewState.loading()
        showLoadingOverlay { onLoadingTilesStarted() }
    }

    private fun performAfterOverlaysAdded() {
        RadarLog.info(LOG_TAG, "performAfterOverlaysAdded: time moments count ${timeMoments.size}")
        ensureIdleTimer()

        // Without a moment marked isNow the method stops here, leaving status at loading and no
        // preload queued.
        val moment: TimeMoment = timeMoments.firstOrNull { it.isNow } ?: return
        statusEvent.value = ViewState.success()
        showOverlay(moment)
        // Preloading waits for the live moment's tiles; onInitialLiveTilesLoadFinished runs this
        // callback.
        onInitialLoadFinished = { loadInitialTiles() }
    }

    /**
     * Only debug builds get the debug overlay, and only once.
     */
    private fun ensureDebugOverlay() {
        if (CoreConfig.isDebug && debugTiles == null) {
            val tileProvider = DebugTileProvider()
            debugTiles = tileProvider
            debugOverlay = map.addTileOverlay(MapTileOverlayOptions(tileProvider, 0.5f, true, "debug"))
        }
    }

    /**
     * Drops every stored tile the registry marks as ERROR from the loader, then resets the touched
     * tile's moment overlay.
     */
    private fun invalidateErrorTiles(touchedTileParams: StatefulTileParams) {
        RadarLog.debug(LOG_TAG, "invalidateErrorTiles: tileParams=$touchedTileParams")
        scope.launch {
            tileEvents.dispatch("refresh")
        }
        for (tile in loadedTiles.keys) {
            val entry = loadedTiles[tile] ?: throw IllegalStateException("Required value was null.")
            val key = entry.tileParams
            if (tileRegistry.getState(key) == TileState.ERROR) {
                tileLoader.removeTile(key)
            }
        }
        resetTileOverlay(touchedTileParams.timeMoment)
    }

    /**
     * Does nothing when no moment is current.
     */
    fun resetCurrentOverlay() {
        val moment = currentMoment
        if (moment != null) {
            resetTileOverlay(moment)
        }
    }

    fun setTileBytes(bytes: ByteArray) {
        tileLoader.errorTileData = bytes
    }

    fun setLoadingTileBytes(bytes: ByteArray) {
        tileLoader.loadingTileData = bytes
    }

    fun dumpState() {
        val moment = currentMoment ?: throw IllegalStateException("Required value was null.")
        RadarLog.info(LOG_TAG, "dumpState: currentMoment$moment")
        val overlay = currentOverlay() ?: throw IllegalStateException("Required value was null.")
        RadarLog.info(LOG_TAG, "dumpState: current overlay $overlay")
        val visibleTiles = visibleTiles()
        RadarLog.info(LOG_TAG, "dumpState: visible tiles ${visibleTiles.size}")
        for (tileAddress in visibleTiles) {
            val p = TileParams(tileAddress, moment, moment.api)
            RadarLog.info(LOG_TAG, "dumpState: tile $p")
            val tileData = tileLoader.getTileFromCache(p)
            RadarLog.info(LOG_TAG, "dumpState: tile data $tileData")
            val tileStateData = tileRegistry.getState(p)
            RadarLog.info(LOG_TAG, "dumpState: registry data $tileStateData")
        }
    }

    fun setZoomListener(l: ((Int) -> Unit)?) {
        zoomListener = l
    }

    /**
     * Returns null when no tile at the camera zoom contains the point or the tile is not in the
     * cache; throws when no moment is current.
     */
    fun findTouchedTile(point: GeoPoint, region: GeoBounds): StatefulTileParams? {
        val tileAddress = TileGeometry.findTileContaining(point, region, cameraZoom()) ?: return null
        val moment = currentMoment ?: throw IllegalStateException("Required value was null.")
        val tileParams = TileParams(tileAddress, moment, moment.api)
        val tileData = tileLoader.getTileFromCache(tileParams) ?: return null
        return StatefulTileParams(tileParams, tileData.state)
    }

    fun getStatusEvent(): Observable<ViewState> = statusEvent

    /**
     * Only the United States with variant 0 uses the NWS source; every other case uses the FORECA
     * source.
     */
    fun getRadarSource(): RadarSource {
        return when (locationCategory) {
            RadarRegion.UNITED_STATES -> if (variant == 0) RadarSource.NWS_RADAR else RadarSource.FORECA
            else -> RadarSource.FORECA
        }
    }

    fun getTimeMoments(): List<TimeMoment> = timeMoments

    /**
     * Playback stops even when the requested moment is already shown.
     */
    fun switchTimeMoment(timeMoment: TimeMoment) {
        RadarLog.debug(LOG_TAG, "switchTimeMomentAndOverlay: moment=$timeMoment, currentMoment=$currentMoment")
        cancelPlayback()
        if (timeMoment == currentMoment) return
        hideOverlay(currentMoment)
        setCurrentMoment(timeMoment)
        showOverlay(timeMoment)
        lastInteractionTime = App.now()
        ensureIdleTimer()
    }

    fun toggleDebugOverlay() {
        val debugOverlay = debugOverlay
        if (debugOverlay == null) {
            ensureDebugOverlay()
            return
        }
        debugOverlay.isVisible = !debugOverlay.isVisible
    }

    /**
     * One zoom step in, capped at the map's maximum.
     */
    fun zoomIn() {
        val newZoom = min(cameraZoom() + 1, map.maxZoom)
        RadarLog.debug(LOG_TAG, "zoomIn: zoom to $newZoom")
        val cameraPosition = map.cameraPosition
        map.moveCamera(cameraPosition.target, newZoom)
    }

    fun zoomOut() {
        // One zoom step out, never below 1; the camera listener corrects zooms under the map
        // minimum.
        val newZoom = max(cameraZoom() - 1, 1)
        RadarLog.debug(LOG_TAG, "zoomOut: zoom to %d", newZoom)
        val cameraPosition = map.cameraPosition
        map.moveCamera(cameraPosition.target, newZoom)
    }

    fun isPlaying(): Boolean = playing

    /**
     * Pausing counts as interaction, so idle work can follow 2000 ms later.
     */
    fun onPauseClick() {
        RadarLog.debug(LOG_TAG, "onPauseClick")
        cancelPlayback()
        ensureIdleTimer()
        lastInteractionTime = App.now()
    }

    /**
     * Throws when already playing. The idle timer is cancelled while playback runs, since camera
     * and tile handlers restart it only when not playing.
     */
    fun onPlayClick() {
        RadarLog.debug(LOG_TAG, "onPlayClick")
        if (playing) {
            throw IllegalStateException("Already playing")
        }
        if (playing) return
        logAction("play")
        playing = true
        cancelIdleTimer()
        playbackEvent.fire()
        startPlayback()
    }

    /** The user drags the timeline: playback stops and no idle work runs until the drag ends. */
    fun onStartTracking() {
        cancelPlayback()
        cancelIdleTimer()
    }

    /**
     * Ends a timeline drag; the idle wait starts from now.
     */
    fun onStopTracking() {
        lastInteractionTime = App.now()
        ensureIdleTimer()
    }

    /**
     * Blocks idle work until resume; playback and tile loads continue.
     */
    fun suspend() {
        suspended = true
    }

    /**
     * Idle work runs right away instead of waiting for a timer tick.
     */
    fun resume() {
        suspended = false
        scope.launch {
            performWhenIdle()
        }
    }

    /**
     * A touched tile makes every error tile eligible for a new load.
     */
    fun onTileTouched(touchedTileParams: StatefulTileParams) {
        invalidateErrorTiles(touchedTileParams)
    }

    /**
     * Tears everything down in order: the scope is cancelled first so queued coroutines do not
     * run, signal listeners are removed, and the loader is released before overlays and map are
     * disposed.
     */
    fun onDispose() {
        zoomListener = null
        scope.cancel()
        cancelIdleTimer()
        playbackEvent.removeAll()
        stopEvent.removeAll()
        frameEvent.removeAll()
        cancelPlayback()
        // release() detaches the listeners, so later downloads do not call back into this
        // controller.
        tileLoader.release()
        removeOverlays()
        removeOverlayData()
        // Drop the tiles that failed to load
        tileRepository.removeMatching { tileData -> tileData.isError }
        // What is kept is cleared once the keep time has passed.
        tileRepository.clearWhenExpired()
        map.dispose()
        statusEvent.removeAll()
        tileEvents.removeAll()
        loadingEvent.removeAll()
        loadedTiles.clear()
        debugTiles?.dispose()
        // Set last; any loader callback arriving after this point returns at once.
        disposed = true
    }

    fun stopPlayback() {
        cancelPlayback()
    }

    companion object {
        private const val LOG_TAG = "YoRadar::TileOverlayController"
        /**
         * Handed to the idle RsTimer; the idle work itself also waits 2000 ms after the last
         * interaction.
         */
        private const val IDLE_TIMEOUT = 300L

        /**
         * Keys are the moment's string form; for a null moment this is "null", which matches no
         * wrapper added by addOverlayWrapper.
         */
        private fun keyOf(moment: TimeMoment?): String {
            return moment.toString()
        }
    }
}
