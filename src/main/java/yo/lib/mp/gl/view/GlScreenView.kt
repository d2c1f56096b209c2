package yo.lib.mp.gl.view

import rs.core.system.DeviceInfo
import rs.core.thread.ThreadHost
import rs.core.event.UnitSignal
import rs.core.time.Moment
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.StageRenderer
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.view.screen.AppPhoneScreen
import yo.lib.mp.gl.view.screen.LandscapeScreen
import yo.lib.mp.gl.view.screen.AppTabletScreenController
import yo.lib.mp.gl.view.screen.TvScreen
import yo.lib.mp.gl.view.wait.WaitScreenController
import yo.lib.mp.window.GameLaunchController
import yo.lib.mp.window.MomentWindow
import yo.lib.mp.window.WindowPreloadTask
import yo.lib.mp.window.YoWindow

/**
 * The GL side of a window: the stage that its renderer draws, the screen shown on it, and what the
 * screen's parts read of the window (its moment, its time bar's moment, its navigation).
 * displayMode 2 stands for a TV.
 */
abstract class GlScreenView(val window: YoWindow, val clientItem: String) {
    abstract val renderer: StageRenderer

    val stage: YoStage
        get() = renderer.stage as YoStage

    /**
     * The thread the stage runs on.
     */
    val clock: ThreadHost
        get() = renderer.threadController

    lateinit var screen: LandscapeScreen

    /**
     * What the host does, on the main thread, for the screen's gestures and buttons: a double tap
     * on the landscape (true when it took it), a pull to refresh, and the screen's more button
     * (with the screen's hour count).
     */
    interface Controller {
        fun handleDoubleTouch(): Boolean
        fun refresh()
        fun setHourCount(count: Int)

        /**
         * Opens the overflow menu (mode 1 on an emulator, 2 otherwise).
         */
        fun openMenu(mode: Int)

        /**
         * Opens the settings.
         */
        fun openSettings()

        /**
         * Opens the location's page (the TV screen's location bar).
         */
        fun openLocation(locationId: String)

        /**
         * Opens the weather report form (the screen's report weather button).
         */
        fun showReportWeather()

        /**
         * Opens the radar map (the screen's radar button).
         */
        fun showRadar()

        /**
         * Opens one weather alert of the location (the screen's warning button).
         */
        fun showAlert(locationId: String, alertId: String)

        /**
         * Opens the list of the location's weather alerts.
         */
        fun showAlerts(locationId: String)

        /**
         * Opens the landscape's own actions (its manifest's surprise menu).
         */
        fun openLandscapeActions()
    }

    lateinit var controller: Controller

    /**
     * What the screen's buttons ask of the host: the same controller.
     */
    val commands: Controller
        get() = controller

    /**
     * The host's landscape panel, read on the main thread: whether it is collapsed, its signals when
     * it asks for a refresh or changes state, and the orientation lock while it is open. The tablet
     * screen's landscape panel follows it.
     */
    interface PanelController {
        val refreshRequestEvent: UnitSignal
        val stateChangedEvent: UnitSignal

        fun isPanelCollapsed(): Boolean

        /** The thread the screen's panel runs on (this view's clock). */
        fun getThreadController(): ThreadHost

        /** Keeps the screen in its orientation while locked (called on the GL thread). */
        fun setOrientationLocked(locked: Boolean)
    }

    lateinit var panelController: PanelController


    var displayMode = 0

    /**
     * The moment the time bar shows; the window's moment follows it while the user moves the bar.
     */
    val timeModel = Moment()

    private val screenControllers = ArrayList<WaitScreenController>()

    val momentWindow: MomentWindow
        get() = window.sceneModel

    /**
     * Every touch on the stage, before it reaches its target (guides restart or close on them).
     */
    val touchDispatcher
        get() = stage.updater.touchDispatcher

    /**
     * The wait screen's controller: its screen covers the main one while a landscape loads (the
     * window's preload builds it).
     */
    val overlayHost: WaitScreenController
        get() = checkNotNull(window.preloadTask).waitController

    /**
     * Screens shown over the main one (the wait screen), disposed with the view.
     */
    fun addScreenController(controller: WaitScreenController) {
        screenControllers.add(controller)
    }

    /**
     * Puts the main screen on the stage, the TV one in display mode 2, the tablet one on large
     * screens, once the window's preload has finished (the ui atlas and the first landscape).
     */
    fun showScreen(preloadTask: WindowPreloadTask) {
        // The window's preload calls this on the main thread, and the window reads the screen right
        // after; the stage is the GL thread's, so the screen is built there while the caller waits.
        if (!clock.isCurrentThread) {
            var error: Throwable? = null
            val built = java.util.concurrent.CountDownLatch(1)
            clock.post {
                try {
                    showScreen(preloadTask)
                } catch (e: Throwable) {
                    error = e
                } finally {
                    built.countDown()
                }
            }
            built.await()
            error?.let { throw it }
            return
        }
        val screen = when {
            displayMode == 2 -> TvScreen(this)
            DeviceInfo.isTablet() -> AppTabletScreenController(this)
            else -> AppPhoneScreen(this)
        }
        this.screen = screen
        stage.addChild(screen)
        // The wait screen that covered the preload goes: it would take the touches the screen's
        // controls leave (the landscape's drags); a later load shows it again.
        preloadTask.waitController.container.isVisible = false
        // The screen fills the stage, as the wait screen does for itself.
        screen.setSize(stage.width.toFloat(), stage.height.toFloat())
        stage.sizeChangedEvent.add { screen.setSize(stage.width.toFloat(), stage.height.toFloat()) }
        screen.initialize(preloadTask)
    }

    /**
     * Runs when the window starts loading, before the stage is built.
     */
    open fun onPreload(preloadTask: WindowPreloadTask) {
    }

    /**
     * Passes a touch on the surface to the stage on the stage's thread.
     */
    fun handleTouchEvent(e: TouchEvent) {
        clock.post { stage.dispatchRsEvent(e, e.timestamp) }
    }

    fun dispose() {
        for (controller in screenControllers) controller.dispose()
        screenControllers.clear()
        doDispose()
    }

    protected open fun doDispose() {
    }

    /**
     * Runs the view's games, one at a time (the football event box starts them).
     */
    val gameController: GameLaunchController
        get() = window.gameController
}
