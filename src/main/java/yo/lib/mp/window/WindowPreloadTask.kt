/*
 * Prepares a window for its first scene as a composite task. doInit arms a launch-stuck timer and
 * waits for the model load task, after which continueLoading resolves the start location from a
 * pending label, the saved selection, geolocation or a fallback. doStart builds the GL view once,
 * and glBuildScene then creates the UI atlas task, landscape context and wait screen and starts
 * glPreloadTask. Location resolution ends in loadLandscapeForLocation, which adds the
 * mainLoadLandscapeTask watcher and leads to onLocationKnown on the GL thread. onLocationKnown
 * selects the location on the scene model, and finishLocationSelection adds the landscape task to
 * glPreloadTask and completes glWaitLocationSelection. The locationLoadStarted flag covers either
 * order of location and GL scene.
 */
package yo.lib.mp.window

import rs.core.App
import rs.core.CoreConfig
import rs.core.event.EventListener
import rs.core.p
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.TaskWrapper
import rs.core.time.RsTimer
import rs.core.time.TimeUtil
import rs.core.util.StringUtil
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.UiAtlasLoadTask
import yo.core.location.LocationRequestTask
import yo.core.location.LocationInfo
import yo.core.location.LocationInfoLoadTask
import yo.core.location.LocationInfos
import yo.core.location.ServerLocationInfoRequest
import yo.core.options.PrefsStore
import yo.lib.mp.gl.RenderSettingsHelper
import yo.lib.mp.gl.core.DpiSettingsProvider
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeFactory
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.mp.gl.ui.GlRootView
import yo.lib.mp.gl.ui.UiSkinFactory
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.gl.view.wait.WaitScreenController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions

abstract class WindowPreloadTask(val win: YoWindow) : CompositeTask() {
    /**
     * Invoked once in glBuildScene with the newly made landscape context, before the wait screen
     * is created.
     */
    var contextListener: ((LandscapeContext) -> Unit)? = null
    /**
     * Created in glBuildScene; loadLandscape checks it is running before adding the landscape task
     * to it.
     */
    private lateinit var glPreloadTask: CompositeTask
    /**
     * Set in doInit; onWindowStart, onWindowStop, onFirstLocationKnown and doFinish use it, so
     * they must run after doInit.
     */
    lateinit var launchStuckTimer: RsTimer
    /**
     * When true, onWindowStart does not restart the stuck timer.
     */
    protected var launchTimerDisabled: Boolean = false
    /**
     * Started in glBuildScene as part of glPreloadTask and marked done by finishLocationSelection
     * right after the landscape task is added.
     */
    private lateinit var glWaitLocationSelection: NoOpTask

    /**
     * The wait screen shown while the preload runs; its status view shows the location loading.
     */
    /**
     * The wait screen shown over the stage while the preload and later landscape opens run.
     */
    lateinit var waitController: WaitScreenController
        private set
    /**
     * Created by createUiAtlasTask and holds the tutorial atlas task; setupGlScene reads its
     * uiAtlasTexture once it finishes.
     */
    lateinit var uiAtlasTask: GlRootView
    /**
     * Set by loadLandscapeForLocation; setupGlScene checks isInitialized because the UI can finish
     * before any location is known.
     */
    lateinit var locationId: String
    /**
     * Set by loadLandscapeForLocation so that glBuildScene, running later, still calls
     * onLocationKnown for a location that arrived first.
     */
    private var locationLoadStarted: Boolean = false
    lateinit var landscapeContext: LandscapeContext
    /**
     * Limits onLocationKnown to one run; a second call is reported to the crash reporter and
     * ignored.
     */
    private var locationKnownHandled: Boolean = false
    /**
     * A new watcher per loadLandscapeForLocation call, kept in this composite until
     * LandscapeLoadListener marks it done.
     */
    lateinit var mainLoadLandscapeTask: NoOpTask
        protected set
    lateinit var landscapeId: String
    /**
     * Set by loadLandscape; the landscape getter throws until then.
     */
    private var landscapeTask: LandscapeTask? = null
    private val uiLoadFinishListener = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val preloadTask = event.task
            // The scene is skipped when the preload already finished or the UI load was cancelled
            // or failed.
            if (this@WindowPreloadTask.isFinished || preloadTask.isCancelled || preloadTask.error != null) {
                p("glOnUiLoadFinish() skipped")
                return
            }
            setupGlScene()
        }
    }

    val landscape: Landscape get() = (this.landscapeTask ?: throw IllegalStateException("Required value was null.")).landscape

    /**
     * Removes itself on the first finish. On success the loaded id becomes the selected id; on
     * cancel or error the current selection is used, which must not be null.
     */
    private val locationLoadListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val loadTask = value.task as LocationInfoLoadTask
            val locationManager = YoModel.locationManager
            loadTask.onFinishSignal.removeListener(this)
            if (!loadTask.isCancelled && loadTask.error == null) {
                val locationId = (loadTask.locationInfo ?: throw IllegalStateException("Required value was null.")).id
                locationManager.selectedId = locationId
                this@WindowPreloadTask.loadLandscapeForLocation(locationId)
            } else {
                val locationId = checkNotNull(locationManager.selectedId)
                this@WindowPreloadTask.loadLandscapeForLocation(locationId)
            }
        }
    }

    /**
     * Suspends the geolocation monitor on every finish, even a cancelled one; only an uncancelled
     * request saves the geolocation flag from the permission and continues through
     * onFirstLocationKnown.
     */
    private val geoLocationListener = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val locationManager = YoModel.locationManager
            locationManager.geoLocationMonitor.suspendService()
            val requestTask = value.task as LocationRequestTask

            if (requestTask.isCancelled) return

            p("onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationEnabled=${locationManager.isGeoLocationEnabled}, locationManager.home=${locationManager.home}, locationInfo...\n${requestTask.locationInfo}")
            locationManager.isGeoLocationEnabled = locationManager.isGeoLocationPermitted
            locationManager.saveLocations()
            this@WindowPreloadTask.onFirstLocationKnown(requestTask.locationInfo)
        }
    }

    /**
     * Builds the root UI view at the default DPI with a tutorial atlas task; when that task
     * succeeds its atlas texture is set as the window stage.
     */
    private fun createUiAtlasTask(): GlRootView {
        val renderer = win.glView.renderer
        val taskController: GlRootView
        val uiSettings = DpiSettingsProvider.INSTANCE.getUiSettingsForDpi(UiAtlasLoadTask.defaultDpi)
        val dpiSettings = DpiSettingsProvider.INSTANCE.getSettingsForDpi(UiAtlasLoadTask.defaultDpi)

        taskController = GlRootView(renderer, uiSettings, dpiSettings)
        taskController.name = "App.uiLoadTask"
        val tutorialTask = TextureAtlasLoadTask(renderer, "ui/tutorial", 2)
        tutorialTask.onFinishCallbackFun = {
            if (tutorialTask.isSuccess) {
                val bitmapData = tutorialTask.atlasTexture
                win.stage = bitmapData
            }
        }
        taskController.add(tutorialTask)

        return taskController
    }

    /**
     * Requires the current location info on the scene model and throws with both ids if it is
     * missing.
     */
    private fun finishLocationSelection() {
        val sceneModel = win.sceneModel

        if (sceneModel.location.getCurrentInfo() == null) throw RuntimeException("LocationInfo is null, locationId=${sceneModel.location.getCurrentLocationId()}, resolvedLocationId=${sceneModel.location.getSourceId()}")
        val role = win.role
        // Egg hunt needs the local day to be Easter (holiday 4), a validated context, a role other than 2 or 3, and neither
        // demo nor preview mode.
        landscapeContext.eggHuntModel.isEnabled = landscapeContext.momentModel.moment.isHoliday(4) && landscapeContext.isValidated && role != 3 && role != 2 && !CoreConfig.isDemoMode && !CoreConfig.isPreviewMode

        // A native landscape id with no builder in the context falls back to the manager's default
        // landscape id.
        if (NativeLandscapeIds.isNative(landscapeId) && landscapeContext.landscapePart.getBuilder(landscapeId) == null) {
            landscapeId = YoModel.landscapeManager.defaultLandscapeId
        }
        // The landscape is loaded without the extended layout on this path.
        this.loadLandscape(landscapeId, false)
        glWaitLocationSelection.done()
    }

    /**
     * Runs on the GL thread, from glBuildScene or from the task loadLandscapeForLocation posts.
     */
    private fun onLocationKnown() {
        if (isFinished) return

        if (locationKnownHandled) {
            CrashReporter.recordException(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        this.locationKnownHandled = true
        val weatherView = waitController.container.getWeatherView()
        weatherView?.loadLocation(locationId)

        // The selection ends in a callback, which may run after the preload has finished, so that
        // is checked again.
        win.sceneModel.location.selectLocationOnThread(locationId) {
            if (isFinished) return@selectLocationOnThread

            finishLocationSelection()
        }
    }

    /**
     * Runs when the UI load finishes: it applies the UI atlas as the stage text style, installs
     * the skin, takes its small font for the landscape context and shows the weather view.
     */
    private fun setupGlScene() {
        val glView = win.glView
        val container = waitController.container

        if (this.uiAtlasTask.isCancelled) return

        val atlas = this.uiAtlasTask.uiAtlasTexture
        val stage = glView.stage
        stage.textStyle = atlas
        val scope = stage.ui
        scope.controlStyle = UiSkinFactory(scope)
        landscapeContext.smallFont = scope.controlStyle.smallFontStyle

        val weatherView = container.getOrCreateWeatherView()
        // The weather view loads a location only if one is already known; onLocationKnown loads it
        // otherwise.
        if (this::locationId.isInitialized) {
            weatherView.loadLocation(locationId)
        }
        container.setContentView(weatherView)

        stage.setStageColor(0)
        // The location change event goes through the renderer and then a later GL thread task, and
        // is skipped if the window was destroyed meanwhile.
        glView.renderer.postRunnable {
            App.glThread.postLater {
                if (!win.isDestroyed) {
                    win.locationChangeEvent.fire()
                }
            }
        }
    }

    /**
     * Called when the model load task finishes; the subclass hook runs right after, even when
     * resolution continues in a child task.
     */
    private fun continueLoading() {
        resolveStartLocation()
        onLocationResolved()
    }

    protected open fun onLocationResolved() {}

    /**
     * Order of choice: a pending start label wins, role 2 forces the home location, and a home
     * selection with no fixed home goes to the missing-location path.
     */
    private fun resolveStartLocation() {
        val locationManager = YoModel.locationManager

        val pendingOptions = win.pendingStartOptions
        val pendingOptionsLabel = pendingOptions?.label
        if (pendingOptionsLabel != null) {
            requestLocationInfo(pendingOptionsLabel)
            return
        }
        if (win.role == 2) {
            locationManager.selectLocation("#home", true)
        }
        val startLocationId = checkNotNull(locationManager.selectedId)
        if ("#home" == startLocationId && locationManager.fixedHome == null) {
            onFirstLocationMissing()
            return
        }
        this.loadLandscapeForLocation(startLocationId)
    }

    /**
     * The id must resolve. A location in LocationInfos is selected, saved and loaded at once;
     * otherwise a server info task is added and locationLoadListener continues.
     */
    private fun requestLocationInfo(startLocationId: String) {
        val locationManager = YoModel.locationManager
        val resolvedId = locationManager.resolveId(startLocationId) ?: throw IllegalStateException("Required value was null.")

        val autoLocation = LocationInfos.find(resolvedId)
        if (autoLocation != null) {
            // Selected only once its info is known, so a place the server does not know is never selected.
            locationManager.selectLocation(startLocationId, "#home" == startLocationId)
            locationManager.saveLocations()
            this.loadLandscapeForLocation(startLocationId)
            return
        }

        val request = ServerLocationInfoRequest(resolvedId)
        request.clientItem = "app"
        val locationInfoLoadTask = LocationInfoLoadTask(request)
        locationInfoLoadTask.onFinishSignal.addDynamicListener(locationLoadListener)
        this.add(locationInfoLoadTask, true)
    }

    fun onWindowStop() {
        p("PreloadTask.windowStop()")
        launchStuckTimer.stop()
    }

    /**
     * Resumes the geolocation monitor, which geoLocationListener suspends again; the request may
     * use a cached location and times out after 5000 ms, or 20000 ms for role 3.
     */
    protected fun createLocationRequestTask(): Task2 {
        val locationManager = YoModel.locationManager
        val geoLocationMonitor = locationManager.geoLocationMonitor
        geoLocationMonitor.resumeService()

        val locationRequestTask = LocationRequestTask(geoLocationMonitor)
        locationRequestTask.useCachedLocation = true

        locationRequestTask.onFinishSignal.addListener(this.geoLocationListener)
        locationRequestTask.timeoutMillis = 5000L

        if (win.role == 3) {
            locationRequestTask.timeoutMillis = 20000L
        }

        return locationRequestTask
    }

    protected abstract fun createLandscapeView(landscapeId: String): GlScreenView

    /**
     * Runs on the main thread: the view is created with the window's client item and attached to
     * the window before onPreload.
     */
    fun buildScene() {
        win.enableGl()

        val glView = createLandscapeView(win.clientItem)
        win.glView = glView
        win.glThreadController = glView.clock
        win.onGlViewCreated.fire()
        glView.onPreload(this)
        // The Android view is made on the main thread; the stage part makes texture tasks, which
        // must be made on the renderer's thread.
        win.glThreadController.postTask { glBuildScene(glView) }
    }

    /**
     * Runs on the GL thread and sets up everything glPreloadTask needs before it is started and
     * added to this composite.
     */
    private fun glBuildScene(glView: GlScreenView) {
        val stage = glView.stage
        stage.name = "App stage"
        stage.setStageColor(0x117EB1)

        this.uiAtlasTask = createUiAtlasTask()

        this.landscapeContext = LandscapeContext(glView.stage.renderer, win.sceneModel.momentModel, win.soundManager)
        this.landscapeContext.uiLoadTask = uiAtlasTask
        this.landscapeContext.eggHuntModel = EggHuntModel(EggHuntOptions.jsonString)
        contextListener?.invoke(landscapeContext)
        RenderSettingsHelper.scheduleOptionUpdate()

        waitController = WaitScreenController(glView.renderer)
        waitController.name = "WaitScreenController.App"
        glView.addScreenController(waitController)

        val waitView = waitController.container
        // The wait view's bottom inset is taken from the window's view height.
        waitView.bottomInset = win.viewHeight
        stage.addChild(waitView)
        waitView.isVisible = true

        waitController.attach()

        this.glPreloadTask = CompositeTask()
        this.glPreloadTask.name = "glPreloadTask"

        val rootTask = stage.sceneController.repoTask
        this.glPreloadTask.add(rootTask)

        this.uiAtlasTask.onFinishCallback = this.uiLoadFinishListener
        this.glPreloadTask.add(this.uiAtlasTask)
        this.glWaitLocationSelection = NoOpTask()
        this.glWaitLocationSelection.name = "glLocationSelectedTask"
        this.glPreloadTask.add(this.glWaitLocationSelection)
        this.glWaitLocationSelection.start()
        // The preload runs on the main thread: the GL composite starts here, on its own thread, so
        // the location selection finds it running, and add() joins it through a thread switch.
        this.glPreloadTask.start()
        this.add(this.glPreloadTask)
        // The location became known before the GL scene existed, so the posted call never happened
        // and the step is taken here.
        if (this.locationLoadStarted) {
            this.onLocationKnown()
        }
    }

    /**
     * Restarts the stuck timer only if it is not running and the window is not stopped, stores and
     * saves the location info (null allowed), and reports the geolocation outcome before loading
     * the home location.
     */
    fun onFirstLocationKnown(info: LocationInfo?) {
        if (this.isFinished) return
        if (!launchStuckTimer.isRunning && !win.isStopped) {
            p("launchStuckTimer.start(), onFirstLocationKnown()")
            launchStuckTimer.cancel()
            launchStuckTimer.start()
        }
        val locationManager = YoModel.locationManager

        p("onFirstLocationKnown(), ${if (info == null) "info=null" else "location: ${info.name}, id=${info.id}"}")
        locationManager.currentLocationInfo = info
        locationManager.saveLocations()

        Analytics.sendEvent("on_first_location_known", null)
        Analytics.sendEvent(
            if (locationManager.fixedHome == null) "geo_location_not_found" else "geo_location_found", null
        )
        val resultParams = HashMap<String, String>()
        resultParams["found"] = StringUtil.fromBoolean(locationManager.fixedHome != null)
        Analytics.sendEvent("geo_location_result", resultParams)
        val enabledParams = HashMap<String, String>()
        enabledParams["result"] = StringUtil.fromBoolean(locationManager.isGeoLocationPermitted)
        Analytics.sendEvent("geo_location_enabled", enabledParams)
        loadLandscapeForLocation("#home")
    }

    /**
     * An IP location task is created if none exists and none was requested, but joins this
     * composite only for role 3 while running; with no fallback task the launch goes on with a
     * null location.
     */
    protected fun onFirstLocationMissing() {
        val locationManager = YoModel.locationManager
        p("onFirstLocationMissing(), locationManager.ipLocation=${locationManager.ipLocation?.locationId}")
        if (locationManager.ipLocation == null && !locationManager.isIpLocationRequested) {
            val task = locationManager.createIpLocationTask()
            if (win.role == 3 && task.isRunning) {
                this.add(task, true)
            }
        }
        val task = this.createFallbackLocationTask()
        if (task == null) {
            this.onFirstLocationKnown(null)
            return
        }

        this.add(task, true)
    }

    protected abstract fun createFallbackLocationTask(): Task2?

    protected fun loadLandscapeForLocation(locationId: String) {
        // Starts the GL thread, then fixes the location id, adds a fresh watcher task and resolves
        // the landscape id before handing off to the GL thread.
        App.glThread.start()

        this.locationId = locationId
        val appDestroyTimestamp = PrefsStore.appDestroyTimestamp
        // Start from home when the app was destroyed more than two minutes ago
        if (appDestroyTimestamp != 0L) {
            // For example, destroyed 150000 ms ago gives a delta above 120000, so the start
            // switches to the home location and saves it.
            val delta = TimeUtil.nowMillis() - appDestroyTimestamp
            if (delta > 120000L) {
                this.locationId = "#home"
                val model = YoModel
                model.locationManager.selectLocation(this.locationId, true)
                model.locationManager.saveLocations()
            }
        }
        this.locationLoadStarted = true
        this.mainLoadLandscapeTask = NoOpTask()
        this.mainLoadLandscapeTask.name = "Load Landscape watcher"
        this.mainLoadLandscapeTask.isRestartAllowed = true
        this.add(this.mainLoadLandscapeTask)
        this.mainLoadLandscapeTask.start()

        val manager = YoModel.landscapeManager
        var landscapeId = manager.findLandscapeIdForLocationId(this.locationId)
        // A random landscape marks its current choice as seen before the id is resolved.
        if (landscapeId == "#random") {
            manager.randomController.seeCurrent()
        }
        landscapeId = manager.resolveLandscapeId(landscapeId)
        this.landscapeId = landscapeId

        // Without an active GL view nothing is posted; glBuildScene picks the location up later
        // through locationLoadStarted.
        if (win.isGlActive) {
            win.glThreadController.post { glOnLocationKnownDelayed() }
        }
    }

    private fun glOnLocationKnownDelayed() {
        if (this.isFinished) return
        onLocationKnown()
    }

    /**
     * Drops pending GL controller tasks, then creates the landscape task with
     * LandscapeLoadListener as its finish callback; glPreloadTask must be running.
     */
    fun loadLandscape(landscapeId: String, extendedLayout: Boolean) {
        win.glThreadController.cancelPending()
        val task = LandscapeFactory.createLandscape(landscapeContext, landscapeId)
        task.onFinishCallback = LandscapeLoadListener(task, this@WindowPreloadTask, extendedLayout, landscapeId)

        this.landscapeTask = task
        check(this.glPreloadTask.isRunning)
        this.glPreloadTask.add(task, true)
    }

    /**
     * Restarts the stuck timer from zero on each window start, unless disabled.
     */
    fun onWindowStart() {
        p("PreloadTask.windowStart()")
        if (!this.launchTimerDisabled) {
            launchStuckTimer.cancel()
            launchStuckTimer.start()
        }
    }

    /**
     * The timer is stopped only if the task was started, since doInit creates it; the window is
     * told the preload finished.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        p("PreloadTask.doFinish()")
        if (this.isStarted) {
            launchStuckTimer.stop()
        }
        win.onPreloadFinished()
    }

    /**
     * Gives the launch 60000 ms, or 25000 ms in debug builds, before it is reported as stuck.
     */
    override fun doInit() {
        super.doInit()
        p("YoWindowPreloadTask.doInit(), role=${win.role}")
        val delay = if (CoreConfig.isDebug) 25000L else 60000L
        val timer = RsTimer(delay, 1)
        // Reports a stuck launch when the preload does not finish in time
        timer.tickEvent.addListener(object : EventListener<RsTimer> {
            override fun onEvent(value: RsTimer) {
                val task = this@WindowPreloadTask
                val finished = task.isFinished
                p("YoWindowPreloadTask=$task, .isFinshed=${finished}")
                // The listener removes itself so the report is made at most once.
                timer.tickEvent.removeListener(this)

                val manufacturer = DeviceInfo.manufacturer
                val model = DeviceInfo.model
                // Reports are skipped for the listed manufacturer and model and for test builds.
                if ("TrendMicro" == manufacturer || "vivo X9" == model || CoreConfig.isTestBuild) {
                    return
                }

                CrashReporter.setBoolean("preloadTask.isFinished", this@WindowPreloadTask.isFinished)
                CrashReporter.setBoolean("preloadTask.isCancelled", this@WindowPreloadTask.isCancelled)
                val error = this@WindowPreloadTask.error
                CrashReporter.setString("preloadTask.error", if (error != null) error.toString() else null)
                CrashReporter.recordException(IllegalStateException("Launch stuck"))
            }
        })
        // A stopped window does not start the timer; onWindowStart starts it later.
        if (!win.isStopped) timer.start()
        this.launchStuckTimer = timer

        // The shared model load task is wrapped so that its finish continues with location
        // resolution.
        val loadTaskWrapper = TaskWrapper(YoModel.loadTask)
        loadTaskWrapper.onFinishCallbackFun = { this.continueLoading() }
        this.add(loadTaskWrapper)
    }

    override fun doStart() {
        super.doStart()
        if (YoWindow.logEnabled) {
            p("Window.preload(), role=${win.role}")
        }
        // A second start on the same window is reported and skipped, so the scene is built once.
        if (win.isRestartRequested) {
            CrashReporter.recordException(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        win.isRestartRequested = true
        buildScene()
    }
}
