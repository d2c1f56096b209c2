/*
 * Coordinates a wallpaper engine's startup loading as one composite task. doInit adds two child
 * tasks: one finishes when the host model loads, the other when the GL surface is created.
 * Whichever of these events comes second triggers glAfterHostReady2 on the GL thread, which builds
 * the scene and runs a nested set of preload tasks for the UI atlas, the location and the stage.
 * The landscape load starts once a location is selected. Work moves between the main thread and
 * the GL thread through posted tasks, most of which check engine.isDestroyed or isCancelled first.
 * When the nested tasks finish, finishListener hands the atlas and the loaded landscape to the
 * engine.
 */
package yo.wallpaper

import rs.core.App
import rs.core.RsError
import rs.core.RsRunnable
import rs.core.event.ObjectEventListener
import rs.core.p
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.ThreadSwitchTask
import rs.core.thread.ThreadControllers
import rs.core.time.TimeUtil
import rs.core.util.StringUtil
import rs.lib.mp.pixi.UiAtlasLoadTask
import rs.lib.mp.pixi.DpiFolders
import rs.lib.mp.system.DensityBucket
import yo.core.location.LocationRequestTask
import yo.host.HostApp
import yo.host.model.options.WallpaperOptions
import yo.lib.mp.gl.core.DpiSettingsProvider
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeFactory
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.mp.model.YoModel

class WallpaperPreloadTask(val engine: Wallpaper.WallpaperEngine): CompositeTask() {
    private lateinit var hostReadyTask: NoOpTask
    /**
     * Throws if read before glPreload has assigned preloadTasks_, so only code that runs after
     * glPreload may use it.
     */
    private val preloadTasks: CompositeTask
        get() = checkNotNull(this.preloadTasks_)
    private var preloadTasks_: CompositeTask? = null


    private var uiAtlas: UiAtlasLoadTask? = null
    /**
     * A started NoOpTask in preloadTasks that finishPreload marks done; doFinish clears it on
     * cancel, which stops onLocationKnown from queuing further location preloads.
     */
    private var glPreloadTask: NoOpTask? = null
    /**
     * An open NoOpTask that glOnLocationKnown adds to preloadTasks; the landscape finish callback
     * marks it done, so preloadTasks cannot finish before the landscape load ends.
     */
    private var locationTask: NoOpTask? = null
    private var landscapeLoadTask: LandscapeTask? = null
    /**
     * Non-null until the first onGlSurfaceCreated call; null afterwards means the surface was
     * already reported.
     */
    private var surfaceCreatedTask: Task2? = null
    private var hostReady = false
    private var glReady = false
    /**
     * The last location passed to onLocationKnown, used to skip repeats and captured when
     * glAfterHostReady2 is queued.
     */
    private var locationId: String? = null
    private var preloadLandscapeId: String? = null
    /**
     * Landscape loaded by the preload.
     */
    var landscape: Landscape?  = null

    private val finishListener: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            val task = preloadTasks
            task.onFinishCallback = null
            // A cancelled or destroyed run skips the handoff, so landscape stays null.
            if (engine.isDestroyed || e.task.isCancelled) return
            engine.view.onLoadFinish()
            var params = hashMapOf<String, String>()
            // The reported value is the negation of the full-screen option, formatted by
            // StringUtil.
            params["value"] = StringUtil.formatBoolean(!WallpaperOptions.fullScreen.isEnabled)
            Analytics.sendEvent("wallpaper_full_screen", params)
            params = hashMapOf()
            params["value"] = WallpaperOptions.isDarkGlass().toString()
            Analytics.sendEvent("wallpaper_dark_glass", params)
            val uiAtlas = checkNotNull(uiAtlas)
            // A missing atlas texture is fatal. An out-of-memory load error tags the crash report
            // with the UI dpi label and rethrows its cause. Any other error, or no error at all
            // (which becomes an RsError with id "error"), ends in IllegalStateException.
            if (uiAtlas.atlasTexture == null) {
                val error = uiAtlas.error ?: RsError("error", "Unknown error")
                if (error.id != "outOfMemory") {
                    throw IllegalStateException("uiAtlas is null")
                }

                val builder = CrashReporter
                builder.setString("source", "UiAtlas load error")
                builder.setString("uiDpiId", DpiFolders.dpiLabel(DensityBucket.getBucket()))
                throw error.cause as OutOfMemoryError
            }
            engine.view.stage.textStyle = uiAtlas.uiAtlasTexture

            // The atlas leaves the nested composite once its texture is on the stage.
            task.remove(uiAtlas)

            // preloadLandscape assigns this field before its finish can release the location task
            // that holds preloadTasks open, so it is set whenever this callback runs.
            val landscapeLoadTask = checkNotNull(this@WallpaperPreloadTask.landscapeLoadTask)
            this@WallpaperPreloadTask.landscape = landscapeLoadTask.landscape
            this@WallpaperPreloadTask.landscapeLoadTask = null
            engine.onLandscapeReady()
        }
    }


    private val locationListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) = onLocationEvent(event)
    }

    /**
     * The request's own result is not read here; after the location manager applies it, the
     * preload continues with the "#home" location.
     */
    private fun onLocationEvent(e: TaskEvent) {
        val task = e.task as LocationRequestTask
        val locationManager = HostApp.model.locationManager
        locationManager.apply()
        onLocationKnown("#home")
    }

    /**
     * Runs once, when both the host and the GL surface are ready.
     */
    private fun glAfterHostReady2(locationId: String?) {
        p("Wallpaper.glAfterHostReady()")
        // hostReady and surface-created paths can both queue this call; the callers check glReady
        // first, and this throw catches any call that gets past them.
        if (glReady) {
            throw IllegalStateException("glAfterHostReady() called for the second time")
        }

        glReady = true
        engine.buildScene()
        glPreload(locationId)
    }

    private fun glOnLocationKnown(locationId: String) {
        p("Wallpaper.glOnLocationKnown(), locationId=${locationId}, isPreview=${engine.isPreview}")
        if (engine.isDestroyed) return
        // a new running location task keeps the preload tasks from finishing early
        val task = NoOpTask().also {
            it.start()
        }
        this.preloadTasks.add(task)
        locationTask = task
        App.mainThreadController.postTask {
            if (engine.isDestroyed) return@postTask
            p("Wallpaper, selecting location, locationId=${locationId}, isPreview=${engine.isPreview}")
            // Selection runs on the main thread, and finishPreload runs only from its completion
            // callback.
            engine.glModel.location.selectLocation(locationId) {
                if (!engine.isDestroyed) {
                    finishPreload()
                }
            }
        }
    }

    /**
     * Preloads the ui atlas, the location and the landscape.
     */
    private fun glPreload(preloadLocationId: String?) {
        p("Wallpaper.glPreload()")
        val wallpaperView = engine.view
        val glView = engine.glSurfaceView
        val preloadTasks = CompositeTask()
        this.preloadTasks_ = preloadTasks

        /* UiAtlas preload */
        val uiDpiId = UiAtlasLoadTask.defaultDpi
        val atlas = UiAtlasLoadTask(engine.view.renderer, DpiSettingsProvider.INSTANCE.getUiSettingsForDpi(uiDpiId), DpiSettingsProvider.INSTANCE.getSettingsForDpi(uiDpiId))
        this.uiAtlas = atlas
        preloadTasks.add(atlas, false, "successive")


        /* Preload location */
        val locationTask = NoOpTask()
        // Started but never finished here, this task keeps preloadTasks open until finishPreload
        // marks it done, whichever location path is taken.
        locationTask.start()
        preloadTasks.add(locationTask)
        this.glPreloadTask = locationTask
        // A known id, for example home set during onHostReady, skips the location request;
        // otherwise a cached-allowed request is built on the main thread.
        if (preloadLocationId != null) {
            glOnLocationKnown(preloadLocationId)
        }
        else {
            App.mainThreadController.postTask {
                if (engine.isDestroyed) return@postTask
                engine.prepareLocationRequest()

                val locationManager = HostApp.model.locationManager
                val locationTask = LocationRequestTask(locationManager.geoLocationMonitor).apply {
                    useCachedLocation = true
                    onFinishSignal.add(locationListener)
                }

                preloadTasks.add(ThreadSwitchTask(locationTask, "Wallpaper.glPreload(), threadSwitch"), true)
            }
        }


        /* Stage preload */
        preloadTasks.add((engine.view.stage as YoStage).sceneController.repoTask)

        /* start */
        preloadTasks.onFinishCallback = finishListener
        val threadController = preloadTasks.threadController
        p("Before glPreloadTask.start()")
        App.mainThreadController.postTask {
            p("Before main/add(glPreloadTask)")
            // The nested composite joins this task only while this one is unfinished, and it is
            // started on its own thread controller only if not already running.
            if (!this.isFinished) this.add(ThreadSwitchTask(preloadTasks, "glPreload-thread-switch"))
            threadController.postTask {
                if (!preloadTasks.isRunning) preloadTasks.start()
            }
        }
    }

    private fun finishPreload() {
        ThreadControllers.currentDeferrer().update()
        // A NaN moment date is recorded but does not stop the preload.
        if (TimeUtil.isNaN(engine.glModel.momentModel.moment.getDate())) {
            CrashReporter.recordException(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }

        preloadLandscape()

        // Released only after the landscape load has started; the still-open locationTask then
        // keeps preloadTasks running until that load ends.
        checkNotNull(glPreloadTask).done()
    }

    private fun onHostReady() {
        this.hostReady = true
        engine.unregisterListeners()
        // With a home id known, the location is set before the GL side is queued, so glPreload can
        // skip the location request.
        if (HostApp.model.locationManager.homeId != null) onLocationKnown(
            "#home"
        )
        val locationId = this.locationId // save captured locationId to the constant
        // When the GL thread is not alive yet, onGlSurfaceCreated queues the same call later; the
        // glReady check stops the two paths from both running it.
        if (engine.glSurfaceView.isGlThreadAlive()) {
            engine.glThreadController.enqueue {
                if (engine.isDestroyed) return@enqueue
                if (glReady) return@enqueue
                glAfterHostReady2(locationId)
            }
        }
        App.mainThreadController.postTask {
            engine.controller.onHostReady()
        }
        // Completing this child lets the outer composite finish once the other children are done.
        hostReadyTask.done()
    }

    fun onGlSurfaceCreated() {
        // A repeated surface-created call is logged and ignored.
        if (surfaceCreatedTask == null) {
            severe("App.onGLSurfaceCreated() called for the second time")
            return
        }
        if (isCancelled) return // do nothing once cancelled
        val lastSurfaceCreatedTask = surfaceCreatedTask
        if (lastSurfaceCreatedTask != null) {
            lastSurfaceCreatedTask.done()
        }
        surfaceCreatedTask = null
        val locationId = this.locationId // save captured locationId to the constant
        engine.glThreadController.postTask {
            if (isCancelled) return@postTask
            // Without the host model, onHostReady queues glAfterHostReady2 later instead.
            if (!hostReady) return@postTask
            if (glReady) return@postTask
            glAfterHostReady2(locationId) }
    }

    private fun onLocationKnown(locationId: String) {
        p("WallpaperPreloadTask.onLocationKnown(), locationId=${locationId}")
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        // A "#random" mapping marks the current random landscape as seen before the id is
        // resolved.
        if (landscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }
        // Recomputed on every call, even for a repeated location id, so the landscape choice
        // follows the latest mapping.
        preloadLandscapeId =
            landscapeManager.resolveLandscapeIdOrNull(landscapeId)

        if (this.locationId == locationId) return
        this.locationId = locationId

        if (engine.glSurfaceView.isGlThreadStarted()) {
            engine.glThreadController.enqueue {
                if (engine.isDestroyed) return@enqueue
                // Skipped when glPreload has not run yet or after cancellation cleared
                // glPreloadTask.
                if (this.glPreloadTask != null) {
                    this.glOnLocationKnown(locationId) // further preload
                }
            }
        }
    }


    /**
     * Starts loading the landscape picked for the current location.
     */
    private fun preloadLandscape() {
        val landscapeContext = engine.landscapeContext
        // Requires onLocationKnown to have run before finishPreload.
        val landscapeId = checkNotNull(preloadLandscapeId) { "preloadLandscapeId is null" }
        p("Wallpaper.preloadLandscape(), landscapeId=${landscapeId}")
        val task = LandscapeFactory.createLandscape(landscapeContext, landscapeId)
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                p("Wallpaper, LandscapeLoadTask.onFinish()")
                val locationTask = checkNotNull(this@WallpaperPreloadTask.locationTask)
                // Releases the hold on preloadTasks once and clears it, so a later finish does not
                // mark it again.
                if (!locationTask.isFinished) {
                    locationTask.done()
                    this@WallpaperPreloadTask.locationTask = null
                }
            }
        }
        // If the wait screen shows a weather view, it loads the selected location on the main
        // thread.
        val landscapeView = engine.view.waitScreenController.container.getWeatherView()
        if (landscapeView != null) {
            val e = landscapeContext
            val locationId = checkNotNull(e.locationState.getSelectedId())
            App.mainThreadController.postTask {
                if (engine.isDestroyed) return@postTask
                landscapeView.loadLocation(locationId)
            }
        }
        landscapeLoadTask = task
        task.start()
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // On cancel, further location preloads are blocked and any pending landscape load is
        // cancelled on the GL thread, only while that thread is alive.
        if (isCancelled) {
            glPreloadTask = null
            if (engine.glSurfaceView.isGlThreadAlive()) {
                engine.glThreadController.postTask { cancelLandscapeLoad() }
            }
        }
    }

    override fun doInit() {
        p("WallpaperPreloadTask.doInit(), engine=${engine}")

        hostReadyTask = NoOpTask()
        this.add(hostReadyTask)

        val surfaceCreatedTask = NoOpTask()
        surfaceCreatedTask.name = "Surface Created"
        surfaceCreatedTask.start()
        this.add(surfaceCreatedTask)
        this.surfaceCreatedTask = surfaceCreatedTask

        // Started before loadModelThen, since its callback may call onHostReady, which marks this
        // task done.
        hostReadyTask.start()
        HostApp.loadModelThen(object : RsRunnable {
            override fun run() {
                if (this@WallpaperPreloadTask.isCancelled) return
                onHostReady()
            }
        })
    }

    /**
     * Does nothing when no landscape load is pending; a finished load is not cancelled, only
     * forgotten.
     */
    private fun cancelLandscapeLoad() {
        val landscapeLoadTask = this.landscapeLoadTask
        if (landscapeLoadTask != null) {
            if (landscapeLoadTask.isRunning) landscapeLoadTask.cancel()
            this.landscapeLoadTask = null
        }
    }

}
