/*
 * Builds and lays out the tablet HUD over the landscape. A forecast strip and time bar sit at the
 * top, then the inspector and a row of round buttons, then the landscape panel, LIVE button,
 * message panel and side panel stacked downward, with a thermometer at the right edge. initLayers
 * creates the controllers once and wires their listeners; onValidate recomputes every position
 * from a running y and a growing bottomY that becomes the HUD height. onValidate also stores the
 * start and target positions that setHudTransition interpolates, so a transition uses the values
 * of the last layout. Button listeners post their work to the thread controller, and
 * doBeforeChildrenDispose unhooks and disposes what initLayers built.
 */
package yo.lib.mp.gl.view.screen

import java.util.HashMap
import kotlin.math.floor
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import rs.lib.mp.ui.layout.VerticalLayout
import yo.lib.mp.gl.ui.TemperatureIndicator
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.inspector.classic.ClassicInspector
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.UiOptions

open class AppTabletScreenController(view: GlScreenView) : LandscapeScreen(view) {
    /**
     * Whole-pixel margins set by initLayers: the larger of the gap and 2.5% of the screen size.
     */
    private var sideMargin = 0
    private var topMargin = 0

    private lateinit var tvButtons: DisplayObjectContainer
    /**
     * Written by onValidate for setHudTransition: the X pair slides the button row in from past
     * the left edge, while the Y pair is applied to the landscape panel, not to the row.
     */
    private var tvButtonsTargetX = 0f
    private var tvButtonsStartX = 0f
    private var tvButtonsTargetY = 0f
    private var tvButtonsStartY = 0f

    /**
     * Assigned only in debug builds; stays null otherwise.
     */
    var eggButton: ButtonWidget? = null
        private set

    /**
     * A second location button in the row that shares locationListener with the LocationButton.
     */
    private var locationBar: TvButton? = null
    /**
     * values[0] and values[1] hold 2.5% of screen width and height; values[1] is also the event
     * box's bottom inset.
     */
    private val padding = Point2(0f, 0f)

    private val optionsListener = OptionsListener()
    private val reloadListener = ReloadButtonListener(view)
    private val settingsListener = SettingsButtonListener(view)
    private val menuListener = MenuButtonListener(view)
    private val eggListener = EggListener()
    private val landscapeListener = LandscapeIdListener(view)
    private var locationListener = LocationListener()

    private lateinit var landscapePanelController: LandscapePanelController
    private lateinit var thermometerController: ThermometerController
    private lateinit var sidePanelController: SidePanelController
    private lateinit var messagePanelController: MessagePanelController
    private var locationButton: LocationButton? = null

    // A press on the location button opens the location, as the location bar does.
    private val locationButtonListener: ObjectEventListener<ButtonWidget>
        get() = locationListener

    // The message panel's size changes move the panels below it.
    private val messagePanelListener = ObjectEventListener<Event> { invalidate() }

    /**
     * Alias of inspectorFolderController, which initLayers assigns.
     */
    private val inspectorController: HudInspectorController
        get() = inspectorFolderController

    /**
     * Listeners come off before each owner is disposed, so their callbacks cannot run against
     * disposed parts; the options listener is removed through a posted task, like its posted add
     * in initLayers.
     */
    override fun doBeforeChildrenDispose() {
        val locationBarOrNull = locationButton
        if (locationBarOrNull != null) {
            locationBarOrNull.onPress.remove(locationButtonListener)
            locationBarOrNull.dispose()
            locationButton = null
        }
        locationBar?.clickEvent?.removeListener(locationListener)
        forecastPanelController.dispose()
        timeBarController.dispose()
        landscapePanelController.dispose()
        inspectorController.dispose()
        sidePanelController.dispose()
        // Without this removal a later size change could still call invalidate on this screen.
        messagePanelController.panel.sizeChanged.removeListener(messagePanelListener)
        messagePanelController.dispose()
        liveButtonController.dispose()
        App.getThreadController().postTask { YoModel.options.onChange.removeListener(optionsListener) }
        super.doBeforeChildrenDispose()
    }

    // Moves the TV buttons and the landscape panel between their hidden and shown positions
    override fun setHudTransition(progress: Float) {
        super.setHudTransition(progress)
        // With start -300, target 24 and progress 0.5, x is -300 + 324 * 0.5 = -138; progress 0
        // gives the hidden position, 1 the shown one.
        tvButtons.x = tvButtonsStartX + (tvButtonsTargetX - tvButtonsStartX) * progress
        landscapePanelController.view.y = tvButtonsStartY + (tvButtonsTargetY - tvButtonsStartY) * progress
    }

    /**
     * Runs once to build the HUD; the order of the hud.addChild calls sets the children's order in
     * hud, and onValidate relies on contentLayer already being there.
     */
    override fun initLayers() {
        val stage = requireStage()
        val densityScale = stage.ui.scale
        // On a 1280 by 800 screen this gives 32 and 20.
        padding.values[0] = DeviceInfo.screenWidth * 0.025f
        padding.values[1] = DeviceInfo.screenHeight * 0.025f
        horizontalGap = 8 * densityScale
        verticalGap = horizontalGap
        // At density scale 2 the gap is 16, so that screen gets sideMargin 32 and topMargin 20.
        sideMargin = horizontalGap.coerceAtLeast(padding.values[0]).toInt()
        topMargin = verticalGap.coerceAtLeast(padding.values[1]).toInt()
        timeBarController = TimeBarController(view)
        landscapePanelController = LandscapePanelController(this)

        val momentModel = view.momentWindow.momentModel
        val inspector = ClassicInspector(momentModel)
        inspector.isInteractive = true

        val temperatureIndicator = TemperatureIndicator(momentModel)

        // The inspector and the temperature indicator read the same moment model as the screen.
        inspectorFolderController = HudInspectorController(this, inspector, temperatureIndicator)

        thermometerController = ThermometerController(this)

        sidePanelController = SidePanelController(this)
        messagePanelController = MessagePanelController(this)

        messagePanelController.panel.sizeChanged.addListener(messagePanelListener)
        contentLayer = DisplayObjectContainer()
        // onValidate inserts the inspector at contentLayer's index, so contentLayer must be in the
        // HUD first.
        hud.addChild(contentLayer)
        hud.addChild(timeBarController.getOrCreateTimeBar())
        forecastPanelController = TrialDaysController(view)
        forecastPanelController.forecastPanel.timeBar = timeBarController.getOrCreateTimeBar()
        hud.addChild(forecastPanelController.forecastPanel)

        val timeLineControl = forecastPanelController.forecastPanel
        timeLineControl.setFocusRequested(true)
        // 10 density pixels, e.g. 20 at scale 2.
        timeLineControl.tileMargin = (10 * densityScale).toInt()

        val layout = HorizontalLayout()
        layout.setGap(horizontalGap)
        layout.setVerticalAlign(2)
        tvButtons = LayoutBox(layout)
        hud.addChild(tvButtons)
        val uiAtlas = YoStage.instance.textStyle
        // When displayMode is 2 the whole row is hidden, and each round button below is hidden as
        // well.
        tvButtons.isVisible = view.displayMode != 2

        landscapeButton = LandscapeButton(view)
        val landscapeButton = this.landscapeButton

        tvButtons.addChild(landscapeButton)

        if (view.displayMode == 2) {
            landscapeButton.isVisible = false
        }
        landscapeButton.clickEvent.addListener(landscapeListener)

        // The key down from the button row goes to the LIVE button (handleDown).
        liveButtonController = LiveButtonController(this)
        hud.addChild(liveButtonController.container)

        // Each round button is styled, then init() runs, then the icon texture is set from the UI
        // atlas, in that order.
        val reloadButton = ButtonWidget()
        reloadButton.styleClass = "round-button"
        reloadButton.init()
        reloadButton.icon = TextureBitmap(uiAtlas.getTexture("reload"))

        tvButtons.addChild(reloadButton)

        if (view.displayMode == 2) {
            reloadButton.isVisible = false
        }
        reloadButton.clickEvent.addListener(reloadListener)

        val settingsButton = ButtonWidget()
        settingsButton.styleClass = "round-button"
        settingsButton.init()
        settingsButton.icon = TextureBitmap(uiAtlas.getTexture("tv-settings"))

        tvButtons.addChild(settingsButton)

        if (view.displayMode == 2) {
            settingsButton.isVisible = false
        }
        settingsButton.clickEvent.addListener(settingsListener)

        // E.g. 106 pixels at density scale 2; both location buttons use it.
        val minButtonHeight = 53 * densityScale

        val locationBar = LocationButton(view)
        locationBar.height = minButtonHeight
        // Unlike the round buttons, this one stays visible when displayMode is 2 but stops taking
        // input.
        locationBar.isInteractive = view.displayMode != 2
        locationBar.minWidth = 100 * densityScale
        locationBar.onPress.add(locationButtonListener)
        tvButtons.addChild(locationBar)
        locationButton = locationBar

        // Gets 16 density pixels of padding and the same locationListener, so a press opens the
        // current location just as the other location button does.
        val superRightLocationButton = TvButton(view)
        this.locationBar = superRightLocationButton
        superRightLocationButton.height = minButtonHeight
        superRightLocationButton.setPadding(16 * densityScale)
        superRightLocationButton.clickEvent.addListener(locationListener)
        this.locationBar = superRightLocationButton
        tvButtons.addChild(superRightLocationButton)

        // The egg and more buttons exist only in debug builds.
        if (CoreConfig.isDebug) {
            val eggButton = ButtonWidget()
            eggButton.styleClass = "round-button"
            eggButton.init()
            eggButton.icon = TextureBitmap(uiAtlas.getTexture("egg"))

            tvButtons.addChild(eggButton)

            if (view.displayMode == 2) {
                eggButton.isVisible = false
            }
            eggButton.clickEvent.addListener(eggListener)
            this.eggButton = eggButton

            val moreButton = ButtonWidget()
            moreButton.styleClass = "round-button"
            moreButton.init()
            moreButton.icon = TextureBitmap(uiAtlas.getTexture("ic_more_vert_white_24dp"))

            tvButtons.addChild(moreButton)

            if (view.displayMode == 2) {
                moreButton.isVisible = false
            }

            moreButton.clickEvent.addListener(menuListener)
        }

        hud.addChild(landscapePanelController.panel)

        // The HUD's first visibility comes from UiOptions; onValidate rereads the option on each
        // pass.
        val isHidden = !UiOptions.hud.isVisible

        hud.setHudVisible(!isHidden)

        // Any options change then leads to invalidate and so to a new onValidate pass.
        App.getThreadController().postTask { YoModel.options.onChange.addListener(optionsListener) }
    }

    /**
     * Returns the first focused ButtonWidget in the row, or null when none has focus; children
     * that are not ButtonWidgets are skipped.
     */
    override fun hudAnchor(): DisplayObject? {
        var res: DisplayObject? = null
        for (child in tvButtons.children) {
            val button = child as? ButtonWidget
            if (button != null && button.isFocused) {
                res = child
                break
            }
        }
        return res
    }

    /**
     * Stacks the blocks top-down: y runs through the forecast strip, time bar, inspector, button
     * row, landscape panel and LIVE button, then nextY runs through the message and side panels,
     * while bottomY keeps the lowest bottom for the HUD's size.
     */
    override fun onValidate() {
        super.onValidate()

        val stage = this.stage ?: throw IllegalStateException("Required value was null.")

        val isRtl: Boolean = LocalizedStrings.rightToLeft
        val densityScale = stage.ui.scale
        val isHudVisible = UiOptions.hud.isVisible
        val width: Float = this.width
        val height: Float = this.height

        // A zero size logs and returns, leaving every child where the last pass put it.
        if (width == 0f || height == 0f) {
            severe("AppTabletScreenController.afterPreload(), stage.width=$width, stage.height=$height")
            return
        }

        var y = topMargin.toFloat() + getTopInset()
        val forecastView = forecastPanelController.forecastPanel
        forecastView.isVisible = true
        forecastView.setBackgroundAlpha(0f)
        // floor(80 * scale) is 120 at scale 1.5; the tile size is floor(124 * scale), 186 at the
        // same scale.
        forecastView.height = floor(80 * densityScale.toDouble()).toInt().toFloat()
        // Full width less both side margins; the time bar below gets the same width and x.
        forecastView.width = width - sideMargin * 2
        forecastView.setTileSize(floor(114 * densityScale + 10 * densityScale))
        forecastView.validate()
        forecastView.x = sideMargin.toFloat()
        forecastView.y = floor(y)

        y += forecastView.height
        val locationPanel = timeBarController.getOrCreateTimeBar()
        locationPanel.isVisible = true

        // The time bar's inner margin is 20 density pixels more than the screen's side margin.
        timeBarController.getOrCreateTimeBar().setSideMargin(sideMargin + 20 * densityScale)
        locationPanel.width = width - sideMargin * 2
        locationPanel.validate()
        locationPanel.x = sideMargin.toFloat()
        locationPanel.y = floor(y)
        y += locationPanel.height
        // The bottom of the time bar; the HUD gets it as its top offset, and the inspector starts
        // one gap below it.
        val spaceHeight = y

        hud.setTopOffset(spaceHeight)

        var hudOffset: Float
        // A hidden HUD moves up by spaceHeight plus half a density pixel, floored: spaceHeight 236
        // at scale 2 gives -237, and hideHudOffscreen takes a further 800 off for -1037.
        if (!isHudVisible) {
            hudOffset = floor(-spaceHeight - 0.5 * densityScale).toFloat()
            if (CoreConfig.hideHudOffscreen) {
                hudOffset -= 400 * densityScale
            }
        } else {
            hudOffset = 0f
        }
        setHudY(hudOffset)
        val juiciness = inspectorController.inspectorPanel

        // Inserted only while it has no parent, at contentLayer's current index in hud.
        if (juiciness.parent == null) {
            val forecastIndex = hud.children.indexOf(contentLayer)
            DisplayUtils.addOrRemoveChildAt(hud, juiciness, true, forecastIndex)
        }

        juiciness.isVisible = true
        // Full view is on when the HUD is hidden or the inspector option is visible; only a
        // visible HUD with the inspector option off leaves it off.
        val isScrollerVisible: Boolean = isHudVisible && !UiOptions.Hud.inspector.isVisible
        inspectorController.inspectorPanel.setFullViewActive(!isScrollerVisible)
        juiciness.width = width
        juiciness.setMargin(sideMargin)
        juiciness.validate()
        juiciness.x = 0f
        // y restarts from spaceHeight plus one gap, floored, so the button row shares the
        // inspector's top.
        juiciness.y = verticalGap + spaceHeight
        y = floor(spaceHeight + verticalGap)

        // The row is validated before its width is read, so the start x puts it exactly its own
        // width past the left edge, e.g. -300 for a 300-wide row.
        tvButtonsTargetX = sideMargin.toFloat()
        val locationBox = tvButtons as LayoutBox

        locationBox.validate()

        tvButtonsStartX = -DisplayUtils.getWidth(locationBox)
        // Between transitions the row rests at the target when the HUD is visible and at the start
        // when hidden.
        locationBox.x = floor(if (isHudVisible) tvButtonsTargetX else tvButtonsStartX)
        locationBox.y = y

        // The thermometer goes below the row when the HUD is visible and near the top when it is
        // hidden.
        var thermometerTop = verticalGap
        if (isHudVisible) {
            thermometerTop = locationBox.y + locationBox.height + verticalGap
        }
        // These Y values move the landscape panel in setHudTransition, from the row's top to one
        // gap below its bottom: top 260, row height 106 and gap 16 give 382.
        tvButtonsStartY = y

        val paddingBottom = locationBox.y + locationBox.height
        tvButtonsTargetY = floor(paddingBottom.toDouble() + verticalGap).toFloat()

        // Only a visible HUD outside displayMode 2 pushes the landscape panel below the row;
        // otherwise it takes the row's top.
        if (isHudVisible && view.displayMode != 2) {
            y = tvButtonsTargetY
        }

        val x = sideMargin.toFloat()

        val landscapePanel = landscapePanelController.panel
        landscapePanel.isVisible = true
        landscapePanel.validate()
        landscapePanel.x = floor(x)
        landscapePanel.y = floor(y)
        // bottomY starts at the landscape panel's bottom; nextY is one gap lower, truncated to
        // whole pixels.
        var bottomY = DisplayUtils.getHeight(landscapePanel) + y
        var nextY = (verticalGap + bottomY).toInt()

        // The LIVE button stands under the landscape panel while the time shown is not live.
        val live = liveButtonController.container
        live.validate()
        live.y = nextY.toFloat()
        // Right-to-left layouts mirror the slide: shown at the right edge less one gap, hidden at
        // the screen width instead of one button width past the left edge.
        liveButtonController.setShownX((if (isRtl) this.width - live.width - horizontalGap else x).toInt())
        liveButtonController.setHiddenX((if (isRtl) this.width else -live.width).toInt())
        // nextY moves past the LIVE button only when isLive is true; otherwise the message panel
        // takes the LIVE button's y.
        if (liveButtonController.isLive) nextY = (live.y + live.height + verticalGap).toInt()

        // Despite the local's name this is the message panel; it is laid out and added to the HUD
        // only while visible.
        val forecastPanel = messagePanelController.panel

        if (forecastPanel.isVisible) {

            if (forecastPanel.parent == null) {
                hud.addChild(forecastPanel)
            }
            forecastPanel.validate()

            val forecastPanelX: Float
            if (isRtl) {
                forecastPanelX = this.width - forecastPanel.width - horizontalGap
            } else {
                forecastPanelX = x
            }

            forecastPanel.x = floor(forecastPanelX)
            val forecastPanelY = nextY.toFloat()
            forecastPanel.y = forecastPanelY

            // nextY moves one gap past the panel, and bottomY follows only if that is lower than
            // before.
            nextY = (forecastPanelY + forecastPanel.height + verticalGap).toInt()
            val forecastPanelBottom = nextY.toFloat()
            if (forecastPanelBottom > bottomY) {
                bottomY = forecastPanelBottom
            }
        }

        // root and box are the same LayoutBox, the screen's leftContainer.
        val legend = sidePanelController.root
        val legendObject = sidePanelController.box
        if (legendObject.parent == null) {
            hud.addChild(legendObject)
        }
        legendObject.validate()
        sidePanelController.setShownX((if (isRtl) this.width - legendObject.width - horizontalGap else x).toInt())
        // The hidden x lies 4 density pixels beyond the edge the panel slides out of.
        sidePanelController.setHiddenX((if (isRtl) this.width + 4 * densityScale else -legend.width - 4 * densityScale).toInt())
        // Applies the shown or hidden x according to the current HUD option.
        sidePanelController.updatePosition()
        legendObject.y = nextY.toFloat()
        // Floors the panel's height plus the gap: nextY 500, height 200.4 and gap 16 give 716.
        val legendBottom = (nextY + floor(legendObject.height + verticalGap).toInt()).toFloat()
        val legendEnd = legendBottom
        if (legendEnd > bottomY) {
            bottomY = legendEnd
        }

        // 20 density pixels below thermometerTop; ThermometerController sets the x.
        var thermometerY = thermometerTop + 20 * densityScale
        val thermometer = thermometerController.view
        if (thermometer.parent == null) {
            hud.addChild(thermometer)
        }
        thermometerController.setTop(thermometerY)

        // The height is the lowest bottom among the landscape, message and side panels.
        hud.setSize(width, bottomY)

        val debugMonitor = DebugOptions.isNanoMonitorVisible
        val masterOfDebug = nanoMonitor

        // Added the first time the option is on, then only hidden when it is off; placed at the
        // greater of one gap below the side panel and half the screen height.
        if (debugMonitor && masterOfDebug.parent == null) {
            this.addChild(masterOfDebug)
        }
        masterOfDebug.isVisible = debugMonitor
        if (debugMonitor) {
            masterOfDebug.validate()
            val monitorY = kotlin.math.max(legendBottom + verticalGap, height / 2f)
            masterOfDebug.x = sideMargin.toFloat()
            masterOfDebug.y = monitorY
        }

        val progress = eventBox
        if (progress.parent == null) {
            this.addChild(progress)
            // The event box is started only when it is first added.
            eventBox.start()
        }
        progress.isVisible = true
        progress.validate()
        progress.x = sideMargin.toFloat()
        // Sits padding.values[1] above the bottom: height 800, box 40 and padding 20 give y 740.
        progress.y = 0 + this.height - 0f - progress.height - padding.values[1]

        val weatherForecast = landscapeNest

        // The landscape fills the width and the truncated height less one pixel, and is clipped to
        // that same rectangle.
        weatherForecast.setBounds(0f, 0f, width, (this.height - 1).toInt().toFloat())
        weatherForecast.clipRect = Rect2(0f, 0f, weatherForecast.width, weatherForecast.height)
    }

    /**
     * Posts through the screen's threadController, so an options change only schedules a later
     * layout.
     */
    inner class OptionsListener : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.postTask { invalidate() }
        }
    }

    /**
     * The reload, settings and menu listeners each post one command on the view, so it runs
     * outside the click handler.
     */
    class ReloadButtonListener(private val view: GlScreenView) : ObjectEventListener<ButtonWidget> {
        private fun reloadScene() {
            view.commands.refresh()
        }

        override fun onEvent(value: ButtonWidget) {
            App.getThreadController().postTask { reloadScene() }
        }
    }

    class SettingsButtonListener(private val view: GlScreenView) : ObjectEventListener<ButtonWidget> {
        private fun openSettings() {
            view.commands.openSettings()
        }

        override fun onEvent(value: ButtonWidget) {
            App.getThreadController().postTask { openSettings() }
        }
    }

    class MenuButtonListener(private val view: GlScreenView) : ObjectEventListener<ButtonWidget> {
        private fun showMenu() {
            view.commands.openMenu(2)
        }

        override fun onEvent(value: ButtonWidget) {
            App.getThreadController().postTask { showMenu() }
        }
    }

    /**
     * Inner so the posted task can call the screen's setEggVisible.
     */
    inner class EggListener : ObjectEventListener<ButtonWidget> {
        private fun showEgg() {
            setEggVisible(true)
        }

        override fun onEvent(value: ButtonWidget) {
            App.getThreadController().postTask { showEgg() }
        }
    }

    class LandscapeIdListener(private val view: GlScreenView) : ObjectEventListener<ButtonWidget> {
        private fun openLandscape(locationId: String) {
            val landscapeViewId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
            view.window.openLandscapeOrganizer(landscapeViewId, HashMap<String, Any>(), null)
        }

        /**
         * The location id is read at click time and must be non-null, or the click throws
         * IllegalStateException before anything is posted; the landscape id is resolved inside the
         * posted task.
         */
        override fun onEvent(value: ButtonWidget) {
            val locationInfo = view.momentWindow.location
            val locationId = locationInfo.getCurrentLocationId()

            if (locationId == null) throw IllegalStateException("Required value was null.")

            App.getThreadController().postTask { openLandscape(locationId) }
        }
    }

    inner class LocationListener : ObjectEventListener<ButtonWidget> {
        private fun openLocation() {
            // The screen may be disposed between the press and this posted task, and then nothing
            // opens.
            if (isDisposed) {
                return
            }
            val id = view.momentWindow.location.requireCurrentLocationId()
            view.commands.openLocation(id)
        }

        override fun onEvent(value: ButtonWidget) {
            App.getThreadController().postTask { openLocation() }
        }
    }
}

/**
 * Holds the tablet screen's landscape panel (the screen's landscape, its actions) that the screen
 * lays out under the button row.
 */
class LandscapePanelController(screen: LandscapeScreen) {
    val panel = AppLandscapePanel(screen)

    /** The panel as the screen moves it during a HUD transition. */
    val view: DisplayObject
        get() = panel

    /**
     * Detaches the panel from its parent, if any, before disposing it.
     */
    fun dispose() {
        panel.parent?.removeChild(panel)
        panel.dispose()
    }
}

/**
 * The side panel: the screen's start-side column (leftContainer), slid between its shown x and a
 * hidden x past the edge as the HUD shows or hides.
 */
class SidePanelController(private val screen: LandscapeScreen) {
    val box: LayoutBox = screen.leftContainer
    val root: LayoutBox
        get() = box
    /**
     * Rewritten on each layout by onValidate; updatePosition picks one by the HUD option.
     */
    private var shownX = 0
    private var hiddenX = 0

    fun setShownX(x: Int) {
        shownX = x
    }

    fun setHiddenX(x: Int) {
        hiddenX = x
    }

    fun updatePosition() {
        box.x = (if (UiOptions.hud.isVisible) shownX else hiddenX).toFloat()
    }

    /**
     * The box is the screen's leftContainer, so it is only detached here, not disposed.
     */
    fun dispose() {
        box.parent?.removeChild(box)
    }
}

/**
 * The message panel under the landscape panel: a column of the messages shown to the user; its
 * size changes tell the screen to lay out again.
 */
class MessagePanelController(screen: LandscapeScreen) {
    val panel: LayoutBox

    init {
        val layout = VerticalLayout()
        // Reads the screen's gap at construction, which initLayers has set before creating this
        // controller.
        layout.setGap(screen.verticalGap)
        panel = LayoutBox(layout)
        panel.name = "messagePanel"
    }

    fun dispose() {
        panel.parent?.removeChild(panel)
        panel.dispose()
    }
}

/**
 * The thermometer at the end side of the tablet screen: the temperature of the displayed moment,
 * placed from the top the screen gives.
 */
class ThermometerController(private val screen: LandscapeScreen) {
    val view = TemperatureIndicator(screen.view.momentWindow.momentModel)

    /**
     * Validates first so the width is current, then right-aligns the view one gap from the
     * screen's right edge.
     */
    fun setTop(y: Float) {
        view.validate()
        view.x = screen.width - view.width - screen.horizontalGap
        view.y = y
    }
}

/**
 * The button in the tablet's row that shows the selected location's name; onPress tells its owner
 * of a press.
 */
class LocationButton(private val view: GlScreenView) : ButtonWidget() {
    val onPress: FunctionSignal<ButtonWidget>
        get() = clickEvent

    /**
     * Kept in a field so doDispose unsubscribes the same instance that init subscribed.
     */
    private val locationListener: () -> Unit = { updateLabel() }

    init {
        name = "location-button"
        view.window.locationChangeEvent.subscribe(locationListener)
        updateLabel()
    }

    private fun updateLabel() {
        // A missing location info gives an empty label.
        setLabelText(view.momentWindow.location.getCurrentInfo()?.name ?: "")
    }

    override fun doDispose() {
        view.window.locationChangeEvent.unsubscribe(locationListener)
        super.doDispose()
    }
}
