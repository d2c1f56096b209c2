/*
 * Coordinates a wallpaper engine's landscape, location, sensors, sound and render mode between the
 * main thread and the GL thread. After the preload, onGlAfterPreload marks the controller ready
 * and subscribes to widget moment changes; once the wait screen finishes, the location listeners
 * attach. Location, option and random-landscape changes funnel into applyLandscape, which resolves
 * the landscape for the pending location and then compares it on the GL thread. When the location
 * or landscape differs, that step queues a SelectLocationTask or OpenLandscapeTask on the wait
 * screen. Posted work checks disposed, so callbacks arriving after dispose() do nothing.
 */
package yo.wallpaper

import android.opengl.GLSurfaceView
import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.logMessage
import rs.core.service.CrashReporter
import rs.core.task.Task2
import rs.core.thread.ThreadControllers
import rs.lib.AppLog
import rs.lib.RsSystemContext
import rs.lib.mp.sensor.Sensors
import yo.core.location.LocationDelta
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.location.LocationSelector
import yo.host.HostApp
import yo.host.WidgetMomentChangeEvent
import yo.host.model.options.WallpaperOptions
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.gl.landscape.core.SensorParallaxController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.window.SelectLocationTask
import yo.wallpaper.gl.WallpaperScreenHost

class WallpaperController(val engine: Wallpaper.WallpaperEngine) {
    private var attached = false
    /**
     * Added to the wait screen's finishSignal in attachListeners, so a frame is requested each
     * time the wait screen finishes.
     */
    private val renderListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            engine.glSurfaceView.requestRender()
        }
    }
    /**
     * Subscribed to the wait screen's startSignal in attachListeners; it reacts to nothing.
     */
    private val emptyListener = EmptyListener()
    /**
     * Set by dispose() and never reset; posted runnables and listeners check it, so work queued
     * before disposal becomes a no-op.
     */
    internal var disposed: Boolean = false

    /**
     * Location requested by the last moment change, null means "#home"
     */
    private var pendingLocationId: String? = null

    /**
     * Set in onGlAfterPreload. updateAnimationMode requires it, GL-side landscape selection waits
     * for it, and dispose() uses it to decide whether to remove the listeners registered after the
     * preload.
     */
    private var glReady = false

    /**
     * Mirrors onPause/onResume. While true, updateSensors is skipped, and onGlAfterPreload pauses
     * parallax itself.
     */
    private var paused: Boolean = false

    /**
     * Starts true; updateAnimationMode acts only when the option differs from it, and
     * requestRender picks the GLSurfaceView render mode from it.
     */
    private var animationEnabled: Boolean = true

    /**
     * The location task in flight. While it is non-null, landscape-only switches are suppressed
     * and onLocationSelected compares against its abstractId instead of the weather location.
     */
    internal var selectLocationTask: SelectLocationTask? = null

    /**
     * Running OpenLandscapeTask, cleared by its finish callback; until then its landscapeId stands
     * in for the shown landscape's id.
     */
    internal var landscapeTask: OpenLandscapeTask? = null

    /**
     * Null until createSleepController runs, so every call on it is null-safe.
     */
    private var sleepController: WallpaperUpdater? = null


    /**
     * On only while resumed with both animation and parallax options enabled; onPause and dispose
     * switch it off.
     */
    val sensors = Sensors()

    init {
        if (WallpaperController.debug) AppLog.logDebugMessage("WallpaperController()")
    }

    // Listeners are attached once the wait screen has finished
    private val waitScreenCallback = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            attachListeners()
        }
    }

    /**
     * Registered on the location manager in resolveChunk; any change reapplies the landscape
     * without forcing the day.
     */
    private val landscapeUpdateListener = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            applyLandscape(false)
        }
    }

    /**
     * Attached to the current locationInfo; on any change it resolves the landscape for "#home",
     * whichever location is tracked, and posts it to the GL thread for selectLandscapeIfChanged.
     */
    private val homeLocationListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            engine.glThreadController.postTask(SelectLocationRunnable(this@WallpaperController, YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home"))::run)
        }
    }

    /**
     * Called once the preload is done. glReady is set first so later posted work passes its
     * checks. The wait-screen hook is enqueued so listeners attach only after the wait screen
     * finishes.
     */
    fun onGlAfterPreload() {
        glReady = true
        HostApp.getWidgetSelectionController().changeEvent.addListener(landscapeChangeListener)
        val threadController = engine.glThreadController
        threadController.queue.update()

        val sensorParallax: SensorParallaxController = engine.view.screen.landscapeController
        // onPauseInternal skips parallax while glReady is false, so a pause that came before the
        // preload is applied here.
        if (paused) {
            logMessage("glAfterPreload(), before requestSleep() because paused")
            sensorParallax.pause()
        }
        threadController.enqueue { engine.view.waitScreenController.finishSignal.once(waitScreenCallback) }
        // Captured now, so initAfterPreload uses the location known at preload time.
        val locationId = pendingLocationId ?: "#home"
        App.mainThreadController().post { initAfterPreload(locationId) }
        // Since animationEnabled starts true, this changes anything only when animations are
        // disabled in options.
        updateAnimationMode()
    }

    /**
     * Main thread. Applies current options, which also calls applyLandscape, then subscribes to
     * option changes. For a "#random" landscape on a visible engine it refreshes the random
     * controller and subscribes once to its switches.
     */
    private fun initAfterPreload(locationId: String) {
        if (disposed) return
        onOptionsChange()
        YoModel.options.onChange.add(optionsListener)
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController
        if ("#random" == landscapeId && !engine.isPaused) {
            randomController.seeCurrent()
            if (!randomController.onSwitch.isSubscribed(randomChangeAction)) randomController.onSwitch.add(randomChangeAction)
        }
    }

    /**
     * Main thread only (checkThread throws otherwise). A paused engine gets volume 0 and no
     * signal; otherwise the option volume is set and the sound signal fires.
     */
    fun updateAudioVolume() {
        App.mainThreadController().checkThread()
        var volume: Float = WallpaperOptions.sound.volume
        if (engine.isPaused) {
            volume = 0f
        }
        engine.soundManager.setVolume(volume)
        if (!engine.isPaused) {
            engine.soundManager.signal.fire(null)
        }
    }


    /**
     * Sensors go off and sound is muted at once. Parallax is paused on the GL thread only when the
     * renderer is ready. The random-landscape subscription is dropped, so switches don't apply
     * while hidden.
     */
    fun onPause() {
        paused = true
        sensors.isEnabled = false

        updateAudioVolume()
        val landscape: WallpaperScreenHost = engine.view
        if (landscape.renderer.isReady) {
            engine.glThreadController.enqueue { onPauseInternal() }
        }
        val controller: RandomLandscapeController = YoModel.landscapeManager.randomController
        if (controller.onSwitch.isSubscribed(randomChangeAction)) controller.onSwitch.remove(randomChangeAction)
    }

    /**
     * Main thread, once the host model is loaded: the option-driven sensors and volume are applied
     * without waiting for a resume or an options event.
     */
    fun onHostReady() {
        if (disposed) return
        if (!paused) updateSensors()
        updateAudioVolume()
    }

    /**
     * Sensors and volume update first; the rest stops if the model load hasn't succeeded. With a
     * ready renderer it reapplies the landscape and resumes parallax on the GL thread.
     */
    fun onResume() {
        paused = false
        updateSensors()

        updateAudioVolume()
        if (!YoModel.loadTask.isSuccess()) return

        val landscape: WallpaperScreenHost = engine.view
        if (landscape.renderer.isReady) {
            applyLandscape(false)
            engine.glThreadController.post { onResumeInternal() }
        }
    }

    fun createSleepController() {
        sleepController = WallpaperUpdater(this)
    }


    /**
     * Cancels any running landscape task, then queues a new OpenLandscapeTask on the wait screen,
     * passing force to addTask. The task is recorded after queuing, so landscapeTask reflects the
     * latest request.
     */
    fun selectLandscape(landscapeId: String, force: Boolean) {
        landscapeTask?.cancel()
        val landscapeHostContainer = engine.view.screen.landscapeController.getNest()
        val landscapeTask = OpenLandscapeTask(landscapeHostContainer, landscapeId)
        landscapeTask.onFinishCallback = LandscapeTaskFinishListener(landscapeTask, this)
        engine.view.waitScreenController.addTask(landscapeTask, force)
        this.landscapeTask = landscapeTask
    }

    /**
     * A null id is logged and ignored. Otherwise resolveLocation runs later on the system thread
     * controller, with the view captured now.
     */
    fun selectLocation(locationId: String?, force: Boolean) {
        if (locationId == null) {
            AppLog.logSevere("atomicSelectLocation(), locationId=null, skipped")
            return
        }

        val landscapeView = engine.view
        RsSystemContext.getInstance().threadController.post {
            resolveLocation(locationId, landscapeView, force)
        }
    }

    /**
     * Expects a concrete id: one containing "#" is recorded for crash reports and throws. It opens
     * a landscape only when no location task runs and the id differs from the pending task's id,
     * or the shown one. For example, shown "a", requested "b", no tasks gives selectLandscape("b",
     * false).
     */
    internal fun selectLandscapeIfChanged(landscapeId: String) {
        val landscape = engine.view.screen.landscapeController.getNest().landscape

        if (landscapeId.contains("#")) {
            CrashReporter.setCustomKey("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        // Throws IllegalStateException if the shown landscape has no info.
        val id = checkNotNull(landscape.info).id
        if ((landscapeTask?.landscapeId ?: id) != landscapeId && selectLocationTask == null) {
            selectLandscape(landscapeId, false)
        }
    }

    /**
     * GL thread. If the requested location differs from the task's abstractId, or from the weather
     * location when no task runs, a location selection starts and the landscape check is skipped.
     * Otherwise ids are compared after normalizeId and switched only when no location task runs.
     * force reaches only the location path.
     */
    private fun onLocationSelected(locationId: String, landscapeId: String, force: Boolean) {
        val weatherInfoId = engine.glModel.location.getWeatherLocationId()
        if ((selectLocationTask?.abstractId ?: weatherInfoId) != locationId) {
            selectLocation(locationId, force)
            return
        }

        val id = checkNotNull(engine.view.screen.landscapeController.getNest().landscape.info).id
        val landscapeId2 = landscapeTask?.landscapeId ?: id

        if (LandscapeInfo.normalizeId(landscapeId2) != LandscapeInfo.normalizeId(landscapeId)
                && selectLocationTask == null) {
            selectLandscape(landscapeId, false)
        }
    }

    /**
     * GL thread: requests a render and pauses parallax only after the preload.
     */
    private fun onPauseInternal() {
        requestRender()
        if (glReady) {
            val sensorParallax: SensorParallaxController = engine.view.screen.landscapeController
            if (WallpaperController.debug) AppLog.logDebugMessage("onPause() before requestSleep()")
            sensorParallax.pause()
        }
    }

    /**
     * Kept as one function value so isSubscribed, add and remove on onSwitch always see the same
     * instance.
     */
    private val randomChangeAction = fun() {
        onRandomLandscapeChange()
    }

    private fun onRandomLandscapeChange() {
        logMessage("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        applyLandscape(false)
    }

    /**
     * GL-thread counterpart of onPauseInternal: requests a render and resumes parallax once
     * glReady.
     */
    private fun onResumeInternal() {
        requestRender()
        if (glReady) {
            val sensorParallax: SensorParallaxController = engine.view.screen.landscapeController
            if (WallpaperController.debug) AppLog.logDebugMessage("onResume() before releaseSleep()")
            sensorParallax.resume()
        }
    }

    /**
     * Runs when the wait screen first finishes. It hooks the wait-screen signals, attaches the
     * wait screen, then posts resolveChunk for "#home" to the main thread.
     */
    private fun attachListeners() {
        if (disposed) {
            return
        }

        val waitScreenController = engine.view.waitScreenController
        waitScreenController.startSignal.add(emptyListener)
        waitScreenController.finishSignal.add(renderListener)
        waitScreenController.attach()
        val locationManager = HostApp.model.locationManager
        App.mainThreadController().post { resolveChunk(locationManager, "#home") }

    }

    /**
     * Runs on the main thread. It throws if the location id does not resolve. resolveLocation
     * (the landscape applied after the preload) may come first.
     */
    private fun resolveChunk(locationManager: LocationManager2, locationId: String) {
        if (disposed) return
        // Unsubscribing from the previous info first keeps homeLocationListener on a single
        // LocationInfo.
        if (::locationInfo.isInitialized) locationInfo.onChange.remove(homeLocationListener)
        // checkNotNull throws if the location manager cannot resolve the id.
        locationInfo = LocationInfos.get(checkNotNull(locationManager.resolveId(locationId)))
        locationInfo.onChange.add(homeLocationListener)
        locationManager.onChange.add(landscapeUpdateListener)
        engine.glModel.location.dispatcher.add(locationDeltaListener)
        val clock = engine.glModel.momentModel.clock
        HostApp.getWidgetSelectionController().updateLocation(locationId, clock)
        attached = true
        // The render request runs on the GL thread and is dropped if disposal happened meanwhile.
        engine.glThreadController.enqueue {
            if (disposed) return@enqueue
            requestRender()
        }
    }


    /**
     * Acts only on deltas flagged landscapeChanged, reapplying the landscape via the main thread.
     * The casts throw if another event type arrives.
     */
    private val locationDeltaListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (disposed) return
            if (((value as DeltaEvent).delta as LocationDelta).landscapeChanged) {
                App.mainThreadController().postTask(RenderRequestRunnable(this@WallpaperController)::run)
            }
        }
    }

    /**
     * Unlike the other listeners, delivery after dispose() is logged as a failure and thrown
     * rather than ignored.
     */
    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (disposed) {
                AppLog.logFailure("WallpaperController is disposed, skipped")
                throw RuntimeException("WallpaperController is disposed, skipped")
            }
            onOptionsChange()
        }
    }

    /**
     * Sensors (only when not paused), volume and landscape are refreshed immediately. Animation
     * mode (only after the preload) and screen invalidation are posted to the GL thread.
     */
    private fun onOptionsChange() {
        if (!paused) updateSensors()
        updateAudioVolume()
        applyLandscape(false)
        engine.glThreadController.post {
            if (disposed) return@post
            if (glReady) {
                updateAnimationMode()
            }
            engine.view.screen.invalidate()
        }
    }

    /**
     * On the GL thread, copies the widget's moment into the clock, validates it and marks it
     * changed. If the widget id matches neither the weather nor the source location, the running
     * location task is cancelled. The id then becomes pendingLocationId for later applyLandscape
     * calls, and a new location selection starts.
     */
    private val landscapeChangeListener = object : ObjectEventListener<WidgetMomentChangeEvent> {
        override fun onEvent(value: WidgetMomentChangeEvent) {
            engine.glThreadController.enqueue {
                val momentModel = engine.glModel.momentModel
                momentModel.clock.assign(value.moment)
                momentModel.validate()
                momentModel.markChanged()
                val locationSelector = engine.glModel.location
                if (locationSelector.getWeatherLocationId() != value.widgetId && locationSelector.getSourceId() != value.widgetId) {
                    val selectTask = selectLocationTask
                    selectTask?.cancel()
                    pendingLocationId = value.widgetId
                    selectLocation(value.widgetId, false)
                }
            }
        }
    }

    /**
     * Sensors run only when animations and parallax are both on. For example, animations off with
     * parallax on leaves sensors disabled but enabledFromOptions true.
     */
    private fun updateSensors() {
        sensors.isEnabled = WallpaperOptions.isAnimationsEnabled() && WallpaperOptions.parallax.isEnabled
        sensors.enabledFromOptions = WallpaperOptions.parallax.isEnabled
    }

    /**
     * check throws unless glReady. It is a no-op when the option matches the current mode.
     * Otherwise it resumes or pauses parallax, calls setRendering(!enabled) on the updater, and
     * requests a render, which also switches the render mode.
     */
    private fun updateAnimationMode() {
        check(glReady)

        val enabled: Boolean = WallpaperOptions.isAnimationsEnabled()
        if (animationEnabled == enabled) return
        animationEnabled = enabled
        val landscape: WallpaperScreenHost = engine.view
        val sensorParallax = landscape.screen.landscapeController
        if (enabled) {
            AppLog.logDebugMessage("updateAnimationMode() before releaseSleep()")
            sensorParallax.resume()
        } else {
            AppLog.logDebugMessage("updateAnimationMode() before requestSleep()")
            sensorParallax.pause()
        }
        sleepController?.setRendering(!enabled)
        requestRender()
    }

    /**
     * Needs a current thread controller (checkNotNull throws otherwise) and updates its queue.
     * Animations on gives RENDERMODE_CONTINUOUSLY, off gives RENDERMODE_WHEN_DIRTY; a render is
     * requested either way.
     */
    private fun requestRender() {
        val thread = checkNotNull(ThreadControllers.currentController())
        thread.queue.update()
        val view: GLSurfaceView = engine.glSurfaceView
        view.renderMode = if (animationEnabled) GLSurfaceView.RENDERMODE_CONTINUOUSLY else GLSurfaceView.RENDERMODE_WHEN_DIRTY
        view.requestRender()
    }

    /**
     * Resolves the landscape for pendingLocationId, or "#home" when none. A "#random" result on a
     * visible engine keeps the random controller subscribed and refreshed; any other result, or a
     * paused engine, drops the subscription. The resolved id and forceSetDay then go to the GL
     * thread.
     */
    internal fun applyLandscape(forceSetDay: Boolean) {
        val locationId: String = pendingLocationId ?: "#home"
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController
        val containsAction = randomController.onSwitch.isSubscribed(randomChangeAction)
        if ("#random" == landscapeId && !engine.isPaused) {
            if (!containsAction) randomController.onSwitch.add(randomChangeAction)
            randomController.seeCurrent()
        } else {
            if (containsAction) randomController.onSwitch.remove(randomChangeAction)
        }
        val landscapeId1 = landscapeManager.resolveLandscapeId(landscapeId)
        engine.glThreadController.post {
            selectLocationIfReady(locationId, landscapeId1, forceSetDay)
        }
    }

    /**
     * Drops requests made after dispose() or before the preload; otherwise continues in
     * onLocationSelected.
     */
    private fun selectLocationIfReady(locationId: String, landscapeId: String, forceSetDay: Boolean) {
        if (disposed) return
        if (!glReady) return
        onLocationSelected(locationId, landscapeId, forceSetDay)
    }

    /**
     * Set in resolveChunk or resolveLocation. dispose() and resolveLocation check isInitialized because they can run before
     * that.
     */
    private lateinit var locationInfo: LocationInfo


    /**
     * System thread: moves homeLocationListener to the new location's info and throws if the id
     * cannot be resolved. Only "#home" gets a landscape override, resolved now. On the GL thread a
     * SelectLocationTask is queued on the wait screen and recorded with its finish callback.
     */
    private fun resolveLocation(locationId: String, landscapeView: WallpaperScreenHost, force: Boolean) {
        if (disposed) return
        if (::locationInfo.isInitialized) locationInfo.onChange.remove(homeLocationListener)

        val locationManager = HostApp.model.locationManager
        val locationInfo = checkNotNull(locationManager.resolveId(locationId))
        this.locationInfo = LocationInfos.get(locationInfo)
        this.locationInfo.onChange.add(homeLocationListener)

        val weatherEntry = if ("#home" == locationId) {
            val landscapeManager = YoModel.landscapeManager
            landscapeManager.resolveLandscapeIdForLocationId("#home")
        } else {
            null
        }

        engine.glThreadController.post {
            if (disposed) return@post
            val selectionModel: LocationSelector = engine.glModel.location
            val task = SelectLocationTask(selectionModel, landscapeView.screen.landscapeController.getNest(), locationId)
            task.landscapeIdOverride = weatherEntry
            engine.view.waitScreenController.addTask(task, force)

            // Cancelling the old task cannot clear the new one, because SelectLocationTaskListener
            // nulls the field only while it still refers to the finishing task.
            selectLocationTask?.let {
                AppLog.logSevere("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId)
                it.cancel()
            }
            this.selectLocationTask = task
            task.onFinishCallback = SelectLocationTaskListener(this)
        }
    }

    /**
     * Sets disposed first so queued work bails out. Listeners registered after the preload are
     * removed only when glReady is set. Tasks are cancelled and cleared, and sensors disabled.
     * Location listeners are removed only if locationInfo was ever assigned.
     */
    fun dispose() {
        if (WallpaperController.debug) AppLog.logDebugMessage("WallpaperController.dispose()")
        disposed = true
        if (glReady) {
            HostApp.getWidgetSelectionController().changeEvent.removeListener(landscapeChangeListener)
            YoModel.options.onChange.remove(optionsListener)
            sleepController?.stopRendering()
        }
        sensors.isEnabled = false
        landscapeTask?.cancel()
        landscapeTask = null
        selectLocationTask?.cancel()
        selectLocationTask = null
        if (glReady) {
            HostApp.model.locationManager.onChange.remove(landscapeUpdateListener)
        }
        if (::locationInfo.isInitialized) {
            locationInfo.onChange.remove(homeLocationListener)
            engine.glModel.location.dispatcher.remove(locationDeltaListener)
        }
        val randomController: RandomLandscapeController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.isSubscribed(randomChangeAction)) randomController.onSwitch.remove(randomChangeAction)
    }

    companion object {
        @JvmField
        var debug = false
    }

}
