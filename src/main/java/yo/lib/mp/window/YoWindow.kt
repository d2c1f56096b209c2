package yo.lib.mp.window

import rs.core.CoreConfig
import rs.core.event.UnitSignal
import rs.core.log
import rs.core.task.Task2
import rs.core.thread.ThreadHost
import rs.lib.mp.pixi.TextFormat
import rs.lib.mp.sensor.Sensors
import rs.lib.mp.sound.SoundManager
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.guide.GuideController
import yo.lib.mp.guide.TutorialHudSwipeController
import yo.lib.mp.guide.TutorialInspectorTouchController
import yo.lib.mp.guide.TutorialTimeSwipeController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.edit.EditLandscapeController

/**
 * The window that shows the landscape: the app's main screen, the screensaver or the TV screen.
 * It follows its host's life (start/stop, resume/pause, the application's pause) and the native
 * windows opened over it, tells of each through its events, and leaves what a platform does at
 * each step to the hooks.
 */
abstract class YoWindow(val clientItem: String) {
    enum class Mode {
        REGULAR, EDIT_LANDSCAPE
    }

    var mode = Mode.REGULAR
        set(value) {
            if (field == value) return
            field = value
            landscapeChangeEvent.fire()
        }

    /**
     * What the launching intent asked for (a location by its label), read by the preload.
     */
    var pendingStartOptions: WindowBase? = null

    /**
     * The kind of window: ROLE_APP, or 2 for the screensaver.
     */
    val role: Int
        get() = getOrientationMode()

    var isStopped = true
        private set

    var isPaused = true
        private set

    var isDestroyed = false
        private set

    /**
     * Set when the preload starts, so a second start of it is refused.
     */
    var isRestartRequested = false

    /**
     * Native windows (activities, popups) open over this one.
     */
    private var childWindowCount = 0

    val startEvent = UnitSignal()
    val stopEvent = UnitSignal()
    val resumeEvent = UnitSignal()
    val pauseEvent = UnitSignal()

    /**
     * Fires when the landscape shown or the window's mode changes. Its listeners are the GL
     * screen's, so a fire on another thread is handed to the GL thread.
     */
    val landscapeChangeEvent: UnitSignal = GlSignal()

    /**
     * Fires when the window's location changes; its listeners (the location buttons) read the GL
     * side's location, so it is handed to the GL thread as landscapeChangeEvent.
     */
    val locationChangeEvent: UnitSignal = GlSignal()

    /**
     * A native window is about to open (also fired when the activity's configuration changes:
     * BannerAdBinder re-reads the orientation on it), has opened, has closed.
     */
    val nativeOpenEvent = UnitSignal()
    val nativeOpenedEvent = UnitSignal()
    val nativeClosedEvent = UnitSignal()

    /**
     * Fires when the safe insets change (setInsets), on the GL thread as landscapeChangeEvent.
     */
    val sceneEvent: UnitSignal = GlSignal()

    private inner class GlSignal : UnitSignal() {
        override fun fire() {
            if (!::glThreadController.isInitialized || glThreadController.isCurrentThread) super.fire()
            else glThreadController.post { dispatch(Unit) }
        }
    }

    /**
     * Fires when the banner ad is clicked (BannerAdBinder).
     */
    val preloadEvent = UnitSignal()

    val onGlViewCreated = UnitSignal()

    /**
     * The window's location and moment; the GL view and the preload read it. Made on first use,
     * on the GL thread when it builds the scene: its location selector belongs to that thread.
     */
    private val sceneModelLazy = lazy { MomentWindow(clientItem) }
    val sceneModel: MomentWindow by sceneModelLazy
    val isSceneModelCreated: Boolean get() = sceneModelLazy.isInitialized()

    /**
     * Set by the platform's window; the landscapes play their sounds through it.
     */
    lateinit var soundManager: SoundManager

    /**
     * The accelerometer the landscape's parallax follows (WindowLandscape): listened to while the
     * window is resumed and the parallax option is on.
     */
    val sensors = Sensors()

    /**
     * The tutorial atlas ("finger" and the other guide images), set when the preload has loaded it.
     */
    var stage: TextFormat? = null

    /**
     * The window's banner ad; BannerAdBinder ties it to the window's life.
     */
    val bannerController: BannerController by lazy { createBannerController() }

    var nativePopupAdController: NativePopupAdController? = null

    /**
     * Off while a game runs (GameLaunchController): the popup ad is then not requested on resume.
     */
    var isPopupAdEnabled = true

    /**
     * The platform's dialogs, pickers and screens over this window; the platform's window sets it.
     */
    lateinit var nativeUi: WindowBase2

    /**
     * Set once the preload starts building the GL scene.
     */
    var isGlActive = false
        private set

    /**
     * The bottom inset, kept clear of the wait screen's content.
     */
    var viewHeight = 0
        private set

    /**
     * The top inset (the status bar's height).
     */
    var topInset = 0
        private set

    val onAppReady = UnitSignal()

    /**
     * The GL thread's host: work on the scene is posted to it. The preload sets it with the GL view.
     */
    lateinit var glThreadController: ThreadHost

    /**
     * The GL side of the window: its stage, renderer and screen. The preload sets it when it
     * builds the scene.
     */
    lateinit var glView: GlScreenView

    /**
     * The window's preload; the platform's window creates it at start.
     */
    var preloadTask: WindowPreloadTask? = null

    val guide: GuideController by lazy { createGuide() }

    val editLandscapeController: EditLandscapeController by lazy { EditLandscapeController(this) }

    /**
     * The game on the screen (one at a time).
     */
    val gameController: GameLaunchController by lazy { GameLaunchController(glView) }

    /**
     * The screen's tutorials that the guides start: the time bar swipe, the hud swipe and the
     * inspector touch.
     */
    val tutorialTimeSwipeController: TutorialTimeSwipeController by lazy { TutorialTimeSwipeController(this) }
    val guideTool: TutorialHudSwipeController by lazy { TutorialHudSwipeController(this) }
    val guideHelper: TutorialInspectorTouchController by lazy { TutorialInspectorTouchController(this) }

    /**
     * The last landscape opened on the screen after the preload (loadLandscape), running or
     * finished; null before the first.
     */
    var openLandscapeTask: OpenLandscapeTask? = null
        private set

    open val isInteractive: Boolean
        get() = true

    open fun getOrientationMode(): Int = ROLE_APP

    fun start() {
        if (logEnabled) log("YoWindow.start(), clientItem=$clientItem")
        onSensorsHook()
    }

    fun onStart() {
        isStopped = false
        onStartHook()
        onContentStartHook()
        startEvent.fire()
    }

    fun onStop() {
        isStopped = true
        onContentStopHook()
        stopEvent.fire()
    }

    fun onResume() {
        isPaused = false
        sensors.isEnabled = GeneralOptions.parallaxOptions.isEnabled && !CoreConfig.parallaxDisabled
        onResumeHook()
        resumeEvent.fire()
    }

    fun onPause() {
        isPaused = true
        sensors.isEnabled = false
        onPauseHook()
        pauseEvent.fire()
    }

    /**
     * The whole app goes to the background (not a native window of its own opening).
     */
    fun onApplicationPause() {
        if (logEnabled) log("YoWindow.onApplicationPause()")
    }

    fun onApplicationResume() {
        if (logEnabled) log("YoWindow.onApplicationResume()")
        if (isPopupAdEnabled) onPopupRequested()
    }

    fun enableGl() {
        isGlActive = true
    }

    fun setInsets(top: Int, bottom: Int) {
        if (topInset == top && viewHeight == bottom) return
        topInset = top
        viewHeight = bottom
        sceneEvent.fire()
    }

    fun getOrCreateNativePopupAdController(): NativePopupAdController {
        return nativePopupAdController ?: createNativePopupAdController().also { nativePopupAdController = it }
    }

    protected abstract fun createNativePopupAdController(): NativePopupAdController

    protected abstract fun createBannerController(): BannerController

    protected abstract fun createGuide(): GuideController

    /**
     * Opens the landscape on the screen behind the wait screen, on the GL thread; a landscape still
     * opening is cancelled. force reloads the landscape even when it is the one shown (after an
     * edit). Returns null when the landscape is shown already and no reload is asked.
     */
    fun loadLandscape(landscapeId: String, force: Boolean): Task2? {
        val nest = glView.screen.landscapeController.getNest()
        val current = openLandscapeTask
        val shownId = if (current != null && !current.isFinished) current.landscapeId else nest.landscape.info?.id
        if (!force && shownId == landscapeId) return null
        current?.cancel()
        val task = OpenLandscapeTask(nest, landscapeId)
        task.forceReload = force
        openLandscapeTask = task
        checkNotNull(preloadTask).waitController.addTask(task, force)
        return task
    }

    /**
     * Shows the landscape the window should show now: while a landscape is being edited the one
     * the editor opened, else the one chosen for the window's location. Called on the app thread;
     * the landscape opens on the GL thread.
     */
    fun updateLandscape(force: Boolean) {
        val edited = if (editLandscapeController.isOpen) editLandscapeController.openedLandscapeId else null
        val landscapeId = edited
            ?: YoModel.landscapeManager.resolveLandscapeIdForLocationId(checkNotNull(sceneModel.location.getSelectedId()))
        glThreadController.post { loadLandscape(landscapeId, force) }
    }

    /**
     * Lays the screen out again after the app changed what it shows (settings closed, a location
     * chosen in the search); on the GL thread.
     */
    fun updateUi() {
        glThreadController.post {
            if (!isDestroyed) glView.screen.invalidate()
        }
    }

    private var selectLocationTask: SelectLocationTask? = null

    /**
     * Selects the location on the window's screen: on the GL thread, behind the wait screen, its
     * info and current weather are loaded and the landscape chosen for it is opened. A selection
     * still running is cancelled. force shows the wait screen at once.
     */
    fun selectLocation(locationId: String, force: Boolean) {
        glThreadController.post {
            if (isDestroyed) return@post
            selectLocationTask?.let { if (it.isRunning) it.cancel() }
            val task = SelectLocationTask(sceneModel.location, glView.screen.landscapeController.getNest(), locationId)
            selectLocationTask = task
            checkNotNull(preloadTask).waitController.addTask(task, force)
        }
    }

    /**
     * The platform's bug and support report (the help screen sends it).
     */
    abstract fun createBugReportSender(): BugReportSender

    /**
     * The landscape organizer asked for a new landscape from the camera or the gallery.
     */
    open fun onLandscapeOrganizerAction(imageSource: WindowBase2.ImageSource) {
    }

    /**
     * Opens the landscape organizer (at landscapeUrl when given); onResult gets what it hands back
     * when it closes.
     */
    fun openLandscapeOrganizer(
        landscapeUrl: String? = null,
        params: Map<*, *>? = null,
        onResult: ((LandscapeOrganizerResult) -> Unit)? = null,
    ) {
        nativeUi.sendEvent(landscapeUrl, params, onResult)
    }

    /**
     * Keeps the landscape for the window's location as the binding says (GeoLandscapeBinding: with
     * the geolocated place, with geolocation, or a plain selection when null).
     */
    fun saveLandscapeBinding(landscapeId: String, binding: String?) {
        val locationId = checkNotNull(sceneModel.location.getMainInfo()).id
        GeoLandscapeBinding.write(locationId, landscapeId, binding)
    }

    fun hasOpenNativeWindows(): Boolean = childWindowCount != 0

    /**
     * Native windows opened before the app was ready and are still open.
     */
    fun setChildWindowCount(count: Int) {
        childWindowCount = count
    }

    fun pauseForNativeWindow() {
        nativeOpenEvent.fire()
        childWindowCount++
        nativeOpenedEvent.fire()
    }

    fun resumeAfterNativeWindow() {
        check(childWindowCount > 0) { "No native window open" }
        childWindowCount--
        nativeClosedEvent.fire()
    }

    /**
     * The preload is done: the landscape is on screen.
     */
    fun onPreloadFinished() {
        if (isDestroyed) return
        glView.showScreen(checkNotNull(preloadTask))
        onPreloadReady()
        onLandscapeReadyHook()
        landscapeChangeEvent.fire()
        onAppReady.fire()
    }

    open fun dispose() {
        if (logEnabled) log("YoWindow.dispose(), clientItem=$clientItem")
        isDestroyed = true
        sensors.isEnabled = false
        startEvent.removeAll()
        stopEvent.removeAll()
        resumeEvent.removeAll()
        pauseEvent.removeAll()
        landscapeChangeEvent.removeAll()
        locationChangeEvent.removeAll()
        nativeOpenEvent.removeAll()
        nativeOpenedEvent.removeAll()
        nativeClosedEvent.removeAll()
        sceneEvent.removeAll()
    }

    protected open fun onSensorsHook() {
    }

    protected open fun onStartHook() {
    }

    protected open fun onResumeHook() {
    }

    protected open fun onPauseHook() {
    }

    protected open fun onContentStartHook() {
    }

    protected open fun onContentStopHook() {
    }

    protected open fun onPopupRequested() {
    }

    protected open fun onPreloadReady() {
    }

    protected open fun onLandscapeReadyHook() {
    }

    companion object {
        const val ROLE_APP = 1

        val logEnabled: Boolean
            get() = WindowLog.logEnabled
    }
}
