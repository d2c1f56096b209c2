/*
 * Builds and owns the wallpaper's display tree: initLandscape creates the landscape view inside
 * landscapeRoot, wraps it in a WallpaperEngineView, and adds a hud holding the weather view and
 * the landscape panel, plus a cursor overlay targeting the landscape view. Landscape switches and
 * panel size or visibility changes only call invalidate, and weather context changes only update
 * dark-glass alpha, leaving layout to the subclass's onValidate. The dark glass and top cover are
 * created lazily on first use, and ready records that initLandscape has run, gating disposal of
 * listeners and controllers.
 */
package yo.wallpaper.gl

import android.content.Intent
import rs.core.App
import rs.core.MathUtil
import rs.core.Platform
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.log
import rs.lib.RsSystemContext
import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.gl.display.animator.AnimatorFactory
import rs.lib.mp.gl.ui.NanoMonitor
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Quad
import rs.lib.pixi.CursorOverlay
import rs.lib.ui.WindowHelper
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeChangeEvent
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.ui.SmoothGradientCover as CoverView
import yo.lib.mp.gl.ui.LandscapePanel
import yo.lib.mp.gl.view.UiSchemeController
import yo.lib.mp.gl.view.screen.WallpaperLandscapePanel
import yo.wallpaper.Wallpaper

abstract class WallpaperViewBase(var engine: Wallpaper.WallpaperEngine) : LayoutBox() {
    protected val landscapeRoot = DisplayObjectContainer()

    private val bottomCover = Quad()
    protected val isReady: Boolean
        get() = ready

    /**
     * Meant to run once, after this box is on a stage: checkNotNull(stage) throws otherwise, and
     * most lateinit fields are first assigned here.
     */
    fun initLandscape(landscape: Landscape) {
        val landscapeView = LandscapeView2(this.engine.landscapeContext)
        landscapeNest = landscapeView
        landscapeView.switchEvent.add(landscapeChangeListener)
        log("Wallpaper, landscapeNest=" + landscapeView)
        // landscapeController must exist before landscapeContext is read further down, since that
        // getter goes through it.
        landscapeController = WallpaperEngineView(engine, landscapeView, engine.landscapeContext)
        landscapeController.start(landscape)
        // The navigation callback opens the alarm list, always hopping to the main thread first.
        landscapeController.navigationCommands.setCallback { App.mainThread().post { openAlarmList() } }
        ready = true
        addChild(landscapeRoot)
        nanoMonitor = NanoMonitor()
        App.mainThread().post { checkDisposed(this) }
        // dpi receives the status bar height from WindowHelper; the subclass layout uses it as the
        // top inset.
        dpi = WindowHelper.getStatusBarHeight(RsSystemContext.requireInstance().appContext)
        landscapeRoot.addChild(landscapeView)
        hud = UiControl()
        addChild(hud)
        selectionIndicator = YoglWeatherView(this)
        DisplayUtils.addOrRemoveChild(hud, selectionIndicator, true)
        mirror = CursorOverlay()
        mirror.setTarget(landscapeNest)
        landscapePanel = WallpaperLandscapePanel(landscapeNest)
        hud!!.addChild(landscapePanel)
        landscapePanel.sizeChanged.addListener(sizeListener)
        landscapePanel.visibilityChanged.addListener(visibilityListener)
        landscapeContext.changeEvent.addListener(darkGlassListener)
        // Subclass controllers are set up before the UI scheme controller starts and the thread
        // queue is flushed.
        initControllers()
        val uiManager = checkNotNull(stage).ui
        uiSchemeController = UiSchemeController(uiManager, landscapeNest)
        uiSchemeController.start()
        threadController.queue.update()
    }

    private val landscapeChangeListener = { event: LandscapeChangeEvent ->
        requestLayoutFromEvent(
            event
        )
    }

    private fun requestLayoutFromEvent(event: LandscapeChangeEvent) {
        invalidate()
    }

    protected abstract fun initControllers()

    /**
     * Panel size and visibility changes only mark the layout invalid; positions are recomputed in
     * onValidate.
     */
    private val sizeListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    private val visibilityListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    private var topCover: CoverView? = null
    private var ready = false
    protected lateinit var nanoMonitor: NanoMonitor
    protected lateinit var mirror: CursorOverlay
    private lateinit var uiSchemeController: UiSchemeController
    protected var dpi = 0
    protected lateinit var hud: UiControl
    protected lateinit var landscapePanel: LandscapePanel
    protected lateinit var selectionIndicator: YoglWeatherView
    /**
     * Setting the same value is ignored; a change only invalidates, and the controller's layout
     * keeps dark glass off while hidden is true.
     */
    var hidden = false
        set(w) {
            if (field == w) return
            field = w
            invalidate()
        }
    lateinit var landscapeController: WallpaperEngineView
    /**
     * Shows or hides the landscape view and invalidates; landscapeNest must already have been set
     * by initLandscape.
     */
    @set:JvmName("setActiveValue")
    var active = false
        set(z) {
            if (field == z) return
            field = z
            if (z) {
                landscapeNest.show()
            } else landscapeNest.hide()
            invalidate()
        }
    private var scrollAnimator: PropertyAnimator? = null
    /**
     * When the renderer says it should draw, landscapeRoot jumps to the value and the renderer is
     * initialised; otherwise the move goes through a 250 ms Y animator, whose first creation still
     * jumps without animating and whose later uses retarget, cancel any running animation and
     * restart.
     */
    protected var scrollY = 0f
        set(value) {
            if (field == value) return
            field = value
            val stage = requireStage()
            val renderer = stage.renderer
            if (renderer.shouldDraw()) {
                landscapeRoot.y = value
                renderer.initialize()
            } else {
                val animator = scrollAnimator
                if (animator == null) {
                    scrollAnimator =
                        AnimatorFactory.createYAnimator(landscapeRoot).apply {
                            duration = 250L
                        }
                    landscapeRoot.y = value
                } else {
                    animator.setFloatValues(value)
                    if (animator.isRunning) animator.cancel()
                    animator.start()
                }
            }
        }
    protected var mirrorOffset = 0
    private lateinit var landscapeNest: LandscapeView2


    protected var darkGlassCache: Quad? = null
    /**
     * Created once, with the same ARGB color on all four vertices, and cached in darkGlassCache,
     * which stays null until this getter is first read.
     */
    protected val darkGlass: Quad
        get() {
            var darkGlass = darkGlassCache
            if (darkGlass == null) {
                darkGlass = Quad()
                darkGlassCache = darkGlass
                darkGlass.name = "darkGlass"
                darkGlass.setVertexColorArgb(0, 0x60000000)
                darkGlass.setVertexColorArgb(1, 0x60000000)
                darkGlass.setVertexColorArgb(2, 0x60000000)
                darkGlass.setVertexColorArgb(3, 0x60000000)
            }
            return darkGlass
        }

    /**
     * True only for the sky and ocean landscape ids; a landscape without info makes checkNotNull
     * throw.
     */
    protected fun isBackgroundLandscape(landscape: Landscape?): Boolean {
        if (landscape == null) return false
        val id = checkNotNull(landscape.info).id
        return id == "com.yowindow.sky" || id == "com.yowindow.ocean"
    }

    /**
     * Passes the sky level to MathUtil.interpolate with the range 3 to 5 mapped onto alpha 0 to 1.
     */
    protected fun applyDarkGlassAlpha(darkGlass: Quad) {
        darkGlass.alpha = MathUtil.interpolate(
            landscapeContext.weather.sky.level.toFloat(), 3f, 5f, 0f, 1f
        )
    }

    val landscape: Landscape?
        get() = landscapeNest.landscape

    val landscapeContext: LandscapeContext
        get() = landscapeController.getContext2()

    /**
     * Same lazy pattern as darkGlass: the gradient cover is made once and reused by every later
     * layout.
     */
    protected val topCover2: CoverView
        get() {
            var topCover = topCover
            if (topCover == null) {
                topCover = CoverView()
                this.topCover = topCover
                topCover.name = "top_cover"
            }
            return topCover
        }

    private val darkGlassListener: ObjectEventListener<DeltaEvent> = object : ObjectEventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // Only an existing dark glass is updated, so context changes never create one.
            darkGlassCache?.let { applyDarkGlassAlpha(it) }
        }
    }

    companion object {
        private fun openAlarmList() {
            val context = Platform.context
            val intent = Intent(context, AlarmListActivity::class.java)
            // Android requires a new-task flag when an activity is started from a context that is
            // not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Platform
                .context.startActivity(intent)
        }

        private fun checkDisposed(wallpaperViewController: WallpaperViewBase) {
            if (wallpaperViewController.isDisposed) return
        }
    }

    init {
        bottomCover.name = "bottom_cover"
        bottomCover.setVertexColorArgb(0, 0x0)
        bottomCover.setVertexColorArgb(1, 0x0)
        bottomCover.setVertexColorArgb(2, -0x1000000)
        bottomCover.setVertexColorArgb(3, -0x1000000)
    }

    /**
     * Everything removed here is set up only by initLandscape, so both steps are skipped when it
     * never ran.
     */
    override fun doBeforeChildrenDispose() {
        if (ready) {
            landscapeNest.switchEvent.remove(landscapeChangeListener)
            landscapePanel.sizeChanged.removeListener(sizeListener)
            landscapePanel.visibilityChanged.removeListener(visibilityListener)
            landscapeContext.changeEvent.removeListener(darkGlassListener)
            uiSchemeController.dispose()
        }
        if (ready) {
            landscapeController.dispose()
        }
    }

}
