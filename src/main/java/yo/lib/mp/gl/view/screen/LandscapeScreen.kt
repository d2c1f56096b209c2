/*
 * Shows a landscape with a HUD over it and keeps the two in step: where the HUD stands, when its
 * controls take input, and what it shows over the landscape. initialize must run exactly once
 * before the other members are used. It builds the landscape nest, the scheme controller, the
 * WindowLandscape controller and the containers, subscribes to window, stage and landscape events,
 * and then calls the subclass's initLayers to build the HUD controllers. doBeforeChildrenDispose
 * undoes those subscriptions, but only for a started screen. Layout goes through invalidate and
 * onValidate, which recompute the HUD conflict threshold and pin the bottom container to the
 * bottom edge. TrialDaysController ties a forecast panel's date range to the window's clock in
 * both directions.
 */
package yo.lib.mp.gl.view.screen

import kotlin.math.floor
import rs.core.App
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.event.UnitSignal
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.lib.mp.animator.PropertyAnimator
import rs.lib.mp.gl.display.animator.AnimatorFactory
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.gl.ui.NanoMonitor
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.KeyEvent2
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import yo.lib.mp.model.YoModel
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.game.TaskSequence
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeChangeEvent
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.ui.PullToUpdateIndicator
import yo.lib.mp.gl.ui.SmoothGradientCover
import yo.lib.mp.gl.ui.SparkEffect
import yo.lib.mp.gl.ui.StarSky
import yo.lib.mp.gl.ui.copyrightBar.CopyrightBar
import yo.lib.mp.gl.ui.forecastPanel.ForecastPanel
import yo.lib.mp.gl.view.UiSchemeController
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.gl.view.screen.alarm.BadgeEvent
import yo.lib.mp.gl.view.screen.eventBox.EventBoxScreen
import yo.lib.mp.gl.view.screen.eventBox.FootballEventBox
import yo.lib.mp.gl.view.screen.header.ScreenHeader
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.window.WindowLandscape
import yo.lib.mp.window.WindowPreloadTask
import yo.lib.mp.window.YoWindow

/**
 * Subclasses supply initLayers; initialize never assigns the protected-set controllers (time bar,
 * forecast panel, live button, inspector and others), so a subclass has to do so before
 * setLayoutMode, updateConflictOffset, updateScrollState or applyAlpha run, or those calls throw
 * on an uninitialized lateinit.
 */
abstract class LandscapeScreen(val view: GlScreenView) : LandscapeScreenBase() {
    /**
     * Read through landscapeController, so this throws until initialize has created that
     * controller.
     */
    val landscapeContext: LandscapeContext get() = landscapeController.getContext2()
    val yoWindow: YoWindow get() = view.window

    lateinit var refreshSwitchController: PullToUpdateIndicator protected set
    lateinit var nanoMonitor: NanoMonitor
    lateinit var landscapeController: WindowLandscape
    lateinit var timeBarController: TimeBarController protected set
    lateinit var forecastPanelController: TrialDaysController protected set
    lateinit var timeIndicatorController: HudController protected set
    lateinit var liveButtonController: LiveButtonController protected set
    lateinit var inspectorFolderController: HudInspectorController protected set

    lateinit var infoFlowController: InfoFlowController protected set

    lateinit var precipitationChanceController: PrecipitationChanceWidget protected set

    lateinit var landscapeViewButtonsController: RestoreSaveBar
        protected set
    lateinit var leftContainer: LayoutBox
    protected set
    lateinit var bottomContainer: LayoutBox
    protected set

    var conflictLevel = 0
    protected var menuButton: ButtonWidget? = null
    protected var alertButton: WarningButton? = null
    lateinit var landscapeButton: LandscapeButton
    lateinit var landscapeActionsButton: LandscapeActionsButton
    lateinit var reportWeatherButton: ReportWeatherButton
    protected set
    lateinit var radarButton: RadarButton

    lateinit var testButton: ButtonWidget
    protected lateinit var fullScreenAlertButton: WarningButton
    lateinit var alarmPromptController: BadgeEvent protected set
    var headerLocationButton: HeaderLocationButton? = null
        protected set
    protected var weatherForecastButton: WeatherForecastButton? = null

    lateinit var eventBox: EventBoxScreen

    /**
     * Set by addGame and cleared by removeGame; null means no game is shown.
     */
    private var game: TaskSequence? = null
    private var smoothCover: SmoothGradientCover? = null
    protected lateinit var copyrightBar: CopyrightBar
    protected lateinit var timeBarContainer: DisplayObjectContainer
    protected lateinit var uiSchemeController: UiSchemeController
    lateinit var debugPanelController: DebugPanelController protected set
    /**
     * Read by createPopup and createSparkEffect as the top edge of the area they use; the horizon
     * is compared against it in this screen's coordinates.
     */
    var hudTop = 0f

    /**
     * Set in initialize to floor(4 * uiScale), or floor(8 * uiScale) outside release mode; for
     * uiScale 1.5 that gives 6 or 12.
     */
    @JvmField
    var leftPadding = 0f

    @JvmField
    var bottomPadding = 0f

    /** The space between the HUD's controls; initialize sets both to leftPadding, a screen may set its own in initLayers. */
    var horizontalGap = 0f
    var verticalGap = 0f

    /** The HUD's own controls (panels, bars, buttons) stand in this layer; the screen adds it to the hud. */
    var contentLayer = DisplayObjectContainer()

    /**
     * Created on the first setHudY call and reused for every later one.
     */
    private var hudAnimator: PropertyAnimator? = null
    /**
     * Saved by updateConflictOffset and subtracted from the alpha in applyAlpha while the
     * inspector is transitioning.
     */
    private var conflictOffset = 0f
    /**
     * True from an updateConflictOffset that changes the inspector panel's mode until the next
     * updateScrollState; while it is true, applyAlpha drives the inspector's progress.
     */
    private var inspectorTransitioning = false
    /**
     * The inspector's progress when the transition began; applyAlpha offsets from it.
     */
    private var inspectorStartProgress = 0f

    companion object {
    }

    /**
     * Guards initialize against a second call and tells doBeforeChildrenDispose whether there is
     * anything to release.
     */
    private var started = false

    lateinit var hud: Hud protected set
    lateinit var hudReadConflict: rs.lib.mp.gl.ui.CarsPart
        private set
    /**
     * The number of showMessage popups that have started and not yet finished.
     */
    private var alertCount = 0
    lateinit var topBar: UiControl
    lateinit var bottomInsetBar: Quad
    /**
     * The one landscape whose onViewChange currently calls hudConflictCallback; kept so the
     * subscription can be dropped on a switch or on dispose.
     */
    private var trackedLandscape: Landscape? = null
    private var layoutMode = 0
    lateinit var header: ScreenHeader protected set
    private var eggBitmap: TextureBitmap? = null
    private var eggVisible = false
    @JvmField
    val changeSignal = UnitSignal()
    val rootControl = UiControl()
    /**
     * Built on first access with the bottomPadding of that moment, so touching it before
     * initialize sets the padding gives a gap of 0.
     */
    val actionsContainer: LayoutBox by lazy { createActionsContainer() }

    var hourCount = 2

    /**
     * NaN compares unequal to every value, so the first setHudY call never returns early.
     */
    private var hudY = Float.NaN

    @JvmField
    val glass = Quad().apply {
        isInteractive = true
    }

    /** Space kept at the top for an editor's own bar (the sky edge page's slider); the HUD stands below it. */
    private var screenTopInset = 0

    /**
     * A repeated value returns before invalidating, so only a real change causes a relayout.
     */
    fun setTopInset(value: Int) {
        if (screenTopInset == value) return
        screenTopInset = value
        invalidate()
    }

    fun getTopInset(): Int = screenTopInset

    fun isRegularMode(): Boolean {
        return yoWindow.mode == YoWindow.Mode.REGULAR
    }

    /**
     * From 0 to 1 the signal fires; from 1 to 2 it does not; from 1 back to 0 it fires again.
     */
    private fun setAlertCount(value: Int) {
        if (this.alertCount == value) return
        val had = hasAlerts()
        this.alertCount = value
        val has = hasAlerts()
        if (had != has) {
            changeSignal.fire()
        }
    }

    fun hasAlerts(): Boolean = alertCount != 0

    /**
     * Modify color and alpha to make the view visible.
     */
    fun setGlassDimmed(visible: Boolean) {
        // This form uses scene 1, which puts the glass directly after the hud in the child list.
        setGlassDimmed(visible, 1)
    }

    /**
     * Alpha is reset to 0, so glass shown only through this call stays transparent. Scene 1
     * inserts it just after the hud; any other scene inserts it at the hud's own index, ahead of
     * the hud.
     */
    fun setGlassVisible(visible: Boolean, scene: Int = 2) {
        glass.alpha = 0f
        val index = if (scene == 1) children.indexOf(hud) + 1 else children.indexOf(hud)
        DisplayUtils.addOrRemoveChildAt(this, glass, visible, index)
        invalidate()
    }

    /**
     * The order matters: setGlassVisible zeroes the alpha, so the 0.5 alpha and color 0 have to be
     * applied after it.
     */
    fun setGlassDimmed(visible: Boolean, scene: Int) {
        setGlassVisible(visible, scene)
        glass.alpha = 0.5f
        glass.color = 0
        invalidate()
    }

    /**
     * The gap comes from bottomPadding as it is when the lazy property is first read.
     */
    private fun createActionsContainer(): LayoutBox {
        val layout = HorizontalLayout()
        layout.setGap(bottomPadding)
        layout.setVerticalAlign(2)
        val container = LayoutBox(layout)
        container.isInteractive = true
        container.setFocusRequested(false)
        container.name = "actionsContainer"
        return container
    }

    /**
     * Builds the StarSky popup that showMessage starts. It is centred horizontally at hudTop and
     * dims the sky while it shows.
     */
    private fun createPopup(msg: String): StarSky {
        val ui = view.stage.ui
        val controlStyle = ui.controlStyle

        // project the landscape's horizon level into this screen's coordinates
        val landscape = landscape
        val landscapeDob = landscape.view.container
        val infoConflictGlobal = Point2(0f, landscape.view.horizonY)
        landscapeDob.localToGlobal(infoConflictGlobal, infoConflictGlobal)
        globalToLocal(infoConflictGlobal, infoConflictGlobal)
        val infoConflict = infoConflictGlobal.values[1]
        val popup = StarSky(controlStyle, this)
        popup.x = width / 2
        popup.y = hudTop
        // For example, with hudTop 100 and the horizon at 300, the popup sits at 100 + 200 * 0.2 =
        // 140. A NaN horizon, or one above hudTop, leaves it at hudTop.
        if (!infoConflict.isNaN() && hudTop < infoConflict) {
            popup.y = hudTop + (infoConflict - hudTop) * 0.2f
        }
        popup.direction = 1
        popup.startScale = 1.2f
        popup.endScale = 2.4f
        popup.duration = 4000
        val alpha = ui.getSchemeValue("alpha") as Float
        val label = popup.label
        // A missing color puts the current scheme into the crash reporter's variables before
        // throwing, so the crash report shows which scheme lacked it.
        label.color = ((ui.getSchemeValue("color") ?: run {
            CrashReporter.setVariable("scheme", ui.scheme.toString())
            throw IllegalStateException("color is null, see scheme variable")
        }) as Int)
        popup.alpha = alpha
        label.text = msg
        label.maxWidth = 600 * ui.scale
        val model = landscape.view.skyModel
        val skyAnimator = model.animator
        // The sky model's animator goes to 0 over one second as the popup appears, then back to 1
        // over two seconds once the popup fades out.
        skyAnimator.setFloatValues(0f)
        skyAnimator.duration = 1000
        skyAnimator.start()
        popup.onFadeOut.addOnce(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                // The fade-out can arrive after the screen is gone; the disposed check keeps it
                // from restarting the sky animator then.
                if (isDisposed) return
                val animator = model.animator
                animator.setFloatValues(1f)
                animator.duration = 2000
                animator.start()
            }
        })
        return popup
    }

    /**
     * Key handling asks the subclass through this method; the base hudAnchor returns null.
     */
    private fun currentHudAnchor(): DisplayObject? {
        return hudAnchor()
    }

    /**
     * The event is marked consumed only when the controller reports that it handled the double
     * touch.
     */
    private fun onDoubleTouch(e: Event) {
        val consumed = view.controller.handleDoubleTouch()
        e.consumed = consumed
    }

    /**
     * Events that are already consumed, and any action other than 0, are ignored. Key 68 posts
     * openTestScreen to the main thread, as the test button does.
     */
    private fun onKey(event: KeyEvent2) {
        val keyCode = event.keyCode
        val action = event.action
        if (event.consumed) return
        if (action != 0) return
        // 19 moves the focus up, 20 moves it down
        when (keyCode) {
            19 -> handleUp(event)
            20 -> handleDown(event)
            68 -> {
                App.mainThread().postTask { yoWindow.nativeUi.openTestScreen() }
            }
        }
    }

    /**
     * Focus moves from the time bar to the landscape button. Otherwise, when a HUD anchor exists,
     * the event is consumed even if the live button is not live and focus stays put.
     */
    private fun handleDown(event: KeyEvent2) {
        if (timeBarController.getOrCreateTimeBar().isFocused) {
            landscapeButton.isFocused = true
            event.consumed = true
        } else if (currentHudAnchor() != null) {
            if (liveButtonController.isLive) {
                liveButtonController.button.isFocused = true
            }
            event.consumed = true
        }
    }

    /**
     * With no HUD anchor the event stays unconsumed and focus does not move.
     */
    private fun handleUp(event: KeyEvent2) {
        val anchor = currentHudAnchor()
        if (anchor != null) {
            timeBarController.getOrCreateTimeBar().isFocused = true
            event.consumed = true
        }
    }

    /**
     * Subscribed to yoWindow.sceneEvent in initialize; it only schedules a relayout.
     */
    private fun onSafeInsetsChange() {
        invalidate()
    }

    /**
     * Subscribed to yoWindow.landscapeChangeEvent in initialize; it only schedules a relayout.
     */
    private fun onWindowModeChange() {
        invalidate()
    }

    /**
     * The bitmap is built on the first call that turns it on (a first call with false returns
     * early). It shows the renderer's whole screen texture and is added to the stage rather than
     * to this screen, which is why doBeforeChildrenDispose removes it from the stage.
     */
    fun setEggVisible(value: Boolean) {
        if (eggVisible == value) return
        eggVisible = value
        var bitmap = eggBitmap
        if (bitmap == null) {
            val texture = requireStage().renderer.screenTexture
            val resolver = PointResolver(texture, Rect2(0f, 0f, texture.width.toFloat(), texture.height.toFloat()))
            bitmap = TextureBitmap(resolver)
            val uiScale = requireStage().ui.scale
            // On a TV it sits at 100 * uiScale at full scale; otherwise at 400 *
            // uiScale scaled to 0.65.
            bitmap.y = uiScale * (if (DeviceInfo.isTv) 100f else 400f)
            val scale: Float = if (DeviceInfo.isTv) 1f else 0.65f
            bitmap.scaleX = scale
            bitmap.scaleY = scale
            requireStage().addChild(bitmap)
            eggBitmap = bitmap
        }
        bitmap.isVisible = value
    }

    fun isEggVisible(): Boolean {
        return eggVisible
    }

    /**
     * The first call creates a 250 ms y animator on the hud and jumps hud.y straight to the value.
     * Later calls cancel any running animation and restart it toward the new target.
     */
    protected fun setHudY(value: Float) {
        if (hudY == value) return
        hudY = value
        var animator = hudAnimator
        if (animator == null) {
            animator = AnimatorFactory.createYAnimator(hud)
            animator.duration = 250
            hudAnimator = animator
            hud.y = value
        }
        animator.setFloatValues(value)
        if (animator.isRunning) {
            animator.cancel()
        }
        animator.start()
    }

    /** The game shown over the landscape, if any. */
    fun getGame(): TaskSequence? = game

    /**
     * Validated at once so the game is laid out within the same call.
     */
    fun addGame(game: TaskSequence) {
        addChild(game)
        this.game = game
        invalidate()
        validate()
    }

    fun removeGame() {
        // Throws IllegalStateException when no game is shown.
        val game = checkNotNull(game)
        removeChild(game)
        this.game = null
        invalidate()
    }

    /**
     * Must run once, with the screen already on a stage, because requireStage is called first.
     */
    open fun initialize(preloadTask: WindowPreloadTask) {
        // A second call throws IllegalStateException.
        check(!started)

        started = true
        val stage = requireStage()

        val ui = stage.ui
        val uiScale = ui.scale

        leftPadding = floor((4 * uiScale).toDouble()).toFloat()
        if (!DeviceInfo.isReleaseMode) {
            leftPadding = floor((8 * uiScale).toDouble()).toFloat()
        }
        bottomPadding = leftPadding
        horizontalGap = leftPadding
        verticalGap = leftPadding

        this.hud = Hud(this)
        hud.name = "hud"


        // landscape
        this.landscapeNest = LandscapeView2(preloadTask.landscapeContext)
        log("After LandscapeNest created, landscapeNest=" + landscapeNest)
        // These subscriptions, and the double-touch one below, are removed in
        // doBeforeChildrenDispose.
        landscapeNest.switchEvent.subscribe(landscapeChangeListener)
        val mainLandscape = landscapeNest.landscape
        mainLandscape.onViewChange.subscribe(hudConflictCallback)
        val carsPart = UiSchemeController(ui, landscapeNest)
        carsPart.start()
        uiSchemeController = carsPart

        // Created before any button binds its visibility to it; updateHudConflict writes its
        // threshold.
        hudReadConflict = rs.lib.mp.gl.ui.CarsPart()

        landscapeController = WindowLandscape(view, landscapeNest, preloadTask.landscapeContext)
        landscapeController.start(preloadTask.landscape)
        // Records the landscape that was subscribed above, so a switch or dispose can unsubscribe
        // it.
        trackedLandscape = mainLandscape
        addChild(landscapeNest)
        refreshSwitchController = PullToUpdateIndicator(this)
        landscapeNest.gestureController.doubleTouchEvent.subscribe(::onDoubleTouch)
        // The hud is added after the landscape nest, so it follows it in the child list;
        // setGlassVisible positions the glass relative to this index.
        addChild(hud)

        // end landscape

        copyrightBar = CopyrightBar(this)

        eventBox = FootballEventBox(view)


        // left container
        val leftContainerLayout = VerticalLayout()
        leftContainerLayout.setGap(leftPadding)
        leftContainer = LayoutBox(leftContainerLayout)
        leftContainer.name = "leftContainer"
        leftContainer.sizeChanged.addListener(invalidateListener)

        //  bottomContainer initialize
        val bottomContainerLayout = HorizontalLayout()
        bottomContainerLayout.setGap(bottomPadding)
        bottomContainer = LayoutBox(bottomContainerLayout)
        bottomContainer.name = "bottomContainer"
        // Both containers share invalidateListener, so any size change schedules onValidate, which
        // re-pins the bottom container.
        bottomContainer.sizeChanged.addListener(invalidateListener)
        addChild(bottomContainer)
        //end bottomContainer

        nanoMonitor = NanoMonitor()
        yoWindow.landscapeChangeEvent.subscribe(::onWindowModeChange)
        yoWindow.sceneEvent.subscribe(::onSafeInsetsChange)
        // Key events reach onKey through the stage's layoutEvent.
        stage.layoutEvent.subscribe(::onKey)

        val testButton = ButtonWidget()
        // Shown or hidden according to hudReadConflict, like the more button.
        testButton.setVisibilityBinding(hudReadConflict)
        testButton.styleClass = "round-button"

        val eggBitmap = YoStage.instance.textStyle.createBitmap("egg")
        eggBitmap.scale = .4f
        testButton.icon = eggBitmap
        testButton.clickEvent.subscribe {
            App.mainThread().postTask { yoWindow.nativeUi.openTestScreen() }
        }
        this.testButton = testButton

        // Runs after the paddings, containers and test button exist, so the subclass can place
        // them and must assign its controllers here.
        initLayers()

        debugPanelController = DebugPanelController(view)
        debugPanelController.attach()
        // The thread's queue is flushed last, so tasks queued during setup run once every
        // controller is in place.
        threadController.queue.update()
    }

    /**
     * The default null makes handleUp do nothing, and handleDown acts only when the time bar has
     * focus.
     */
    protected open fun hudAnchor(): DisplayObject? {
        return null
    }

    /**
     * Adds the button to actionsContainer, creating that container on first use; a click posts
     * setHourCount with the hourCount current when the task runs.
     */
    protected fun createMoreButton(index: Int): ButtonWidget {
        val uiScale = requireStage().ui.scale
        val button = ButtonWidget()
        val atlas = YoStage.instance.textStyle
        button.styleClass = "round-button"
        button.clickEvent.addListener(hourCountListener)
        actionsContainer.addChild(button)
        button.setFocusRequested(true)
        button.icon = TextureBitmap(atlas.getTexture("ic_more_vert_white_24dp"))
        val padding = 4 * uiScale
        button.setPaddingLeft(padding)
        button.setPaddingRight(padding)
        button.setVisibilityBinding(hudReadConflict)
        return button
    }

    /**
     * Each HUD controller is refreshed for the new mode, so all of them must exist, meaning
     * initLayers has run. Repeating the same mode does nothing.
     */
    fun setLayoutMode(v: Int) {
        if (layoutMode == v) return
        layoutMode = v
        liveButtonController.markInitialized()
        timeIndicatorController.refresh()
        inspectorFolderController.refreshClock()
        landscapeViewButtonsController.forceUpdate()

        precipitationChanceController.refresh()
        infoFlowController.relayout()
        invalidate()
    }

    /**
     * Whether the HUD's controls take input; nothing in the app disables them.
     */
    fun isUiEnabled(): Boolean = true

    private var screenshotMode = 0

    /**
     * 0: the regular screen; 1 (a screenshot) and 2 (a square one): the HUD is hidden, so the shot
     * shows the landscape alone (the share message carries the weather as text).
     */
    fun setScreenshotMode(mode: Int) {
        if (screenshotMode == mode) return
        screenshotMode = mode
        hud.isVisible = mode == 0
    }

    /** The layer over the landscape that a tap may dismiss: the HUD. */
    fun overlay(): Hud = hud

    /** The landscape nest, whose input() carries the taps on the landscape. */
    fun landscapeView(): LandscapeView2 = landscapeNest

    fun getLayoutMode(): Int {
        return layoutMode
    }

    protected fun isStarted(): Boolean {
        return started
    }

    /**
     * The count goes up before the popup starts and down when it finishes, so hasAlerts stays true
     * while any popup is running.
     */
    fun showMessage(text: String) {
        val theme = createPopup(text)
        theme.onFinish.addOnce(object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                setAlertCount(alertCount - 1)
            }
        })
        setAlertCount(alertCount + 1)
        theme.start()
    }

    /**
     * Locks the forecast panel, the time bar and, off a TV and outside display mode 2, the actions
     * container against input until updateScrollState unlocks them. A transition starts only when
     * the panel's full view differs from the requested compact state and either the controller is
     * laid out or the inspector option is visible.
     */
    fun updateConflictOffset(uiOffset: Float, compact: Boolean) {
        val stage = requireStage()
        conflictOffset = uiOffset
        val isCompactLandscape = !stage.isPortrait()
        val canTransition = !DeviceInfo.isReleaseMode || isCompactLandscape
        val panel = checkNotNull(inspectorFolderController.inspectorPanel)
        inspectorTransitioning = canTransition
                && (inspectorFolderController.isLaidOut || UiOptions.Hud.inspector.isVisible)
                && panel.isFullViewActive() != compact
        if (inspectorTransitioning) {
            if (!compact) {
                inspectorFolderController.temperatureIndicator.expanded = false
            }
            // Full view counts as progress 1 and compact as 0; a laid-out controller's own
            // progress overrides either.
            inspectorStartProgress = if (panel.isFullViewActive()) 1f else 0f
            if (inspectorFolderController.isLaidOut) {
                inspectorStartProgress = inspectorFolderController.progress
            }
            inspectorFolderController.setCompact(true)
            inspectorFolderController.relayout(compact)
        }

        forecastPanelController.forecastPanel.isInteractive = false

        timeBarController.getOrCreateTimeBar().isInteractive = false

        if (!DeviceInfo.isTv && view.displayMode != 2) {
            actionsContainer.isInteractive = false
            actionsContainer.isVisible = true
        }
    }

    /**
     * Ends what updateConflictOffset started: progress above 0.5 settles compact. Exactly 0 or 1
     * just refreshes the layout; anything between animates to that end. Afterwards the actions
     * container is shown only when p is above 0.5.
     */
    fun updateScrollState(p: Float) {
        val progress = inspectorFolderController.progress
        val compact = progress > .5f
        if (inspectorTransitioning) {
            inspectorTransitioning = false
            inspectorFolderController.setCompact(false)
            if (progress == 0f || progress == 1f) {
                inspectorFolderController.refreshLayout()
            } else {
                inspectorFolderController.startAnimation(compact)
            }
        }

        forecastPanelController.forecastPanel.isInteractive = true

        timeBarController.getOrCreateTimeBar().isInteractive = true

        if (!DeviceInfo.isTv && view.displayMode != 2) {
            actionsContainer.isInteractive = true
            actionsContainer.isVisible = p > .5f
        }
    }

    /**
     * Set desired alpha.
     */
    /** The layer behind the screen's controls; the screen itself where it has none of its own. */
    open fun background(): DisplayObject = this

    /**
     * Fades the bars and buttons together; the header location button is touched only while it is
     * visible.
     */
    open fun applyAlpha(v: Float) {
        timeBarController.getOrCreateTimeBar().alpha = v
        forecastPanelController.forecastPanel.alpha = v
        if (!DeviceInfo.isTv) {
            actionsContainer.alpha = v
        }

        val c = headerLocationButton
        if (c != null && c.isVisible) {
            c.alpha = v
        }

        if (inspectorTransitioning) {
            // For a start of 1, v 0.3 and an offset of 0.5, progress is 0.8; results are clamped
            // to the range 0 to 1.
            val progress = 1f.coerceAtMost(0f.coerceAtLeast(inspectorStartProgress + v - conflictOffset))
            inspectorFolderController.setProgress(progress)
        }
    }

    /**
     * Built once on first request with direction 3, then reused.
     */
    protected fun getOrCreateSmoothCover(): SmoothGradientCover {
        var smoothCover = smoothCover
        if (smoothCover == null) {
            smoothCover = SmoothGradientCover()
            smoothCover.setDirection(3)
            this.smoothCover = smoothCover
        }
        return smoothCover
    }

    /**
     * Covers the band from hudTop down to the horizon, or down to the full height when the horizon
     * is NaN or above hudTop. With uiScale 1, hudTop 100 and the horizon at 250, h is 150, which
     * is below 200, so y becomes 75 and h becomes 200, keeping the band centred.
     */
    fun createSparkEffect(): SparkEffect {
        val w = width
        var h = height
        var y = hudTop
        val landscape = landscape
        val landscapeDob = landscape.view.container
        val infoConflictGlobal = Point2()
        val infoConflict = landscape.view.horizonY
        infoConflictGlobal.values[1] = infoConflict
        landscapeDob.localToGlobal(infoConflictGlobal, infoConflictGlobal)
        globalToLocal(infoConflictGlobal, infoConflictGlobal)
        val infoConflictLocal = infoConflictGlobal.values[1]
        if (!infoConflictLocal.isNaN() && hudTop < infoConflictLocal) {
            h = infoConflictLocal - y
        }
        // Throws when the screen is not on a stage.
        val stage = checkNotNull(stage)
        val uiScale = stage.ui.scale
        val minAreaSize = 200 * uiScale
        if (h < minAreaSize) {
            y -= (minAreaSize - h) / 2
            h = minAreaSize
        }
        val effect = SparkEffect(landscapeController.getContext2())
        effect.sparkSymbol = "Heart"
        effect.x = 0f
        effect.y = y
        effect.setWidth(w)
        effect.setHeight(h)
        // Throws until the share task's sprite tree is loaded; the found object must be a
        // TextureBitmap, or the cast fails.
        val spriteTree = checkNotNull(YoStage.instance.sceneController.landscapeShareTask.spriteTree)
        val border = spriteTree.findDisplayObject(effect.sparkSymbol) as TextureBitmap
        // Scales the Heart symbol so it starts 20 * uiScale pixels wide: a 40 px symbol at uiScale
        // 2 starts at 1.0 and ends at 2.0.
        effect.startScale = 20 * uiScale / border.width
        effect.endScale = effect.startScale * 2f
        effect.peakAlpha = (if (landscape.view.isSkyVisible()) .15f else .45f)
        effect.startTime = 6000
        effect.maxSparks = 7
        return effect
    }

    /**
     * Skipped while the screen's height is NaN. A manifest level of -1 gives a threshold of -1.
     * Otherwise, for height 1000, container scale 0.5, landHeight 800, level 100 and vectorScale
     * 2, the threshold is 1000 + 0.5 * (-800 + 200) = 700, truncated by toInt.
     */
    open fun updateHudConflict() {
        if (this.height.isNaN()) return

        val info = checkNotNull(landscape.info)
        val conflictLevel = info.getManifest().getDefaultView().manifest.hudConflictLevel
        var level = -1
        if (conflictLevel != -1) {
            val landscapeView = landscape.view
            val landscapeDob = landscapeView.container
            level = ( this.height + landscapeDob.scale * (-landscapeView.landHeight + conflictLevel * landscapeView.vectorScale) ).toInt()
        }

        hudReadConflict.threshold = level
    }

    /**
     * Called once, at the end of initialize's setup; the subclass builds its HUD controllers and
     * layers here.
     */
    protected abstract fun initLayers()

    /**
     * The screen's hold on its HUD controllers is active: initialize built them (initLayers), on
     * every licence, so disposing the screen releases them; a screen never started has none.
     */
    fun isLicenseActive(): Boolean = started

    /** Moves the HUD between hidden (0) and shown (1): the HUD fades with it. */
    open fun setHudTransition(progress: Float) {
        // Only the alpha changes: a progress of 0 leaves the hud in place and interactive, just
        // invisible.
        hud.alpha = progress
    }

    override fun onValidate() {
        // Recomputed on every validation, so size changes refresh the threshold as well as
        // landscape events.
        updateHudConflict()
        // The bottom container (the editor's message and buttons) spans the screen's bottom edge.
        bottomContainer.width = width
        // Validated before its height is read, so y uses the height that results from the new
        // width.
        bottomContainer.validate()
        bottomContainer.y = height - bottomContainer.height
    }

    /**
     * The egg bitmap is released before the started check, because setEggVisible does not need
     * initialize.
     */
    override fun doBeforeChildrenDispose() {
        eggBitmap?.let {
            requireStage().removeChild(it)
            it.dispose()
            eggBitmap = null
        }
        // An unstarted screen never assigned its lateinit fields, and touching them here would
        // throw.
        if (!started) return
        glass.dispose()
        landscapeNest.gestureController.doubleTouchEvent.unsubscribe(::onDoubleTouch)

        uiSchemeController.dispose()

        eventBox.dispose()

        leftContainer.sizeChanged.removeListener(invalidateListener)
        bottomContainer.sizeChanged.removeListener(invalidateListener)

        nanoMonitor.dispose()

        debugPanelController.detach()

        refreshSwitchController.detach()
        landscapeController.dispose()

        // Dropping the onViewChange subscription keeps a landscape that outlives this screen from
        // calling back into it.
        trackedLandscape?.let { trackedLandscape ->
            trackedLandscape.onViewChange.unsubscribe(hudConflictCallback)
            this.trackedLandscape = null
        }

        // Removes the switch listener added in initialize, together with the window and stage
        // subscriptions below.
        landscapeNest.switchEvent.removeListener(landscapeChangeListener)
        alertButton = null
        yoWindow.landscapeChangeEvent.unsubscribe(::onWindowModeChange)
        yoWindow.sceneEvent.unsubscribe(::onSafeInsetsChange)
        requireStage().layoutEvent.unsubscribe(::onKey)
    }

    /**
     * One shared instance, so the same object can be removed from both containers on dispose.
     */
    protected val invalidateListener =
        object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                invalidate()
            }
        }

    protected val contextListener: (Event) -> Unit =
        object: (Event) -> Unit {
            override fun invoke(e: Event) {
                invalidate()
            }
        }


    /**
     * Subscribed to landscapeNest.switchEvent in initialize; it compares the tracked landscape
     * with the current landscape property.
     */
    private val landscapeChangeListener: (LandscapeChangeEvent) -> Unit =
        object: (LandscapeChangeEvent) -> Unit {
            override fun invoke(e: LandscapeChangeEvent) {
                val untrackedLandscape = trackedLandscape
                // The onViewChange subscription moves from the old landscape to the new one, so only
                // one landscape is ever tracked. The conflict level is recomputed on every switch.
                if (untrackedLandscape != landscape) {
                    if (untrackedLandscape != null) {
                        untrackedLandscape.onViewChange.unsubscribe(hudConflictCallback)
                    }
                    trackedLandscape = landscape
                    val landscape = landscape
                    landscape.onViewChange.subscribe(hudConflictCallback)
                }
                updateHudConflict()
            }
        }

    /**
     * Stored once so that the same instance can be both subscribed and unsubscribed.
     */
    private val hudConflictCallback: () -> Unit = { updateHudConflict() }


    protected var refreshCallback: () -> Unit = {
         App.mainThread().postTask {
             if (!isDisposed) {
                 view.controller.refresh()
             }
         }
    }
        private set

    protected val hourCountListener = object : ObjectEventListener<ButtonWidget> {
        override fun onEvent(value: ButtonWidget) {
            // hourCount (2 unless changed) is read when the posted task runs, not at click time.
            App.mainThread().postTask { view.controller.setHourCount(hourCount) }
        }
    }

    /**
     * The landscape preview the preview panel offers to keep or drop.
     */
    val previewModel = yo.lib.mp.gl.ui.LandscapePreviewModel()
}

/**
 * Holds the screen's forecast panel (the strip of days over the time bar) for the window's
 * location; disposing it disposes the panel. It stands in this file while the screen group is
 * out of the build: a file of its own would enter the build before the classes that it needs.
 * The panel's day is the window's: a day picked on the panel becomes the window's time (as the
 * time bar's time does, TimeBarController), and the window's time is copied to the panel.
 */
class TrialDaysController(view: GlScreenView) {
    val forecastPanel = ForecastPanel(view.momentWindow.location)
    private val limitedDays = view.momentWindow.limitedDays
    /**
     * Each change of limitedDays moves the panel's highlight to that index.
     */
    private val onLimitedDays: (Int) -> Unit = { forecastPanel.setHighlightIndex(it) }
    private val clock = view.momentWindow.momentModel.clock
    /**
     * A date picked on the panel becomes the window's instant moment.
     */
    private val onPanelDate: (rs.core.time.Moment) -> Unit = { view.momentWindow.momentController.setInstantMoment(it) }
    /**
     * onPanelDate is detached while the clock is copied into the panel, so the copy does not echo
     * back into the moment controller and loop.
     */
    private val onClock: (rs.core.time.Moment) -> Unit = {
        forecastPanel.getDateRange().changeEvent.remove(onPanelDate)
        forecastPanel.getDateRange().assign(clock)
        forecastPanel.getDateRange().changeEvent.add(onPanelDate)
    }

    init {
        limitedDays.observe(onLimitedDays)
        // Seeds the panel with the current time and attaches onPanelDate before the clock listener
        // is added.
        onClock(clock)
        clock.changeEvent.add(onClock)
    }

    /**
     * All three listeners are removed before the panel itself is disposed.
     */
    fun dispose() {
        clock.changeEvent.remove(onClock)
        forecastPanel.getDateRange().changeEvent.remove(onPanelDate)
        limitedDays.remove(onLimitedDays)
        forecastPanel.dispose()
    }
}
