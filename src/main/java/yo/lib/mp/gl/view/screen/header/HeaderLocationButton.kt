/*
 * Shows the selected location in the screen header as a tappable button: a title line, an optional
 * second line with the city name, a geo arrow while the current location is being selected, and a
 * search icon in layout mode 1. The location selector feeds `updateContent`, which picks the title
 * and second line, stores them and invalidates layout. `doLayout` then fits the texts into the
 * width left after the icons and places everything, mirrored for right-to-left and centred on
 * emulators. Touches pass from `doMotion` to the down, move and up handlers, and a completed tap
 * opens the location screen. The text fields exist only after the first stage add, so layout and
 * styling need the button on stage.
 */
package yo.lib.mp.gl.view.screen.header

import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.gl.ui.ButtonWidget
import yo.core.location.LocationInfo
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.model.YoModel

class HeaderLocationButton(private val header: ScreenHeader) : ButtonWidget() {
    /**
     * Created once in `doStageAdded`; any read before the button first reaches a stage throws.
     */
    private lateinit var titleTxt: TextField
    private var summaryText: String? = null
    /**
     * While non-null, layout shows only this text and hides the second line; a non-null
     * `setLocationName` clears it.
     */
    private var titleOverride: String? = null
    private lateinit var summaryTxt: TextField
    /**
     * True from a touch down until the touch ends or a second pointer appears; a touch-up counts
     * as a tap only if this was set.
     */
    private var hovered = false
    /**
     * Highlight mode; it lasts only while the home location is missing, because `updateContent`
     * leaves it otherwise.
     */
    private var initialSearch = false
    /**
     * Read from remote config; `updateContent` consults it only while the current location is
     * being selected.
     */
    private var showRegion = false

    private val locationListener = ObjectEventListener<Any?> {
        onLocationManagerEvent()
    }
    private var locationName: String? = null
    private var buttonName = "HeaderLocationButton"
    /**
     * Text width left after the icons, recomputed on each layout; NaN until the first layout.
     */
    private var labelMaxWidth = Float.NaN
    /**
     * Keeps the text fields from being created again when the button is re-added to a stage.
     */
    private var firstStage = true

    private val styleListener = ObjectEventListener<Any?> {
        onStyleChanged()
    }

    /**
     * Any event from the selector's dispatcher must be a `DeltaEvent`, or the cast throws; its
     * contents are ignored.
     */
    private val onLocationEvent = { e: Any? ->
        refreshOnEvent(e as DeltaEvent)
        Unit
    }

    val controller: GlScreenView get() = header.screen.view
    private val geoLocationIcon: TextureBitmap
    private var searchIcon: TextureBitmap? = null

    private fun subscribeToLocationManager() {
        YoModel.locationManager.onChange.add(locationListener)
    }

    /**
     * Runs from a main-thread post queued in `init`, so it must check disposal first.
     */
    private fun refreshRegionLater() {
        if (isDisposed) {
            return
        }
        refreshRegionSetting()
    }

    /**
     * Initial search ends before the tap is posted; `triggerTap` runs later, so it rechecks
     * disposal and throws if no location id is selected.
     */
    private fun handleTap() {
        if (this.initialSearch) {
            this.exitInitialSearch()
        }
        App.mainThread.post {
            triggerTap()
        }
    }

    private fun triggerTap() {
        if (isDisposed) {
            return
        }
        controller.commands.openLocation(checkNotNull(controller.momentWindow.location.getSelectedId()))
    }

    private fun unsubscribeFromLocationManager() {
        YoModel.locationManager.onChange.remove(locationListener)
    }

    /**
     * The analytics event is sent before the state check, so a call outside highlight mode still
     * sends it and then logs a severe message.
     */
    private fun exitInitialSearch() {
        Analytics.sendEvent("exit_initial_search", null)
        if (!this.initialSearch) {
            severe("Not in highlight state")
            return
        }
        this.initialSearch = false
        (this.defaultSkin as AlphaSkin).stopHighlight()
        this.updateContent()
    }

    /**
     * The remote value is read on the calling thread and applied on the button's own thread
     * through `threadController`.
     */
    private fun refreshRegionSetting() {
        if (isDisposed) {
            return
        }
        val show = YoModel.remoteConfig.getBoolean("show_region_in_header")
        threadController.post {
            applyRegionSetting(show)
        }
    }

    private fun applyRegionSetting(show: Boolean) {
        if (isDisposed) {
            return
        }
        showRegion = show

        updateContent()
    }

    private fun refreshOnEvent(e: DeltaEvent) {
        updateContent()
    }

    private fun onTouchDown() {
        setHovered(true)
    }

    /**
     * A tap needs the press to have started here and the pointer to still be over the button;
     * events with action 3 are dropped.
     */
    private fun onTouchUp(e: TouchEvent) {
        val wasHovered = hovered
        setHovered(false)
        if (!wasHovered || !isHit) return
        if (e.action == 3) return
        handleTap()
    }

    /**
     * Pressed look follows the pointer as it leaves and re-enters the button while held.
     */
    private fun onTouchMove() {
        setPressed(hovered && isHit)
    }

    /**
     * Unchanged text skips the relayout.
     */
    private fun setSummaryText(text: String?) {
        if (this.summaryText == text) return
        this.summaryText = text
        invalidateLayout()
    }

    private fun setHovered(value: Boolean) {
        if (hovered == value) return
        hovered = value
        setPressed(hovered && isHit)
    }

    /**
     * Null feature code gives false; "ADM2" is true and "XADM" false, since only a prefix match
     * counts.
     */
    private fun isSpecialSource(info: LocationInfo): Boolean {
        val featureCode = info.serverInfo.featureCode ?: return false
        return featureCode == "PPLX" || featureCode.indexOf("ADM") == 0
    }

    /**
     * The city line is dropped only while selecting now, and then when the region setting is off
     * or the place is a district from a special source. A missing home swaps in the search prompt
     * with no city line. Otherwise any initial search ends, which calls this method again, once,
     * with the flag cleared.
     */
    private fun updateContent() {
        val selector = controller.momentWindow.location
        val info = checkNotNull(selector.getCurrentInfo())
        var skipRegion = false
        if (selector.isSelectingNow()) {
            if (!showRegion) {
                skipRegion = true
            }
            if (info.serverInfo.isDistrict && isSpecialSource(info)) {
                skipRegion = true
            }
        }
        var title: String? = info.name
        var summary: String? = if (skipRegion) null else info.cityInfo?.name
        if (selector.isHomeMissing()) {
            title = LocalizedStrings.translate("Tap to search for a location")
            summary = null
        } else {
            if (initialSearch) {
                exitInitialSearch()
            }
        }
        // The arrow's visibility is set before layout, because `doLayout` reserves its width only
        // when it is visible.
        geoLocationIcon.isVisible = selector.isSelectingNow()

        // A non-null title also clears the "?" override set in `init`.
        setLocationName(title)
        setSummaryText(summary)
        applyStyleColors()
        invalidateLayout()
        header.invalidateLayout()
    }

    /**
     * Does nothing off stage; the arrow gets 70% of the style alpha, so alpha 1 gives 0.7.
     */
    private fun applyStyleColors() {
        val stage = stage ?: return
        val uiManager = stage.uiManager
        applyTextStyle()
        val color = uiManager.getInt("color")
        val alpha = uiManager.getFloat("alpha")
        geoLocationIcon.color = color
        geoLocationIcon.alpha = 0.7f * alpha

        val s = searchIcon
        if (s != null) {
            s.color = color
            s.alpha = alpha
        }
    }

    /**
     * Needs a stage and created text fields; it is reached only through `applyStyleColors`, after
     * the stage check.
     */
    private fun applyTextStyle() {
        val uiManager = requireStage().uiManager
        val color = uiManager.getInt("color")
        val alpha = uiManager.getFloat("alpha")
        val titleTextField = titleTxt
        titleTextField.multColor = color
        titleTextField.alpha = alpha

        val summaryTextField = summaryTxt
        summaryTextField.multColor = color
        summaryTextField.alpha = alpha
    }

    private fun onStyleChanged() {
        applyStyleColors()
    }

    private fun onLocationManagerEvent() {
        refreshRegionSetting()
    }

    /**
     * Any call while a home location exists ends at once, because `updateContent` leaves initial
     * search again.
     */
    fun enterInitialSearch() {
        Analytics.sendEvent("enter_initial_search", null)
        this.initialSearch = true
        (this.defaultSkin as AlphaSkin).startHighlight()
        this.updateContent()
    }

    fun setLocationName(name: String?) {
        if (this.locationName == name) return
        locationName = name
        if (name != null) {
            this.titleOverride = null
        }
        invalidateLayout()
    }

    /**
     * The second line is cleared directly, without `setSummaryText`'s equality check.
     */
    fun setTitleOverride(text: String?) {
        if (this.titleOverride == text) return
        this.titleOverride = text
        if (text != null) {
            this.summaryText = null
        }
        invalidateLayout()
    }

    override fun doLayout() {
        // With zero width the layout is skipped, leaving earlier positions in place.
        if (this.width == 0f) return
        val rtl = LocalizedStrings.rightToLeft
        val stage = requireStage()
        val scale = stage.uiManager.scale
        val gap = 8 * scale
        val maxWidth = this.width - getLeftPadding()
        // Example with scale 2: width 400 minus padding 16 gives 384, capped by maxWidth
        // 300. A 48-wide search icon plus two gaps of 24 leaves 204. A 20-wide arrow plus the 16
        // gap leaves 168.
        var maxWidth2 = Math.min(this.maxWidth, maxWidth)
        val searchGap = 12 * scale
        if (this.searchIcon != null) {
            maxWidth2 -= searchIcon!!.width + 2 * searchGap
        }
        if (this.geoLocationIcon.isVisible) {
            maxWidth2 = maxWidth2 - geoLocationIcon.width - gap
        }
        this.labelMaxWidth = maxWidth2
        // A small label width is only reported; layout still goes on with it.
        if (this.labelMaxWidth < 10f) {
            val message = "HeaderLocationButton.maxWidth is small" +
                    ", maxWidth=${maxWidth2}" +
                    ", getIconWidth()=${this.width}" +
                    ", gap=${gap}" +
                    ", searchIcon=${this.searchIcon?.width ?: "null"}" +
                    ", geoLocationIcon=${geoLocationIcon.width}"
            CrashReporter.report(IllegalStateException(message))
        }
        val txt = this.titleTxt
        val titleOverride = this.titleOverride
        val contentWidthLimit = this.labelMaxWidth
        // Override, title plus city, or title alone: each case fits text to the same label width
        // and sets the second line's visibility.
        if (titleOverride != null) {
            DisplayUtils.fitText(txt, titleOverride, maxWidth2)
            summaryTxt.isVisible = false
        } else if (summaryText != null) {
            val summaryTextField = summaryTxt
            summaryTextField.isVisible = true
            DisplayUtils.fitText(txt, locationName ?: "", contentWidthLimit)
            DisplayUtils.fitText(summaryTextField, summaryText!!, contentWidthLimit)
        } else {
            summaryTxt.isVisible = false
            DisplayUtils.fitText(txt, locationName ?: "", maxWidth2)
        }
        // The text block is as wide as its wider line.
        var textWidth = txt.width
        if (summaryTxt.isVisible) {
            textWidth = Math.max(textWidth, summaryTxt.width)
        }
        // Add geo arrow
        var totalWidth = if (geoLocationIcon.isVisible) {
            geoLocationIcon.width + gap + textWidth
        } else {
            textWidth
        }

        if (searchIcon != null) {
            totalWidth += searchIcon!!.width + 2 * searchGap
        }

        // In right-to-left layout x starts at negative padding and moves leftward, so each element
        // shifts left by its own width before it is placed.
        var nextX = if (rtl) {
            -getLeftPadding()
        } else {
            getLeftPadding()
        }
        // On emulators the whole group of arrow, text and search icon is centred in the button.
        if (DeviceInfo.isEmulator) {
            // center align horizontally
            nextX = this.width / 2 - totalWidth / 2
        }
        val centerY = this.height / 2

        if (geoLocationIcon.isVisible) {
            if (rtl) {
                nextX -= geoLocationIcon.width
            }
            geoLocationIcon.x = nextX
            nextX = if (rtl) {
                nextX - gap
            } else {
                nextX + (geoLocationIcon.width + gap)
            }
        }

        if (rtl) {
            nextX -= titleTxt.width
        }
        if (DeviceInfo.isEmulator) {
            val textCenterX = nextX + textWidth / 2
            titleTxt.x = textCenterX - titleTxt.width / 2
        } else {
            titleTxt.x = nextX
        }

        if (summaryTxt.isVisible) {
            titleTxt.y = gap
            val summaryY = gap + titleTxt.height + 4 * scale
            summaryTxt.y = summaryY
            if (DeviceInfo.isEmulator) {
                val textCenterX = nextX + textWidth / 2
                summaryTxt.x = textCenterX - summaryTxt.width / 2
            } else {
                summaryTxt.x = nextX
            }
            if (geoLocationIcon.isVisible) {
                val titleCenterLine = titleTxt.y + titleTxt.height / 2
                geoLocationIcon.y = titleCenterLine - geoLocationIcon.height / 2
            }
        } else {
            titleTxt.y = centerY - titleTxt.height / 2
        }
        // The arrow is centred on a line half the title's font size below the title's top.
        geoLocationIcon.y = titleTxt.y + titleTxt.fontStyle.fontSize / 2 - geoLocationIcon.height / 2

        // Right-aligned: width 400, icon 48 and scale 2 (search gap 24) give x = 400 − 48 − 24 =
        // 328; right-to-left places it at −width + gap.
        if (searchIcon != null) {
            var x = this.width
            if (DeviceInfo.isEmulator) {
                x = this.width / 2 + totalWidth / 2
            }
            x -= searchIcon!!.width + searchGap
            val s = searchIcon!!
            s.x = if (rtl) -this.width + searchGap else x
            s.y = centerY - s.height / 2
        }
    }

    /**
     * The location-manager listener is removed through a main-thread post, the same way it was
     * added in `init`.
     */
    override fun doDispose() {
        controller.stage.uiManager.onChange.remove(styleListener)
        App.mainThread.post { unsubscribeFromLocationManager() }
        controller.momentWindow.location.dispatcher.remove(onLocationEvent)
        super.doDispose()
    }

    override fun doMotion(e: TouchEvent) {
        if (!this.isInteractive) return
        // A second pointer cancels the press and consumes the event.
        if (e.pointerCount2 > 1) {
            setHovered(false)
            e.isHandled = true
            return
        }
        if (e.isDown) {
            onTouchDown()
            return
        }
        if (e.isMove) {
            onTouchMove()
            return
        }
        if (e.isUp) {
            onTouchUp(e)
            return
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage = requireStage()
        if (firstStage) {
            firstStage = false
            val fontStyles = stage.uiManager.controlStyle
            this.titleTxt = TextFieldFactory.create(fontStyles.mediumFontStyle)
            if (DeviceInfo.isEmulator) {
                this.titleTxt.alignment = 1
            }
            addChild(this.titleTxt)

            // The city line starts hidden until a layout finds a second line to show.
            this.summaryTxt = TextFieldFactory.create(fontStyles.smallFontStyle)
            if (DeviceInfo.isEmulator) {
                this.summaryTxt.alignment = 1
            }
            addChild(this.summaryTxt)
            this.summaryTxt.isVisible = false
        }
    }

    override var styleClass: String?
        get() {
            return this.buttonName
        }
        set(value) {
            // Null is rejected with an exception.
            buttonName = checkNotNull(value)
        }

    init {
        val uiManager = controller.stage.uiManager
        val scale = uiManager.scale
        val atlas = YoStage.instance.textStyle

        this.name = "location-button"
        this.isInteractive = true
        this.handlesMotion = true
        this.setFocusRequested(true)
        this.setPadding(8 * scale)

        val arrow = TextureBitmap(atlas.findTexture("geo-location-arrow"))
        addChild(arrow)
        geoLocationIcon = arrow
        // "?" is shown until a non-null location name arrives.
        setTitleOverride("?")

        // The search icon is added only in layout mode 1; layout reserves space for it only when
        // it exists.
        if (header.screen.getLayoutMode() == 1) {
            this.searchIcon = TextureBitmap(atlas.getTexture("search"))
            addChild(this.searchIcon!!)
        }
        uiManager.onChange.add(styleListener)

        // The location-manager subscription and the first region read run later on the main
        // thread; the selector dispatcher is joined at once.
        App.mainThread.post {
            subscribeToLocationManager()
        }
        controller.momentWindow.location.dispatcher.add(onLocationEvent)
        App.mainThread.post {
            refreshRegionLater()
        }
    }
}

/** The stage's UI manager and its named colours and alphas, under the names this button reads them by. */
private val PixiStage.uiManager: UiManager
    get() = ui

private fun UiManager.getInt(key: String): Int = getColor(key)

private fun UiManager.getFloat(key: String): Float = getAlpha(key)
