/*
 * Builds and lays out the phone version of the landscape screen's HUD and overlays. initLayers
 * creates the controllers and widgets and adds them to hud, contentLayer or the screen itself,
 * then subscribes to option changes through a posted task. Each onValidate pass runs from top to
 * bottom: status strip, header, forecast panel and time bar advance `top`, and the inspector
 * follows. Below it, startY and endY track two columns while hudBottom tracks the lowest HUD part.
 * Bottom-anchored parts then stack up from the bottom through contentBottom, and the landscape
 * view gets the remaining bounds. The small classes after the screen are the buttons and
 * containers that it creates and places.
 */
package yo.lib.mp.gl.view.screen

import rs.lib.mp.pixi.DisplayObject
import kotlin.math.floor
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import rs.lib.mp.pixi.TouchEvent
import rs.core.time.TimeUtil
import yo.core.location.climate.ClimateSeasons
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.game.football.FootballActionsPanel
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.TemperatureIndicator
import yo.lib.mp.gl.ui.inspector.phone.PhoneInspector
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.gl.view.screen.alarm.AlarmController
import yo.lib.mp.gl.view.screen.header.ScreenHeader
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

/**
 * Fills in LandscapeScreen's slots (header, topBar, forecastPanelController, the tool buttons and
 * more) in initLayers and positions all of them in onValidate. Any state that onValidate sets
 * once, such as lazily created buttons, lasts for the screen's lifetime.
 */
class AppPhoneScreen(view: GlScreenView) : LandscapeScreen(view) {
    /**
     * Starts as true, so the HUD's controls are enabled until refreshState first runs. It is
     * recomputed from the options on each change and then combined with isUiEnabled in
     * applyHudState.
     */
    private var hudEnabled: Boolean = true
    // The screen's edge padding and the space between the HUD's controls.
    private val padding get() = leftPadding
    /**
     * The vertical gap also serves as the toolbar's horizontal gap and as the spacing below each
     * stacked HUD part.
     */
    private val gap get() = verticalGap
    /**
     * Covers the strip under the system's top inset, and only in landscape when that inset is
     * nonzero. onValidate adds or removes it on each pass.
     */
    private lateinit var statusBarBackground: StatusBarBackground
    // The navigation bar's overlay is the screen's bottom inset bar (the wizard's sky page hides it).
    private var bottomBar: Quad
        get() = bottomInsetBar
        set(value) { bottomInsetBar = value }
    /**
     * Returned by background(), so reading it before initLayers throws. Its index among hud's
     * children is also the index at which the inspector panel is inserted into contentLayer.
     */
    private lateinit var backgroundLayer: DisplayObjectContainer
    private lateinit var screenHud: ScreenHud
    /**
     * These lateinit fields are assigned only in initLayers. onValidate reads them, and
     * doBeforeChildrenDispose reads most of them while isLicenseActive() holds, so initLayers has
     * to run before either one.
     */
    private lateinit var menuButtonController: MenuButtonController
    private lateinit var notificationController: NotificationController
    private lateinit var noticeFigureController: NoticeFigureController
    private lateinit var alarmController: AlarmController
    private lateinit var extraToolButton: ExtraToolButton
    private lateinit var optionalToolButton: OptionalToolButton
    private lateinit var hudToggleButton: HudToggleButton
    private lateinit var screenDrawer: ScreenDrawer
    /**
     * Created on the first layout that is in landscape or display mode 2, and kept afterwards.
     * Later passes only hide or show it.
     */
    private var stateActionButton: StateActionButton? = null
    /**
     * Created on the first layout in display mode 2 while the clock is not live. After that it is
     * only hidden or shown.
     */
    private var helpBubble: HelpBubble? = null
    /**
     * Created with createMoreButton(2) on the first landscape layout. Portrait layouts then hide
     * it.
     */
    private var debugButton: ButtonWidget? = null
    /**
     * The toolbar's own HUD toggle, created on the first landscape layout and inserted before the
     * primary tool button.
     */
    private var toolbarHudToggleButton: HudToggleButton? = null
    /**
     * Persists across layouts: each pass sets it from statsBottom in landscape or from hudBottom
     * in portrait, and the location bar is placed at this y.
     */
    private var locationBarY = 0f

    override fun background(): DisplayObject = backgroundLayer

    // The orientation of the last layout: the inspector is laid out in full again when it changes.
    private var laidOutPortrait: Boolean? = null
    /**
     * True on the very first layout, because laidOutPortrait starts as null and null never equals
     * the Boolean that isPortrait() returns.
     */
    private val needsFullRelayout: Boolean
        get() = laidOutPortrait != view.stage.isPortrait()

    // The HUD toggle buttons show the hidden HUD again, or hide it.
    private val hudToggleListener = ObjectEventListener<ButtonWidget> {
        // Flips HUD visibility. The invalidate then lets onValidate move the menu, the toggles and
        // the toolbar to match.
        hud.setHudVisible(!hud.isHudVisible())
        invalidate()
    }

    /**
     * Helpers that take the screen explicitly and run as posted tasks. The screen may be disposed
     * between posting and running, so the attach and layout helpers first check isDisposed.
     */
    companion object {
        /**
         * Runs on threadController after refreshState, so the newly computed hudEnabled reaches
         * the HUD's controls.
         */
        private fun postLayout(screen: AppPhoneScreen) {
            if (screen.isDisposed) return
            screen.applyHudState()
        }

        /**
         * Posted from initLayers: it computes hudEnabled from the current options before
         * subscribing, so the first state does not wait for a change event.
         */
        private fun attachOptionsListener(screen: AppPhoneScreen) {
            if (screen.isDisposed) return
            screen.refreshState()
            YoModel.options.onChange.add(screen.optionsListener)
        }

        /**
         * Posted from doBeforeChildrenDispose, when the screen is already being torn down, so it
         * has no isDisposed guard. remove must receive the same optionsListener instance that add
         * received.
         */
        private fun detachOptionsListener(screen: AppPhoneScreen) {
            YoModel.options.onChange.remove(screen.optionsListener)
        }
    }

    /**
     * On any options change it recomputes hudEnabled and then posts an invalidate, so the layout
     * reruns after the change. Events that arrive after disposal are ignored.
     */
    private val optionsListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isDisposed) return
            refreshState()
            threadController.postTask { invalidate() }
        }
    }

    /**
     * Created on first access. onValidate appends the tool buttons to it once each, in the order
     * landscape, primary, secondary, extra and optional.
     */
    private val toolbar: LayoutBox by lazy {
        val layout = HorizontalLayout()
        layout.setGap(gap)
        LayoutBox(layout).also { it.name = "toolbar" }
    }
    /**
     * Laid out only while it has children. When it is empty, statsBottom stays equal to
     * menuBottom.
     */
    private val statsPanel = LayoutBox(VerticalLayout()).also { it.name = "statsPanel" }
    /**
     * Positioned above bottomY only while it has children. When it is empty, its previous position
     * is left as it was.
     */
    private val toolTipBox = LayoutBox(VerticalLayout()).also { it.name = "toolTipBox" }

    // A tap on the toolbar or on the notification may change what they show: lay out again.
    private val toolbarTapListener = ObjectEventListener<TouchEvent> { invalidate() }

    // The state action button takes the displayed time back to live.
    private val actionButtonListener = ObjectEventListener<ButtonWidget> {
        // Posted to the main thread, so goLive runs after the click dispatch has finished rather
        // than inside it.
        App.mainThread.post { view.momentWindow.momentController.goLive() }
    }

    /** The tool buttons' row at the end side of the HUD. */
    private fun toolbar(): LayoutBox = toolbar

    /** The weather stats shown under the menu button (empty: nothing is shown). */
    private fun statsPanel(): LayoutBox = statsPanel

    /** Tooltips shown above the bottom of the screen (guides put theirs here). */
    fun toolTipBox(): LayoutBox = toolTipBox

    /**
     * Always returns the same instance, so the add in initLayers and the remove in
     * doBeforeChildrenDispose match.
     */
    private fun toolbarTapListener(): ObjectEventListener<TouchEvent> = toolbarTapListener

    /**
     * A single instance, so the listener added when the state action button is created can be
     * found and removed at disposal.
     */
    private fun actionButtonListener(): ObjectEventListener<ButtonWidget> = actionButtonListener

    // The bar under the HUD that names the selected location.
    private val locationBarController by lazy { LocationBarController() }

    private fun locationBarController(): LocationBarController = locationBarController

    private inner class LocationBarController {
        private val view = LocationButton(this@AppPhoneScreen.view)

        init {
            // A press opens the place, as the header's location button does.
            view.onPress.add {
                // The id is read at press time, so the press opens whatever location is current at
                // that moment.
                val id = this@AppPhoneScreen.view.momentWindow.location.requireCurrentLocationId()
                App.mainThread().post { this@AppPhoneScreen.view.commands.openLocation(id) }
            }
        }

        fun view(): LocationButton = view

        /**
         * Validates first, because onValidate reads view().height right after this call to place
         * the info flow below. x stays at the start padding in both text directions.
         */
        fun layout(y: Float) {
            view.validate()
            view.x = padding
            view.y = y
        }

        /**
         * Detaches the button before disposing it, so the parent does not keep a disposed child.
         */
        fun dispose() {
            view.parent?.removeChild(view)
            view.dispose()
        }
    }

    // The label at the top of the HUD naming the season that the landscape shows.
    private val seasonBarController by lazy { SeasonBarController() }

    private fun seasonBarController(): SeasonBarController = seasonBarController

    /**
     * Shares the message-label style with the trial label, and is not interactive, so it only
     * displays text.
     */
    private inner class SeasonBarController {
        private val view = ButtonWidget().also {
            it.name = "message-label"
            it.isInteractive = false
        }

        fun view(): ButtonWidget = view

        /** Centres the label on centerX at top, with the title of the location's season now. */
        fun layout(centerX: Int, top: Float) {
            val seasonId = this@AppPhoneScreen.view.momentWindow.momentModel.moment.getSeasonId()
            // When there is no season id, or no title for it, the label is hidden and layout
            // returns early, leaving its old x and y in place.
            val title = seasonId?.let { ClimateSeasons.seasonTitles[it] }
            view.isVisible = title != null
            if (title == null) return
            view.setLabelText(LocalizedStrings.translate(title))
            view.validate()
            // Worked example: centerX 540 and label width 201 give 540 - 100.5 = 439.5, which is
            // truncated to 439, so x lands on a whole pixel.
            view.x = (centerX - view.width / 2f).toInt().toFloat()
            view.y = top
        }
    }

    // The days left of the licence's trial, under the HUD, while a free licence is in its trial.
    private val trialDaysController by lazy { TrialDaysBarController() }

    private fun trialDaysController(): TrialDaysBarController = trialDaysController

    private inner class TrialDaysBarController {
        private val view = ButtonWidget().also {
            it.name = "message-label"
            it.isInteractive = false
        }

        /** The label, put on the screen and brought up to date with the licence manager's trial. */
        fun view(): ButtonWidget? {
            // Calling view() has side effects: it adds the label to contentLayer on first use and
            // refreshes its visibility and text on each call from onValidate.
            if (view.parent == null) contentLayer.addChild(view)
            val license = YoModel.licenseManager
            view.isVisible = license.isFree && license.isTrial
            // While the licence is not a free trial, the label is hidden and its text is left
            // unchanged.
            if (!view.isVisible) return view
            // Subtracts the day count from TimeUtil.daysBetween(now, trial start) from TRIAL_DAYS.
            // For example, a count equal to TRIAL_DAYS yields 0 and selects "Final day".
            val daysLeft = LicenseManager.TRIAL_DAYS - TimeUtil.daysBetween(TimeUtil.gmtNow(), license.trialStartGmt)
            view.setLabelText(
                if (daysLeft == 0L) LocalizedStrings.translate("Final day")
                else LocalizedStrings.translate("Days left:") + " " + daysLeft
            )
            // Validated here, so onValidate can read its height at once when it advances endY.
            view.validate()
            return view
        }
    }

    // What is new in this version of the app: the app holds no such notes, so nothing shows it.
    private val whatsNewController by lazy { WhatsNewController() }

    private fun whatsNewController(): WhatsNewController = whatsNewController

    private inner class WhatsNewController {
        private val view = ButtonWidget().also {
            it.name = "message-label"
            it.isVisible = false
        }

        /**
         * onValidate's Whats New block runs only while this returns true, which means only while
         * the label is visible.
         */
        fun isActive(): Boolean = view.isVisible

        fun view(): ButtonWidget = view
    }

    /** The toolbar's first tool: the radar button. */
    private fun primaryToolButton(): ButtonWidget = radarButton

    /** The toolbar's second tool: the weather report button. */
    private fun secondaryToolButton(): ButtonWidget = reportWeatherButton

    /**
     * The HUD's controls are enabled only when the options allow the HUD and the UI is enabled.
     * This runs at the start of each onValidate and after each refreshState.
     */
    private fun applyHudState() {
        hud.setControlsEnabled(hudEnabled && isUiEnabled())
    }

    /**
     * Must run on the main thread; checkThread enforces this. hudEnabled becomes true if any one
     * of the four flags is set. The actual enabling happens later, in the posted postLayout.
     */
    private fun refreshState() {
        App.mainThreadController().checkThread()
        hudEnabled = GeneralOptions.isAlwaysEnabled()
                || CoreConfig.isDebug
                || CoreConfig.isPreview
                || CoreConfig.isDemo
        threadController.post { postLayout(this) }
    }

    /**
     * The HUD parts built in initLayers are released only while isLicenseActive() holds. The live
     * button, precipitation, restore/save and info flow controllers are released in every case.
     * super runs last, after these listeners are gone.
     */
    override fun doBeforeChildrenDispose() {
        if (isLicenseActive()) {
            header.dispose()
            forecastPanelController.dispose()
            timeBarController.dispose()
            timeIndicatorController.dispose()
            inspectorFolderController.dispose()
            locationBarController().dispose()
            menuButtonController.dispose()
            // Listeners are removed before the views they hang on are disposed, so no event
            // reaches a half-disposed controller.
            notificationController.view().onMotion.remove(toolbarTapListener())
            notificationController.dispose()
            noticeFigureController.dispose()
            toolbar().onMotion.remove(toolbarTapListener())
            primaryToolButton().dispose()
            secondaryToolButton().dispose()
            extraToolButton.dispose()
            optionalToolButton.dispose()
            // The release listener was added only when the button was created interactive, so it
            // is removed only if present.
            stateActionButton?.let {
                if (it.releaseDispatcher.containsListener(actionButtonListener())) {
                    it.releaseDispatcher.removeListener(actionButtonListener())
                }
                it.dispose()
            }
            // Posted to the main thread, mirroring the posted attach in initLayers, so the two run
            // in the order they were posted.
            App.mainThreadController().post { detachOptionsListener(this) }
            debugButton?.let {
                it.clickEvent.removeListener(hourCountListener)
                // Clearing the reference also means a later layout would build a new button rather
                // than reuse this one.
                debugButton = null
            }
            hudToggleButton.clickEvent.removeListener(hudToggleListener)
        }
        liveButtonController.dispose()
        precipitationChanceController.unsubscribe()
        landscapeViewButtonsController.detachListeners()
        infoFlowController.dispose()
        super.doBeforeChildrenDispose()
    }

    /**
     * The order matters: controllers exist before their views are added; the forecast panel gets
     * the time bar before either is added; and the options subscription is posted last.
     */
    override fun initLayers() {
        header = ScreenHeader(this)
        statusBarBackground = StatusBarBackground()

        // This local shadows the bottomBar property. The assignment below goes through the
        // property's setter into bottomInsetBar.
        val bottomBar = Quad()
        bottomBar.name = "bottomBar"
        this.bottomBar = bottomBar
        forecastPanelController = TrialDaysController(view)
        timeBarController = TimeBarController(view)
        timeIndicatorController = HudController(this)
        val momentModel = view.momentWindow.momentModel
        val inspector = PhoneInspector(momentModel)
        val temperatureIndicator = TemperatureIndicator(momentModel)
        inspectorFolderController = HudInspectorController(this, inspector, temperatureIndicator)
        // The screen's top bar is the inspector's panel (its inspector and temperature, as the guides read it).
        topBar = inspectorFolderController.inspectorPanel
        screenHud = ScreenHud(this)

        menuButtonController = MenuButtonController(this)
        notificationController = NotificationController(this)
        notificationController.view().onMotion.add(toolbarTapListener())
        noticeFigureController = NoticeFigureController(this)
        alarmController = AlarmController(this)

        backgroundLayer = DisplayObjectContainer()
        // hud gets backgroundLayer, header and contentLayer in this order. onValidate later reuses
        // backgroundLayer's index here when it inserts the inspector.
        hud.addChild(backgroundLayer)
        hud.addChild(header)
        hud.addChild(contentLayer)

        // getOrCreateTimeBar returns the bar it created on this first call, and the same bar is
        // added to contentLayer below.
        forecastPanelController.forecastPanel.timeBar = timeBarController.getOrCreateTimeBar()

        contentLayer.addChild(forecastPanelController.forecastPanel)
        contentLayer.addChild(timeBarController.getOrCreateTimeBar())
        contentLayer.addChild(timeIndicatorController.getOrCreateView())
        radarButton = RadarButton(view)
        reportWeatherButton = ReportWeatherButton(view)
        extraToolButton = ExtraToolButton(view)
        optionalToolButton = OptionalToolButton(view)
        landscapeButton = LandscapeButton(view)
        liveButtonController = LiveButtonController(this)
        contentLayer.addChild(liveButtonController.container)
        precipitationChanceController = PrecipitationChanceWidget(this)
        contentLayer.addChild(precipitationChanceController.getContainer())
        landscapeViewButtonsController = RestoreSaveBar(this)
        // The restore/save bar goes on the screen itself rather than into contentLayer, as do
        // statsPanel and toolTipBox below.
        addChild(landscapeViewButtonsController.container)
        infoFlowController = InfoFlowController(this)
        contentLayer.addChild(infoFlowController.container)
        contentLayer.addChild(toolbar())
        toolbar().onMotion.add(toolbarTapListener())
        // The floating HUD toggle starts hidden. Each layout shows it through setActive only while
        // the HUD is hidden and the button is available.
        val debugRoot = HudToggleButton(view)
        debugRoot.isVisible = false
        debugRoot.setFloating(true)
        debugRoot.clickEvent.addListener(hudToggleListener)
        hudToggleButton = debugRoot
        screenDrawer = ScreenDrawer(view)

        addChild(statsPanel())
        addChild(toolTipBox())

        // Restores the HUD visibility stored in UiOptions before the first layout reads it through
        // isHudVisible.
        hud.setHudVisible(UiOptions.hud.isVisible)
        App.mainThreadController().post { attachOptionsListener(this) }
    }


    /**
     * A full top-to-bottom layout pass. `top`, startY, endY, hudBottom and contentBottom are
     * threaded through the steps in order, so moving a block changes where every later block
     * lands.
     */
    override fun onValidate() {
        super.onValidate()
        applyHudState()
        val isRtl = LocalizedStrings.rightToLeft
        val stage = view.stage
        val momentWindow = view.momentWindow
        val hudVisible = hud.isHudVisible()
        val uiManager = stage.ui
        val density = uiManager.scale
        val manifest = landscape.requireInfo().manifest
        val width = this.width
        val height = this.height
        // A NaN or zero size is logged and the pass stops, leaving every child where the previous
        // pass put it.
        if (width.isNaN() || height.isNaN() || width == 0f || height == 0f) {
            severe("AppPhoneScreen.doLayout(), width=${width}, height=$height")
            return
        }
        val topInset = view.window.topInset.toFloat()

        val background = glass
        if (background.parent != null) {
            background.setSize(this.width, this.height)
        }

        val landscapeDisplay = statusBarBackground
        // The status strip is needed only in landscape with a nonzero inset. In that case `top`
        // moves down by the inset on top of getTopInset().
        val needOffset = !stage.isPortrait() && topInset != 0f
        DisplayUtils.addOrRemoveChild(hud, landscapeDisplay, needOffset)
        var top = getTopInset().toFloat()
        if (needOffset) {
            landscapeDisplay.x = 0f
            landscapeDisplay.y = 0f
            statusBarBackground.setSize(this.width, topInset)
            top += topInset
        }

        val headerView = header
        val headerOffset = topInset
        header.setHeaderOffset(headerOffset)
        // The header shows only in portrait outside display mode 2. Example: density 2 and an
        // inset of 24 give floor(24 + 112) = 136 pixels of height.
        val showHeader = stage.isPortrait() && view.displayMode != 2
        headerView.isVisible = showHeader
        if (showHeader) {
            headerView.x = 0f
            headerView.y = floor(top)
            val headerHeight = floor(headerOffset + density.toDouble() * 56f).toFloat()
            headerView.setSize(width, headerHeight)
            top += headerView.height
        }

        // The forecast panel is hidden only in display mode 2. When it shows, `top` moves below
        // it.
        val showTop = view.displayMode != 2
        val topWidget = forecastPanelController.forecastPanel
        topWidget.isVisible = showTop
        if (showTop) {
            topWidget.isEnabled = isUiEnabled()
            topWidget.width = width
            topWidget.validate()
            topWidget.x = 0f
            topWidget.y = floor(top)
            top += topWidget.height
        }

        // The time bar shows only in portrait outside display mode 2.
        val showBottomBar = stage.isPortrait() && view.displayMode != 2
        val timeBarHolder = timeBarController.getOrCreateTimeBar()
        timeBarHolder.isVisible = showBottomBar
        if (showBottomBar) {
            timeBarHolder.isEnabled = isUiEnabled()
            timeBarHolder.width = width
            timeBarHolder.validate()
            timeBarHolder.x = 0f
            timeBarHolder.y = floor(top)
            top += timeBarHolder.height
        }

        // In display mode 2 the HUD starts at height - width. For example, 1920 x 1080 gives 840.
        // Otherwise it starts below the bars stacked above.
        var itop = if (view.displayMode == 2) height - width else top
        val topY = itop.toInt()
        // y of the next free slot in the start-side column and the end-side column
        var startY = (gap + itop).toInt()

        val inspector = inspectorFolderController.inspectorPanel
        // The inspector is inserted only once, at backgroundLayer's index in hud, and it then
        // stays in contentLayer.
        if (inspector.parent == null) {
            val childIndex = hud.children.indexOf(backgroundLayer)
            DisplayUtils.addOrRemoveChildAt(contentLayer, inspector, true, childIndex)
        }

        // An orientation change since the last pass, or the first pass, forces the inspector's
        // layout to be rebuilt before it validates.
        if (needsFullRelayout) {
            inspector.invalidateLayout()
        }
        laidOutPortrait = stage.isPortrait()

        inspector.isVisible = true
        inspector.isEnabled = isUiEnabled()

        // The inspector takes touches when the HUD is hidden or in portrait, but never in display
        // mode 2 and never while it is disabled.
        val interact = !hudVisible || stage.isPortrait()
        inspector.isInteractive = interact && view.displayMode != 2 && inspector.isEnabled
        val folder = inspector

        folder.validate()

        // The temperature shows only in portrait, with the HUD visible, in display mode 0.
        val showTemperature = stage.isPortrait() && hudVisible && view.displayMode == 0
        val temperature = inspectorFolderController.temperatureIndicator
        temperature.isVisible = showTemperature
        temperature.validate()
        inspector.width = width
        inspector.setMargin(padding.toInt())
        inspector.validate()
        inspector.x = 0f
        inspector.y = itop + gap
        val inspectorBottom = inspector.y + inspector.height
        // In full view the start column and itop move below the inspector, so later parts do not
        // overlap it.
        if (inspector.isFullViewActive()) {
            startY = (gap + inspectorBottom).toInt()
            itop = inspectorBottom
        }

        // With raiseHud, the HUD's top moves down by 150 or 120 dp. For example, density 2 in
        // portrait adds 300 pixels.
        val hudTop = if (CoreConfig.raiseHud) {
            topY + ((if (stage.isPortrait()) 150 else 120) * density).toInt()
        } else {
            topY
        }
        hud.setTopOffset(hudTop - topInset)

        var timeBottom = inspectorBottom.toInt()
        var hudBottom = timeBottom.toFloat()
        var endY: Int
        // In right-to-left layouts the columns swap. Example: startY 100 and inspectorBottom + gap
        // 300 give endY 100 and startY 300.
        if (isRtl) {
            val max = maxOf(startY, (inspectorBottom + gap).toInt())
            endY = startY
            startY = max
        } else {
            endY = (inspectorBottom + gap).toInt()
        }

        val timeIndicator = timeIndicatorController.getOrCreateView()
        timeIndicator.isVisible = true
        timeIndicator.isEnabled = isUiEnabled()
        timeIndicator.validate()

        var timeX = padding
        val timeY: Float
        // Outside full view, the time indicator sits at the top of the column chosen by text
        // direction, and hudBottom grows to its bottom.
        if (!inspector.isFullViewActive()) {
            timeY = (if (isRtl) endY else startY).toFloat()
            timeBottom = (timeY + timeIndicator.height).toInt()
            if (timeBottom > hudBottom) {
                hudBottom = timeBottom.toFloat()
            }
        } else {
            timeY = top + gap
        }
        // With the HUD visible in full view, the indicator is pushed off the left edge by its
        // width plus 30 dp. Otherwise the column it used moves below it.
        if (hudVisible && inspector.isFullViewActive()) {
            timeX = -timeIndicator.width - 30 * density
        } else if (isRtl) {
            endY = maxOf(endY, (timeBottom + gap).toInt())
        } else {
            startY = (timeBottom + gap).toInt()
        }
        timeIndicator.x = timeX.toInt().toFloat()
        timeIndicator.y = timeY.toInt().toFloat()
        timeIndicator.validate()

        // The action button stands in for the hidden header and time bar in landscape and in
        // display mode 2. Its interactivity and listener are decided once, when it is created.
        val showStateActionButton = view.displayMode == 2 || !stage.isPortrait()
        if (showStateActionButton && stateActionButton == null) {
            val button = StateActionButton(view)
            button.setIconSize(20 * density)
            button.isInteractive = view.displayMode == 0
            if (button.isInteractive) {
                button.releaseDispatcher.addListener(actionButtonListener())
            }
            contentLayer.addChild(button)
            stateActionButton = button
        }

        // It sits right of the time indicator on the same line. In display mode 2 it moves under
        // the indicator at the start padding.
        var actionButtonX = timeIndicator.x + timeIndicator.width + padding
        var actionButtonY = timeIndicator.y
        if (view.displayMode == 2) {
            actionButtonX = padding
            actionButtonY = gap + timeBottom
        }

        val actionButton = stateActionButton
        if (actionButton != null) {
            actionButton.isVisible = showStateActionButton
            if (showStateActionButton) {
                actionButton.isEnabled = isUiEnabled()
                val button = checkNotNull(stateActionButton)
                // In display mode 2 it is 38 dp tall; otherwise it matches the time indicator's
                // height.
                actionButton.height = if (view.displayMode == 2) 38 * density else timeIndicator.height
                val label = button.label()
                val fontStyles = uiManager.controlStyle
                var fontStyle = fontStyles.mediumFontStyle
                if (!stage.isPortrait() || view.displayMode == 2) {
                    fontStyle = fontStyles.smallFontStyle
                }
                // The font is reassigned only when it differs, so the label's layout is
                // invalidated only on an actual change.
                if (label.fontStyle != fontStyle) {
                    label.fontStyle = fontStyle
                    button.invalidateLabel()
                }
                actionButton.validate()
                actionButton.x = floor(actionButtonX)
                actionButton.y = actionButtonY
                button.setLayoutY(actionButtonY)

                // buttonBottom already includes the gap, so the column's next part starts one gap
                // below the button.
                val buttonBottom = actionButtonY + (actionButton.height + gap)
                if (isRtl) {
                    endY = maxOf(endY, buttonBottom.toInt())
                } else {
                    startY = maxOf(startY, buttonBottom.toInt())
                }

                if (buttonBottom > hudBottom) {
                    hudBottom = buttonBottom
                }
                actionButton.update()
            }
        }

        // The LIVE button slides in under the time indicator while the time shown is not live, the
        // chance of precipitation under it; both at the start side.
        val live = liveButtonController.container
        live.validate()
        live.y = startY.toFloat()
        // Example for left-to-right: the shown x is padding and the hidden x is -width, just off
        // the left edge. In right-to-left both are mirrored against the screen width.
        liveButtonController.setShownX((if (isRtl) this.width - live.width - padding else padding).toInt())
        liveButtonController.setHiddenX((if (isRtl) this.width else -live.width).toInt())
        // startY moves below the LIVE button only while isLive is true.
        if (liveButtonController.isLive) startY = (live.y + live.height + gap).toInt()
        val chance = precipitationChanceController.getContainer()
        // Precipitation chance is placed, and the column advanced, only while its container is
        // visible.
        if (chance.isVisible) {
            chance.validate()
            chance.x = if (isRtl) this.width - chance.width - padding else padding
            chance.y = startY.toFloat()
            startY = (chance.y + chance.height + gap).toInt()
        }

        hudToggleButton.setActive(!hudVisible && hudToggleButton.isAvailable())
        val toggleButton = hudToggleButton
        // Read after setActive, so it reflects this pass's state. The button stays in contentLayer
        // either way and only takes space in the end column while visible.
        val wasVisible = toggleButton.isVisible
        DisplayUtils.addOrRemoveChild(contentLayer, toggleButton, true)
        if (wasVisible) {
            toggleButton.validate()
            toggleButton.x = this.width - toggleButton.width - padding
            toggleButton.y = endY.toFloat()
            endY = (toggleButton.y + toggleButton.height + gap).toInt()
        }

        val seasonBar = seasonBarController().view()
        if (seasonBar.parent == null) {
            contentLayer.addChild(seasonBar)
        }

        val seasonBarCenterX = width / 2f
        // The season label is centred on the screen's middle at itop, so in full view it follows
        // the inspector's bottom.
        seasonBarController().layout(seasonBarCenterX.toInt(), itop)

        // The help bubble shows only in display mode 2 while the time shown is not live, one gap
        // below hudBottom.
        val showHelpButton = view.displayMode == 2 && !momentWindow.momentModel.clock.isLive()
        if (showHelpButton && helpBubble == null) {
            val bubble = HelpBubble()
            contentLayer.addChild(bubble)
            helpBubble = bubble
        }
        helpBubble?.let {
            it.isVisible = showHelpButton
            if (showHelpButton) {
                val karmaHelpBubbleX = padding
                val karmaHelpBubbleY = floor(hudBottom.toDouble() + gap).toFloat()
                it.validate()
                it.x = floor(karmaHelpBubbleX)
                it.y = karmaHelpBubbleY
                hudBottom = karmaHelpBubbleY + it.height
                it.update()
            }
        }

        val menuX = padding
        val statsMenu = menuButtonController.menu()
        val opt = menuButtonController.button()
        if (statsMenu.parent == null) {
            contentLayer.addChild(statsMenu)
        }
        statsMenu.validate()
        // The menu slides between these two x values. Example: density 2 and a 96-pixel button
        // give a hidden x of -96 - 6 = -102 in left-to-right layouts.
        menuButtonController.setShownX(
            if (isRtl)
                (this.width - opt.width - padding).toInt()
            else
                menuX.toInt()
        )
        menuButtonController.setHiddenX(
            (
                if (isRtl)
                    this.width + 3 * density
                else
                    -opt.width - 3 * density
            ).toInt()
        )
        // updatePosition picks the shown or hidden x from the HUD's visibility, so the hidden
        // HUD's menu sits off-screen.
        menuButtonController.updatePosition()
        val menuY = startY.toFloat()
        statsMenu.y = menuY.toInt().toFloat()

        // menuBottom includes one gap and is truncated to whole pixels. It also feeds the nano
        // monitor's y and the landscape location bar.
        val menuBottom = (menuY + (statsMenu.height + gap)).toInt().toFloat()
        if (menuBottom > hudBottom) {
            hudBottom = menuBottom
        }
        val weatherStatsPanel = statsPanel()
        menuButtonController.updateState()
        var statsBottom = menuBottom
        // The stats panel goes directly under the menu only when it has children; otherwise
        // statsBottom stays at menuBottom.
        if (statsPanel().children.isNotEmpty()) {
            weatherStatsPanel.validate()
            weatherStatsPanel.x = if (isRtl) this.width - weatherStatsPanel.width - padding else menuX
            weatherStatsPanel.y = menuBottom

            statsBottom = weatherStatsPanel.height + gap + menuBottom
        }
        toolbar().isEnabled = isUiEnabled()
        // The test button joins the toolbar only in debug builds that are not previews.
        if (CoreConfig.isDebug && !CoreConfig.isPreview) {
            val cloudBar = testButton
            if (cloudBar.parent == null) {
                toolbar().addChild(cloudBar)
            }
        }

        val portrait = stage.isPortrait()
        val showToggle = !portrait
        var toolbarToggle = toolbarHudToggleButton
        if (!portrait && toolbarToggle == null) {
            toolbarToggle = HudToggleButton(view)
            toolbarToggle.clickEvent.addListener(hudToggleListener)
            toolbarHudToggleButton = toolbarToggle
        }
        // In landscape the toolbar's toggle is inserted at the primary tool button's index; in
        // portrait it is removed from the toolbar.
        if (toolbarToggle != null) {
            val insertIndex = toolbar().children.indexOf(primaryToolButton())
            DisplayUtils.addOrRemoveChildAt(toolbar(), toolbarToggle, showToggle, insertIndex)
        }

        // Each tool button is appended once, on the first pass that finds it without a parent.
        // Extra and optional buttons wait until they are visible.
        val c1 = landscapeButton
        if (c1.parent == null) {
            toolbar().addChild(c1)
        }

        val c2 = primaryToolButton()
        if (c2.parent == null) {
            toolbar().addChild(c2)
        }

        val c3 = secondaryToolButton()
        if (c3.parent == null) {
            toolbar().addChild(c3)
        }

        val c4 = extraToolButton
        if (c4.isVisible && c4.parent == null) {
            toolbar().addChild(c4)
        }

        val c5 = optionalToolButton
        if (c5.isVisible && c5.parent == null) {
            toolbar().addChild(c5)
        }

        val isPortraitNow = stage.isPortrait()
        val showDebugButton = !isPortraitNow
        var debugButtonView = debugButton
        // The debug button is created on the first landscape pass and then only hidden in
        // portrait.
        if (!isPortraitNow && debugButtonView == null) {
            debugButton = createMoreButton(2)
            debugButtonView = checkNotNull(debugButton)
        }
        debugButtonView?.let {
            it.isVisible = showDebugButton
        }
        val c6 = toolbar()
        // The toolbar shows only with children, in display mode 0 and outside layout mode 2. It
        // sits on the end column and advances endY only while the HUD is visible.
        val showToolbar = toolbar().children.isNotEmpty() && view.displayMode == 0 && getLayoutMode() != 2
        c6.isVisible = showToolbar
        if (showToolbar) {
            c6.validate()
            c6.x = if (isRtl) padding else this.width - c6.width - padding
            val toolbarY = endY.toFloat()
            c6.y = toolbarY
            if (hud.isHudVisible()) {
                endY = (toolbarY + c6.height + gap).toInt()
                if (endY > hudBottom) {
                    hudBottom = endY.toFloat()
                }
            }
        }

        // The trial label spans the full width at the end column's current y and pushes endY down
        // by its height plus a gap.
        val c7 = trialDaysController().view()
        if (c7 != null && c7.isVisible) {
            c7.x = 0f
            c7.y = endY.toFloat()
            c7.width = this.width
            endY += (c7.height + gap).toInt()
            if (endY > hudBottom) {
                hudBottom = endY.toFloat()
            }
        }
        val notificationView = notificationController.view()
        if (notificationView.isVisible) {
            notificationView.isEnabled = isUiEnabled()
            if (notificationView.parent == null) {
                contentLayer.addChild(notificationView)
            }

            notificationView.validate()
            // The notification goes to the end side: x = menuX in right-to-left layouts, otherwise
            // right-aligned against the padding.
            notificationView.x = (
                    if (isRtl)
                        menuX.toInt().toFloat()
                    else
                        (this.width - notificationView.width - padding).toInt().toFloat())
            val notificationY = endY.toFloat()
            notificationView.y = notificationY
            endY = (notificationY + notificationView.height + gap).toInt()
            if (endY > hudBottom) {
                hudBottom = endY.toFloat()
            }
        }

        val noticeFigureView = noticeFigureController.view()
        // The notice figure only raises hudBottom; endY does not move past it.
        if (noticeFigureController.isActive()) {
            if (noticeFigureView.parent == null) {
                contentLayer.addChild(noticeFigureView)
            }

            noticeFigureView.validate()
            noticeFigureController.setShownX((if (!isRtl) this.width - noticeFigureView.width - padding else menuX).toInt())
            noticeFigureController.setHiddenX((if (isRtl) -noticeFigureView.width else this.width).toInt())
            val figureY = endY.toFloat()
            noticeFigureView.y = figureY
            val figureBottom = (figureY + noticeFigureView.height + gap).toInt().toFloat()
            if (figureBottom > hudBottom) {
                hudBottom = figureBottom
            }
        }
        // In landscape the location bar sits under the stats column; in portrait it sits under the
        // whole HUD.
        if (!stage.isPortrait()) {
            locationBarY = statsBottom
        }

        if (stage.isPortrait()) {
            locationBarY = hudBottom
        }

        val locationY = locationBarY

        val locationView = locationBarController().view()
        if (locationView.parent == null) {
            contentLayer.addChild(locationView)
        }
        locationView.isVisible = isUiEnabled()
        locationBarController().layout(locationY)
        // The info flow starts one gap below the location bar. The same y is then reused as the
        // Whats New anchor unless the nano monitor replaces it.
        var statusControlY = locationY + locationBarController().view().height
        infoFlowController.layoutItems(statusControlY + gap)

        val showNanoMonitor = DebugOptions.isNanoMonitorVisible
        val monitor = nanoMonitor
        if (showNanoMonitor && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.isVisible = showNanoMonitor

        if (showNanoMonitor) {
            monitor.validate()
            // The nano monitor goes at the larger of menuBottom + gap and half the height.
            statusControlY = maxOf(menuBottom + gap, height / 2f)
            monitor.y = statusControlY
        }
        // The hud's height is set to the lowest HUD part found above, so it covers exactly the
        // laid-out controls.
        hud.setSize(this.width, hudBottom)

        val game = getGame()
        val showCopyrightBar =
            manifest.type == "picture" && (game == null || game is FootballActionsPanel)
        copyrightBar.isVisible = (stage.isPortrait() && UiOptions.toShowCopyrightBar
                && !GeneralOptions.showIceInPhotoLandscapes
                && !CoreConfig.isPreview
                && !CoreConfig.isDemo
                && view.displayMode == 0)
        copyrightBar.setEnabled(showCopyrightBar)

        val navBarHeight = view.window.viewHeight
        // The navigation bar overlay needs a nonzero window viewHeight, display mode 0 and a
        // licence that is not free.
        val showNavBarOverlay = navBarHeight != 0 && view.displayMode == 0 && !YoModel.licenseManager.isFree
        DisplayUtils.addOrRemoveChild(this, bottomBar, showNavBarOverlay)

        var contentBottom = 0f

        if (showNavBarOverlay) {
            // The copyright bar's gradient ends at 0.65 (CopyrightBar.setEnabled): the overlay matches it.
            val alpha = if (showCopyrightBar) 0.65f else 1.0f
            val overlay = bottomBar
            overlay.x = 0f
            val navHeightFloat = navBarHeight.toFloat()
            overlay.y = height - navHeightFloat
            overlay.setSize(this.width, navHeightFloat)
            overlay.alpha = alpha
            overlay.color = 0
            contentBottom += navHeightFloat
        }

        val copyright = copyrightBar
        if (copyright.isVisible) {
            // Example: at density 2, an enabled bar is 120 pixels tall, but contentBottom grows by
            // only 40, so the taller part overlaps the landscape.
            val smallHeight = 20 * density
            copyright.height = if (showCopyrightBar) 60 * density else smallHeight
            if (copyright.parent == null) {
                addChild(copyright)
            }
            copyright.isEnabled = isUiEnabled()
            copyright.width = width
            copyright.validate()
            copyright.x = 0f
            copyright.y = floor(height - copyright.height - contentBottom)
            contentBottom += smallHeight
        }

        contentBottom += bottomPadding

        // Whats New.
        if (whatsNewController().isActive()) {
            val whatsNew = whatsNewController().view()
            if (whatsNew.isVisible) {
                if (whatsNew.parent == null) {
                    addChild(whatsNew)
                }
                if (whatsNew.isVisible) {
                    whatsNew.validate()
                    val newsX = (width / 2f - whatsNew.width / 2f).toInt().toFloat()
                    // Places the label a quarter of the way through the free space below
                    // statusControlY. Example: (1920 - 100 - 600 - 120) / 4 + 600 = 875, but never
                    // less than one gap below statusControlY.
                    var newsY = (height - contentBottom - statusControlY - whatsNew.height) * 1 / 4f + statusControlY
                    if (newsY <= statusControlY + gap) newsY = statusControlY + gap
                    whatsNew.x = newsX
                    whatsNew.y = newsY.toInt().toFloat()
                }
            } else {
                whatsNew.parent?.removeChild(whatsNew)
            }
        }
        val edge = 0f
        val bottomY = edge + height - contentBottom

        // The event box is hidden on tablets in landscape, when fun options are off, or when the
        // UI is disabled. start() runs only when the box is first added.
        val showEventBox = !(DeviceInfo.instance.isTablet() && !stage.isPortrait()
                || !GeneralOptions.funOptions.isEnabled
                || !isUiEnabled())
        val box = eventBox
        if (showEventBox && box.parent == null) {
            addChild(box)
            eventBox.start()
        }
        box.isVisible = showEventBox
        if (showEventBox) {
            box.validate()
            box.y = bottomY - box.height
        }

        // The restore/save bar slides in from the start side above the event box while the view is
        // panned or zoomed.
        val viewBar = landscapeViewButtonsController.container
        viewBar.validate()
        // The restore/save bar sits one gap above the event box, or above bottomY when the box is
        // hidden, and is centred when shown.
        viewBar.y = (if (showEventBox) box.y else bottomY) - viewBar.height - gap
        landscapeViewButtonsController.setShownX(((width - viewBar.width) / 2f).toInt())
        landscapeViewButtonsController.setHiddenX((if (isRtl) width else -viewBar.width).toInt())

        // update tool tip position
        val toolTip = toolTipBox()
        if (toolTipBox().children.isNotEmpty()) {
            toolTip.validate()
            // Tooltips span the width inside the padding, one gap above the bottom content.
            toolTip.y = bottomY - (toolTip.height + gap)
            toolTip.x = padding
            toolTip.width = width - padding * 2f
        }


        // menu layout
        val menuComponent = screenDrawer
        // In portrait the drawer starts 260 dp down; in landscape it starts at 0. Its width is 273
        // dp.
        val menuComponentMargin = if (stage.isPortrait()) 260 * density else 0f
        menuComponent.setTopMargin(menuComponentMargin)

        val menuComponentWidth = 273 * density
        menuComponent.setPanelWidth(menuComponentWidth.toInt())

        val landscapeView = landscapeNest.controller.landscapeView()
        val viewWidth = this.width - 0
        var viewHeight = height.toInt() - 2f * edge
        // Only display mode 0 shortens the view by the bottom content. When showCopyrightBar
        // holds, the full height is used, so the view runs under the bar.
        if (view.displayMode == 0) viewHeight -= contentBottom
        landscapeView.density = (height - contentBottom).toInt()
        val viewOffset = 0f + edge
        landscapeView.setBounds(viewOffset, viewOffset, viewWidth, if (!showCopyrightBar) viewHeight else height)
        landscapeView.validate()
        // The clip matches the view's own validated size, so nothing draws outside its bounds.
        landscapeView.clipRect = Rect2(0f, 0f, landscapeView.width, landscapeView.height)

        threadController.queue.update()

        val tutorialPict = getOrCreateSmoothCover()

        // The cover shows with the event box: an 82 dp strip, coloured with
        // ColorUtil.setColor(transform, 0, 1.0f), along the landscape view's bottom edge.
        DisplayUtils.addOrRemoveChild(this, tutorialPict, showEventBox)
        if (showEventBox) {
            val pictLayoutHeight = density * 82f
            val transform = tutorialPict.requestColorTransform()
            ColorUtil.setColor(transform, 0, 1.0f)
            tutorialPict.applyColorTransform()
            tutorialPict.setSize(width.toInt(), pictLayoutHeight.toInt())
            tutorialPict.x = 0f
            tutorialPict.y = landscapeView.y + landscapeView.height - pictLayoutHeight
        }
    }
}

/**
 * The round button that toggles the HUD: the phone screen shows it while the HUD is hidden, and
 * puts a second one on the toolbar in landscape orientation. The screen listens to its clickEvent.
 */
class HudToggleButton(view: GlScreenView) : ButtonWidget() {
    /**
     * init() runs before the label text is set, so ensureLabel works on a fully set-up button.
     */
    init {
        name = "hud-toggle-button"
        isInteractive = true
        init()
        ensureLabel().text = LocalizedStrings.translate("HUD")
    }

    /** A floating button stands over the landscape in the round style; otherwise it keeps the toolbar's. */
    fun setFloating(value: Boolean) {
        styleClass = if (value) "round-button" else "RsButton"
    }

    /**
     * Only visibility changes; the button keeps its place in its parent.
     */
    fun setActive(value: Boolean) {
        isVisible = value
    }

    /** Offered only while the HUD's controls are enabled. */
    fun isAvailable(): Boolean = isWorldEnabled
}

/**
 * Holds the phone screen's HUD parts together under one name; the screen builds it with the other
 * HUD controllers.
 */
class ScreenHud(val screen: LandscapeScreen) : DisplayObjectContainer() {
    init {
        name = "screenHud"
    }
}

/**
 * The round "more" button at the start side of the HUD: a click opens the overflow menu through
 * the view's commands. It slides between its shown x (HUD visible) and hidden x (off the edge).
 */
class MenuButtonController(private val screen: LandscapeScreen) {
    /**
     * shownX and hiddenX are only stored by their setters; nothing moves until updatePosition
     * runs.
     */
    private val button = ButtonWidget()
    private val menu = LayoutBox(VerticalLayout())
    private var shownX = 0
    private var hiddenX = 0

    private val clickListener = ObjectEventListener<ButtonWidget> {
        // The menu opens on the main thread after the click dispatch, with openMenu(2).
        App.mainThread.post { screen.view.commands.openMenu(2) }
    }

    init {
        menu.name = "menu"
        button.name = "menu-button"
        button.styleClass = "round-button"
        button.icon = TextureBitmap(YoStage.instance.textStyle.getTexture("ic_more_vert_white_24dp"))
        button.clickEvent.addListener(clickListener)
        // The button lives inside the menu box, so onValidate positions the box and the button
        // moves with it.
        menu.addChild(button)
    }

    fun menu(): LayoutBox = menu

    fun button(): ButtonWidget = button

    fun setShownX(x: Int) {
        shownX = x
    }

    fun setHiddenX(x: Int) {
        hiddenX = x
    }

    fun updatePosition() {
        // Example: shownX 16 and hiddenX -102 put the menu at x = 16 with the HUD visible and at
        // -102 with it hidden.
        menu.x = (if (screen.hud.isHudVisible()) shownX else hiddenX).toFloat()
    }

    fun updateState() {
        button.isEnabled = screen.isUiEnabled()
    }

    fun dispose() {
        // Only the click listener is removed; the menu box stays wherever its parent holds it.
        button.clickEvent.removeListener(clickListener)
    }
}

/**
 * The notice view under the toolbar; it stays hidden while the model asks for no notice, and a tap
 * on it goes to the screen's toolbar listener.
 */
class NotificationController(private val screen: LandscapeScreen) {
    private val view = ButtonWidget()

    init {
        view.name = "notification"
        // Starts hidden, so onValidate neither adds nor places it until it becomes visible.
        view.isVisible = false
    }

    fun view(): ButtonWidget = view

    fun dispose() {
        // Detaches only. The view's motion listener is removed by the screen before this call.
        view.parent?.removeChild(view)
    }
}

/**
 * The notice figure (an icon) at the end side of the HUD: inactive while the model asks for no
 * notice; the screen gives it a shown x inside and a hidden x past the edge.
 */
class NoticeFigureController(private val screen: LandscapeScreen) {
    private val view = ButtonWidget()
    /**
     * Decides which setter moves the view: setShownX while active, setHiddenX while not.
     */
    private var active = false
    private var shownX = 0
    private var hiddenX = 0

    init {
        view.name = "notice-figure"
        view.styleClass = "round-button"
        view.icon = TextureBitmap(YoStage.instance.textStyle.getTexture("idea-bulb"))
    }

    fun view(): ButtonWidget = view

    fun isActive(): Boolean = active

    fun setShownX(x: Int) {
        shownX = x
        // Applied at once only while active. Otherwise the value waits until the figure becomes
        // active.
        if (active) view.x = x.toFloat()
    }

    fun setHiddenX(x: Int) {
        hiddenX = x
        if (!active) view.x = x.toFloat()
    }

    fun dispose() {
        view.parent?.removeChild(view)
    }
}

/**
 * A toolbar button for an extra tool; it stays hidden until a tool is offered for it, and its
 * clickEvent tells its owner of a press.
 */
class ExtraToolButton(val view: GlScreenView) : ButtonWidget() {
    init {
        name = "extra-tool-button"
        styleClass = "round-button"
        icon = TextureBitmap(YoStage.instance.textStyle.getTexture("search"))
        // Starts hidden, and the toolbar appends it only once it is visible.
        isVisible = false
    }
}

/**
 * A toolbar button for an optional tool; hidden until the tool is offered, its clickEvent tells its
 * owner of a press.
 */
class OptionalToolButton(val view: GlScreenView) : ButtonWidget() {
    init {
        name = "optional-tool-button"
        styleClass = "round-button"
        icon = TextureBitmap(YoStage.instance.textStyle.getTexture("ic_refresh_white_24dp"))
        // Starts hidden, and onValidate appends it to the toolbar only after it becomes visible.
        isVisible = false
    }
}

/**
 * The side drawer panel: a container below topMargin, panelWidth wide, as tall as the stage below
 * the margin.
 */
class ScreenDrawer(val view: GlScreenView) : DisplayObjectContainer() {
    private var topMargin = 0f
    private var panelWidth = 0

    init {
        name = "screen-drawer"
    }

    fun setTopMargin(value: Float) {
        topMargin = value
        // The drawer's y follows the margin directly; panelWidth is only stored.
        y = value
    }

    fun setPanelWidth(value: Int) {
        panelWidth = value
    }
}

/**
 * The button beside the time indicator where the header and time bar are hidden (landscape, TV):
 * it shows the displayed day and, when interactive, its releaseDispatcher tells the screen of a tap.
 */
class StateActionButton(val view: GlScreenView) : ButtonWidget() {
    private var iconSize = 0f
    private var layoutY = 0f

    /** Fired when the button is released after a press (a click). */
    val releaseDispatcher: FunctionSignal<ButtonWidget> get() = clickEvent

    init {
        name = "state-action-button"
        init()
        ensureLabel()
    }

    fun setIconSize(value: Float) {
        iconSize = value
        // Resizes the icon only if one is already set; the size is kept either way.
        icon?.let { it.width = value; it.height = value }
    }

    fun label(): TextField = ensureLabel()

    fun invalidateLabel() {
        // Invalidates the whole button's layout, so the next validate measures the label in its
        // new font.
        invalidateLayout()
    }

    fun setLayoutY(value: Float) {
        layoutY = value
    }

    /** Shows the day of the displayed moment. */
    fun update() {
        // onValidate calls this last for the button, so the day label is refreshed on each layout
        // pass that shows it.
        setLabelText(view.momentWindow.momentModel.clock.getDayLabel())
    }
}

/**
 * The help bubble under the HUD on the TV screen while the time is not live; no text is given
 * for it, so it shows its skin only.
 */
class HelpBubble : ButtonWidget() {
    init {
        name = "help-bubble"
        isInteractive = false
    }

    fun update() {
        // Updating only validates; the bubble's content never changes.
        validate()
    }
}
