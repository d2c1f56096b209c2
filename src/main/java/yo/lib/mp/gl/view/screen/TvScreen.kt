package yo.lib.mp.gl.view.screen

import kotlin.math.floor
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.gl.ui.FlickScroller
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.view.GlScreenView

/**
 * The TV's screen (display mode 2): the tablet screen's panels, with the TV's own controls at the
 * bottom edge: the location button (its progress while the location loads) and the toolbar
 * (landscape, settings, the weather alert when there is one). The HUD is the main panel's first
 * page; the second page shows the landscape alone.
 */
class TvScreen(view: GlScreenView) : AppTabletScreenController(view) {
    private lateinit var toolbar: TvToolbar
    private lateinit var mainPanel: TvMainPanel
    private lateinit var warningButton: WarningButton
    private val locationPressListener = LocationListener()

    fun getLocationButton(): HeaderLocationButton? = headerLocationButton

    fun getToolbar(): TvToolbar = toolbar

    /** The weather alert takes the focus first while it shows; else the toolbar's first button does. */
    fun getDefaultFocusButton(): ButtonWidget? = warningButton.takeIf { it.isVisible }

    fun getMainPanel(): TvMainPanel = mainPanel

    override fun initLayers() {
        super.initLayers()
        val locationButton = HeaderLocationButton(view)
        locationButton.releaseDispatcher.add { locationPressListener.onEvent(locationButton) }
        hud.addChild(locationButton)
        headerLocationButton = locationButton

        toolbar = TvToolbar(horizontalGap)
        // The toolbar's landscape button is the screen's: keys down from the time bar and the
        // guides' tooltips go to it.
        landscapeButton = LandscapeButton(view)
        toolbar.addChild(landscapeButton)
        val settingsButton = ButtonWidget()
        settingsButton.styleClass = "round-button"
        settingsButton.init()
        settingsButton.icon = TextureBitmap(YoStage.instance.textStyle.getTexture("tv-settings"))
        settingsButton.clickEvent.addListener(SettingsButtonListener(view))
        toolbar.addChild(settingsButton)
        warningButton = WarningButton(view)
        toolbar.addChild(warningButton)
        hud.addChild(toolbar)

        mainPanel = TvMainPanel(this)
    }

    /** Up from the toolbar or the location button goes to the time bar. */
    override fun hudAnchor(): DisplayObject? {
        return super.hudAnchor()
            ?: toolbar.children.firstOrNull { (it as? ButtonWidget)?.isFocused == true }
            ?: headerLocationButton?.takeIf { it.isFocused }
    }

    override fun onValidate() {
        super.onValidate()
        if (width == 0f || height == 0f) return
        // The same margins as the tablet's: 2.5% of the screen, at least the gap.
        val sideMargin = floor(horizontalGap.coerceAtLeast(DeviceInfo.screenWidth * 0.025f))
        val bottomMargin = floor(verticalGap.coerceAtLeast(DeviceInfo.screenHeight * 0.025f))
        toolbar.validate()
        toolbar.x = width - toolbar.width - sideMargin
        toolbar.y = height - toolbar.height - bottomMargin
        val locationButton = checkNotNull(headerLocationButton)
        locationButton.validate()
        locationButton.x = toolbar.x - locationButton.width - horizontalGap
        locationButton.y = height - locationButton.height - bottomMargin
        mainPanel.setPageSize(height)
    }

    override fun doBeforeChildrenDispose() {
        mainPanel.dispose()
        headerLocationButton?.releaseDispatcher?.removeAll()
        super.doBeforeChildrenDispose()
    }
}

/**
 * The TV screen's row of buttons; D-pad focus lands on its first shown button.
 */
class TvToolbar(gap: Float) : LayoutBox(HorizontalLayout().apply {
    setGap(gap)
    setVerticalAlign(2)
}) {
    fun getFirstButton(): ButtonWidget {
        return children.first { it is ButtonWidget && it.isVisible } as ButtonWidget
    }
}

/**
 * The TV screen's two vertical pages: 0 with the HUD, 1 the landscape alone. Its scroller moves
 * the HUD between them.
 */
class TvMainPanel(private val screen: LandscapeScreen) {
    private val scroller = TvPageScroller(FlickScroller(screen))

    init {
        scroller.flick.cellsPerPage = 1
        scroller.flick.setCellCount(2)
        scroller.flick.onPositionChange.add { onPositionChange() }
    }

    fun getScroller(): TvPageScroller = scroller

    fun setPageSize(size: Float) {
        val flick = scroller.flick
        if (flick.getCellSize() == size) return
        flick.setCellSize(size)
        flick.contentOffset = -flick.currentIndex * size
    }

    private fun onPositionChange() {
        val shown = 1f - (scroller.getState() + scroller.getPosition()).coerceIn(0f, 1f)
        screen.setHudTransition(shown)
    }

    fun dispose() {
        scroller.flick.dispose()
    }
}

/**
 * Pages of the TV's main panel: the state is the page it last came to rest on, the position how
 * far it stands from that page, in pages (negative toward the first page).
 */
class TvPageScroller(val flick: FlickScroller) {
    fun getState(): Int = flick.currentIndex

    fun getPosition(): Float {
        val size = flick.getCellSize()
        if (size == 0f) return 0f
        return -flick.contentOffset / size - flick.currentIndex
    }

    fun scrollTo(page: Int) {
        flick.scrollToPage(page)
    }
}
