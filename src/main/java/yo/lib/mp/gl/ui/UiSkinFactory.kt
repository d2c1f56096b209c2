/*
 * Styles the app's UI controls. The constructor builds nine-slice and three-part textures from the
 * stage's UI atlas and computes scale-dependent font styles. It then registers one
 * ControlInitializer per style name with addInitializer, using one or two string keys. Each
 * initializer casts the control it gets to a concrete widget type and sets its skins, fonts,
 * paddings and sizes, mostly through the shared create*Skin helpers. Sizes are design units
 * multiplied by uiManager.scale, and many of them branch on DeviceInfo release, debug and TV
 * modes. Each skin ties its alpha and color to named keys, with a separate pair of keys or fixed
 * values for the dark variant.
 */
package yo.lib.mp.gl.ui

import rs.core.CoreConfig
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.display.NineSliceBitmap
import rs.lib.mp.gl.display.NineSliceBitmap.Companion.Corner
import rs.lib.mp.gl.display.ThreePartBitmap
import rs.lib.mp.gl.texture.NineSliceTexture
import rs.lib.mp.gl.texture.ThreePartTexture
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.gl.ui.ControlStyle
import rs.lib.mp.gl.ui.NanoMonitor
import rs.lib.mp.gl.ui.StyledSkin
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.UiAtlas
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.ui.SkinnedContainer
import rs.lib.mp.ui.Tooltip
import rs.lib.mp.ui.TooltipSkin
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.copyrightBar.CopyrightBar
import yo.lib.mp.gl.ui.crumbBar.CrumbBar
import yo.lib.mp.gl.ui.forecastPanel.ForecastDayTile
import yo.lib.mp.gl.ui.forecastPanel.ForecastPanel
import yo.lib.mp.gl.ui.forecastPanel.StackedPressable
import yo.lib.mp.gl.ui.inspector.InspectorFolder
import yo.lib.mp.gl.ui.inspector.classic.ClassicInspector
import yo.lib.mp.gl.ui.inspector.phone.PhoneInspector
import yo.lib.mp.gl.ui.timeBar.TimeBar
import yo.lib.mp.gl.ui.weather.WeatherStatePanel
import yo.lib.mp.gl.view.screen.HeaderLocationButton
import yo.lib.mp.gl.view.screen.TopBarView
import yo.lib.mp.gl.view.screen.header.ScreenHeader
import kotlin.math.floor
import kotlin.math.roundToInt

open class UiSkinFactory(val uiManager: UiManager): ControlStyle() {

    /**
     * Shared body of most rounded skins. It is built once in init, and each skin wraps it in its
     * own NineSliceBitmap.
     */
    protected val roundRectTexture: NineSliceTexture
    /**
     * Used only by the time bar's "back" skin. Its insets are floored, unlike roundRectTexture's.
     */
    protected val roundRectInvertedTexture: NineSliceTexture
    /**
     * Tab shape used by the front layers of the forecast day tiles, for both the normal and the
     * focus skin.
     */
    protected val roundTabTexture: NineSliceTexture
    protected val roundTabInvertedTexture: NineSliceTexture
    /**
     * The four cursor textures (cursor, shadow, dot and glow) become the parts of the time bar's
     * now marker.
     */
    protected val cursorGlowTexture: PointResolver
    /**
     * Plain rectangle region used by the rect and dark skins and by non-TV forecast tiles.
     */
    private var rectTexture: PointResolver
    /**
     * Horizontal three-part texture for the live button. Its fixed and stretch widths are chosen
     * by release mode in init.
     */
    protected val liveButtonTexture: ThreePartTexture
    protected val timeStripeTexture: ThreePartTexture
    protected val cursorTexture: PointResolver
    protected val cursorShadowTexture: PointResolver
    private val cursorDotTexture: PointResolver
    /**
     * Recomputed on every read from the current scale. At scale 2 this gives 86 in release mode
     * and 100 otherwise.
     */
    protected val hugeFontSize: Int
        get() {
            if (DeviceInfo.isReleaseMode()) {
                return (43 * scale).roundToInt()
            }
            return (50 * scale).roundToInt()
        }

    /**
     * roundToInt rounds halves up. At scale 1.5 this gives 23 in release mode (22.5) and 26
     * otherwise (25.5).
     */
    private val smallFontSize: Int
        get() {
            if (DeviceInfo.isReleaseMode()) {
                return (15 * scale).roundToInt()
            }
            return (17 * scale).roundToInt()
        }

    /**
     * At scale 1.5 this gives 18 in release mode and 27 otherwise. The day bar of the time bar
     * uses it.
     */
    protected val smallTimeFontSize: Int
        get() {
            if (DeviceInfo.isReleaseMode()) {
                return (12 * scale).roundToInt()
            }
            return (18 * scale).roundToInt()
        }

    /**
     * TV is checked before release mode, so a TV gives 35 even in a release build.
     * Otherwise the size is 42 outside release mode and 29 in release mode. At scale 2 that is 70,
     * 84 or 58.
     */
    protected val largeFontSize: Int
        get() {
            if (DeviceInfo.isTv()) {
                return (35 * scale).roundToInt()
            }
            if (!DeviceInfo.isReleaseMode()) {
                return (42 * scale).roundToInt()
            }
            return (29 * scale).roundToInt()
        }

    /**
     * The size is 18 only outside debug mode and off a TV, and 21 otherwise.
     */
    private val mediumFontSize: Int
        get() {
            if (!DeviceInfo.isDebugMode() && !DeviceInfo.isTv()) {
                return (18 * scale).roundToInt()
            }
            return (21 * scale).roundToInt()
        }

    /**
     * The same precedence as largeFontSize applies: a TV gives 26, non-release gives 24, and
     * release gives 16.
     */
    private val amPmFontSize: Int
        get() {
            if (DeviceInfo.isTv()) {
                return (26 * scale).roundToInt()
            }
            if (!DeviceInfo.isReleaseMode()) {
                return (24 * scale).roundToInt()
            }
            return (16 * scale).roundToInt()
        }

    /**
     * Textures and font styles are all assigned before any initializer is registered. atlas and
     * scale are getters over uiManager, which the constructor sets first, so reading them here
     * works even though they are declared further down.
     */
    init {
        val roundRectRegion = atlas.getTexture("round-rect")
        val cornerRadius = 16f
        // The first two values are 16·scale and the last two are 14·scale, without flooring. At
        // scale 1.33 they are 21.28 and 18.62.
        val roundRectSliceInsets = Rect2(cornerRadius * scale, cornerRadius * scale, 14 * scale, 14 * scale)
        roundRectTexture = NineSliceTexture(roundRectRegion, roundRectSliceInsets)
        val roundRectInvertedRegion = atlas.getTexture("round-rect-inverted")
        // Same insets as the round rect but floored. At scale 1.33 that gives 21, 21, 18 and 18
        // instead of fractional values.
        val roundRectInvertedSliceInsets = Rect2(
            floor(cornerRadius * scale).toFloat(),
            floor(cornerRadius * scale).toFloat(),
            floor(14 * scale).toFloat(),
            floor(14 * scale).toFloat()
        )
        roundRectInvertedTexture = NineSliceTexture(roundRectInvertedRegion, roundRectInvertedSliceInsets)
        rectTexture = atlas.getTexture("rect")
        val roundTabRegion = atlas.getTexture("round-tab")
        val tabSize = 24f
        // At scale 1.5 the tab insets are 36, 36, 9 and 9. The inverted tab below uses the same
        // values.
        val roundTabSliceInsets = Rect2(
            floor(tabSize * scale).toFloat(),
            floor(tabSize * scale).toFloat(),
            floor(6 * scale).toFloat(),
            floor(6 * scale).toFloat()
        )
        roundTabTexture = NineSliceTexture(roundTabRegion, roundTabSliceInsets)
        val roundTabInvertedRegion = atlas.getTexture("round-tab-inverted")
        val roundTabInvertedSliceInsets = Rect2(
            floor(tabSize * scale).toFloat(),
            floor(tabSize * scale).toFloat(),
            floor(6 * scale).toFloat(),
            floor(6 * scale).toFloat()
        )
        roundTabInvertedTexture = NineSliceTexture(roundTabInvertedRegion, roundTabInvertedSliceInsets)
        // The texture gets the minimum width times scale and the difference to the maximum times
        // scale. At scale 2 that is 38 and 18 in release mode, or 46 and 34 otherwise.
        val liveButtonMinWidth = if (DeviceInfo.isReleaseMode()) 19.0f else 23.0f
        val liveButtonMaxWidth = if (DeviceInfo.isReleaseMode()) 28.0f else 40.0f
        liveButtonTexture = ThreePartTexture(
            atlas.getTexture("live-button-up"),
            liveButtonMinWidth * scale,
            (liveButtonMaxWidth - liveButtonMinWidth) * scale,
            "horizontal"
        )
        val timeStripeRegion = atlas.getTexture("time-stripe-round")
        // At scale 2 the time stripe gets 28 and 10. No orientation string is passed here, unlike
        // the live button texture.
        timeStripeTexture = ThreePartTexture(timeStripeRegion, 14 * scale, 5 * scale)
        cursorTexture = atlas.getTexture("cursor")
        cursorShadowTexture = atlas.getTexture("cursor-shadow")
        cursorDotTexture = atlas.getTexture("cursor-dot")
        cursorGlowTexture = atlas.getTexture("cursor-glow")
        // Each font size is read once here. The resulting styles do not follow later changes to
        // uiManager.scale. Only largeFontStyle and hugeFontStyle use the light family.
        var fontStyle = FontStyle(FontFamilies.instance.defaultFamily, smallFontSize)
        fontStyle.variant = "small"
        smallFontStyle = fontStyle
        fontStyle = FontStyle(FontFamilies.instance.defaultFamily, mediumFontSize)
        fontStyle.variant = "medium"
        mediumFontStyle = fontStyle
        fontStyle = FontStyle(FontFamilies.instance.lightFamily, largeFontSize)
        fontStyle.variant = "large"
        largeFontStyle = fontStyle
        fontStyle = FontStyle(FontFamilies.instance.defaultFamily, amPmFontSize)
        fontStyle.variant = "ampm"
        ampmFontStyle = fontStyle
        fontStyle = FontStyle(FontFamilies.instance.defaultFamily, smallTimeFontSize)
        fontStyle.variant = "smallTime"
        smallTimeFontStyle = fontStyle
        fontStyle = FontStyle(FontFamilies.instance.lightFamily, hugeFontSize)
        fontStyle.variant = "huge"
        hugeFontStyle = fontStyle
        // Several styles share the first key "RsButton" and are told apart by a second key.
        // Registration order follows the calls below.
        addInitializer(RsButtonStyle(), "RsButton")
        addInitializer(RsButtonTransparentStyle(), "RsButton", "RsButtonTransparent")
        addInitializer(NanoMonitorStyle(), "NanoMonitor")
        addInitializer(HeaderLocationButtonStyle(), "HeaderLocationButton")
        addInitializer(LocationButtonStyle(), "LocationButton")
        addInitializer(TopBarStyle(), "TopBar")
        addInitializer(HeaderStyle(), "Header")
        addInitializer(RefreshSwitchStyle(), "RefreshSwitch")
        addInitializer(TransparentRoundButtonStyle(), "transparent-round-button")
        addInitializer(TabStyle(), "round-button")
        addInitializer(GameButtonStyle(), "RsButton", "game-button")
        addInitializer(ActionButtonStyle(), "RsButton", "action-button")
        addInitializer(LiveButtonStyle(), "RsButton", "yo-live-button")
        addInitializer(TvButtonStyle(), "RsButton", "tv-button")
        addInitializer(CloseButtonStyle(), "RsButton", "close-button")
        addInitializer(MessageLabelStyle(), "RsButton", "message-label")
        addInitializer(RsTooltipStyle(), "RsTooltip")
        addInitializer(RsSkinnedContainerStyle(), "RsSkinnedContainer")
        addInitializer(TimeIndicatorStyle(), "TimeIndicator")
        addInitializer(InspectorFolderStyle(), "InspectorFolder")
        addInitializer(PhoneInspectorStyle(), "PhoneInspector")
        addInitializer(PhoneInspectorBackgroundStyle(), "PhoneInspector", "background")
        addInitializer(ClassicInspectorStyle(), "ClassicInspector")
        addInitializer(ClassicInspectorBackgroundStyle(), "ClassicInspector", "background")
        addInitializer(CrumbBarStyle(), "CrumbBar")
        addInitializer(CopyrightBarStyle(), "CopyrightBar")
        addInitializer(LandscapeActionsStyle(), "LandscapeActionsContainer")
        addInitializer(TimeBarStyle(), "TimeBar")
        addInitializer(ForecastPanelStyle(), "ForecastPanel")
        addInitializer(DayTileStyle(), "DayTile")
        addInitializer(DayTileSeparatorStyle(), "DayTileSeparator")
        addInitializer(WeatherStateStyle(), "WeatherStatePanel")
        // The same initializer class is registered under two panel names, with a separate instance
        // for each.
        addInitializer(LandscapePanelStyle(), "AppLandscapePanel")
        addInitializer(LandscapePanelStyle(), "WallpaperLandscapePanel")
    }

    /**
     * Read from uiManager on every access and never cached. Values built in init use the scale at
     * construction, while initializers use the scale at the moment each control is styled.
     */
    protected val scale: Float
        get() = uiManager.scale

    /**
     * Casts the stage to YoStage, so the stage must already be a YoStage when the constructor
     * runs, because init reads this getter.
     */
    val atlas: UiAtlas
        get() = (uiManager.stage as YoStage).textStyle

    /**
     * Left empty. The font styles are built in init instead.
     */
    override fun initFonts() {
    }

    /**
     * Rectangle body bound to the background alpha and color keys, with dark variants taken from
     * the dark keys. Unlike the "skin" helpers it sets no name.
     */
    private fun createRectSkin(): DisplayObject {
        val bitmap = StyledSkin(TextureBitmap(rectTexture))
        bitmap.setAlphaKey("backgroundAlpha")
        bitmap.setColorKey("backgroundColor")
        bitmap.setDarkAlphaKey("darkBackgroundAlpha")
        bitmap.setDarkColorKey("darkBackgroundColor")
        return bitmap
    }

    /**
     * Same key setup as createRectSkin but with the round-rect body. It is also unnamed, unlike
     * createRoundBackgroundSkin.
     */
    private fun createRoundRectSkin(): DisplayObject {
        val bitmap = StyledSkin(NineSliceBitmap(roundRectTexture))
        bitmap.setAlphaKey("backgroundAlpha")
        bitmap.setColorKey("backgroundColor")
        bitmap.setDarkAlphaKey("darkBackgroundAlpha")
        bitmap.setDarkColorKey("darkBackgroundColor")
        return bitmap
    }

    /**
     * minSize is reused for two things. First, 44 sets the content size without flooring. Then it
     * holds the floored min width and height: at scale 1.5 that is 54, or 81 in debug mode or on
     * a TV.
     */
    private fun setupSelectedTab(button: ButtonWidget) {
        var minSize = 44.0f
        button.contentWidth = minSize * scale
        button.contentHeight = minSize * scale
        button.setAlphaKey("alpha")
        button.setColorKey("color")
        minSize = floor(36.0f * scale)
        if (DeviceInfo.isDebugMode() || DeviceInfo.isTv()) {
            minSize = floor(54.0f * scale)
        }
        // The disabled state shows a focus-colored full circle, the same focus skin that other
        // buttons use on a rounded body.
        val disabledSkin = createFocusedBodySkin(CircleShape())
        button.setDisabledSkin(disabledSkin)
        // The overlay is a ring shape named "selected" on top of the default skin.
        val overlay = createTransparentSkin()
        overlay.name = "selected"
        button.setOverlay(overlay)
        // The button requests focus, as the TV and live buttons also do.
        button.setFocusRequested(true)
        button.minWidth = minSize
        button.minHeight = minSize
        button.fontStyle = smallFontStyle
    }

    /**
     * Circle ring whose inner radius is 2·scale, or 4·scale in debug mode (3 or 6 at scale 1.5).
     * Unlike the background skins it binds to the foreground "alpha" and "color" keys.
     */
    private fun createTransparentSkin(): StyledSkin {
        val factor = scale
        val circle = CircleShape()
        circle.innerRadius = 2.0f * factor
        if (DeviceInfo.isDebugMode()) {
            circle.innerRadius = factor * 4.0f
        }
        val bitmap = StyledSkin(circle)
        bitmap.name = "skin"
        bitmap.setAlphaKey("alpha")
        bitmap.setColorKey("color")
        return bitmap
    }

    /**
     * Full circle, with no inner radius set, bound to the background and dark background keys.
     * TabStyle and TransparentRoundButtonStyle use it as their default skin.
     */
    private fun createBackgroundSkin(): StyledSkin {
        val bitmap = StyledSkin(CircleShape())
        bitmap.name = "skin"
        bitmap.setAlphaKey("backgroundAlpha")
        bitmap.setColorKey("backgroundColor")
        bitmap.setDarkAlphaKey("darkBackgroundAlpha")
        bitmap.setDarkColorKey("darkBackgroundColor")
        return bitmap
    }

    /**
     * Identical to createRoundRectSkin except that it is named "skin". The RsButton and
     * NanoMonitor styles use it.
     */
    private fun createRoundBackgroundSkin(): StyledSkin {
        val bitmap = StyledSkin(NineSliceBitmap(roundRectTexture))
        bitmap.name = "skin"
        bitmap.setAlphaKey("backgroundAlpha")
        bitmap.setColorKey("backgroundColor")
        bitmap.setDarkAlphaKey("darkBackgroundAlpha")
        bitmap.setDarkColorKey("darkBackgroundColor")
        return bitmap
    }

    /**
     * The default body is evaluated on each call, so every skin gets its own NineSliceBitmap. The
     * alpha is fixed at 1 in both variants and only the color follows focusColor. Callers use it
     * as a disabled or pressed skin.
     */
    protected fun createFocusedBodySkin(body: DisplayObject = NineSliceBitmap(roundRectTexture)): StyledSkin {
        val bitmap = StyledSkin(body)
        bitmap.name = "skin"
        bitmap.setAlphaValue(1.0F)
        bitmap.setColorKey("focusColor")
        bitmap.setDarkAlphaValue(1.0F)
        return bitmap
    }

    /**
     * The shape depends on isHighlighted and isSelectedFlag at the moment this runs. isHighlighted
     * is checked first, so it wins when both are set. Off a TV, or when neither
     * flag is set, the plain rect texture is used.
     */
    protected fun createForecastTileSkin(tile: ForecastDayTile): DisplayObject {
        // On a TV, the highlighted tile sets overrides on every corner except TOP_LEFT, and the
        // selected tile on every corner except TOP_RIGHT. DayTileStyle hides the same corner on
        // its back layer.
        var skin: StyledSkin? = null
        if (DeviceInfo.isTv()) {
            if (tile.isHighlighted) {
                val background = NineSliceBitmap(roundRectTexture)
                background.setCornerOverride(Corner.TOP_RIGHT, true)
                background.setCornerOverride(Corner.BOTTOM_LEFT, true)
                background.setCornerOverride(Corner.BOTTOM_RIGHT, true)
                skin = StyledSkin(background)
            } else if (tile.isSelectedFlag) {
                val background = NineSliceBitmap(roundRectTexture)
                background.setCornerOverride(Corner.TOP_LEFT, true)
                background.setCornerOverride(Corner.BOTTOM_LEFT, true)
                background.setCornerOverride(Corner.BOTTOM_RIGHT, true)
                skin = StyledSkin(background)
            }
        }
        if (skin == null) {
            skin = StyledSkin(TextureBitmap(this.rectTexture))
        }
        skin.name = "skin"
        // The key pairs are swapped compared with the other skins: the normal variant reads the
        // dark keys and the dark variant reads the normal keys.
        skin.setAlphaKey("darkBackgroundAlpha")
        skin.setColorKey("darkBackgroundColor")
        skin.setDarkAlphaKey("backgroundAlpha")
        skin.setDarkColorKey("backgroundColor")
        return skin
    }

    /**
     * The normal variant follows the dark background keys. The dark variant uses a fixed alpha of
     * 1 and a fixed color value instead of keys.
     */
    protected fun createDarkSkin(): DisplayObject {
        val bitmap = StyledSkin(TextureBitmap(rectTexture))
        bitmap.name = "skin"
        bitmap.setAlphaKey("darkBackgroundAlpha")
        bitmap.setColorKey("darkBackgroundColor")
        bitmap.setDarkAlphaValue(1.0F)
        bitmap.setDarkColorValue(0xff0000)
        return bitmap
    }

    /**
     * The normal variant gets both an alpha key and a fixed alpha of 0, while the dark variant
     * uses only keys. Header location buttons and transparent RsButtons use it.
     */
    protected fun createDarkBackgroundSkin(): StyledSkin {
        val bitmap = StyledSkin(TextureBitmap(rectTexture))
        bitmap.setAlphaKey("darkBackgroundAlpha")
        bitmap.setColorKey("darkBackgroundColor")
        bitmap.setAlphaValue(0.0F)
        bitmap.setDarkAlphaKey("darkBackgroundAlpha")
        bitmap.setDarkColorKey("darkBackgroundColor")
        return bitmap
    }

    /**
     * Shared base for most button styles. Callers apply it first and then override fields, so
     * whatever they set afterwards replaces the values here.
     */
    protected fun applyDefaultButtonStyle(button: ButtonWidget) {
        // Padding is 4·scale top and bottom and 8·scale left and right, which is 6 and 12 at scale
        // 1.5.
        button.setPaddingTop(4 * scale)
        button.setPaddingBottom(4 * scale)
        button.setPaddingLeft(8 * scale)
        button.setPaddingRight(8 * scale)
        button.setIconGap(6 * scale)
        button.contentWidth = 44 * scale
        button.contentHeight = 44 * scale
        button.fontStyle = mediumFontStyle
        button.setAlphaKey("alpha")
        button.setColorKey("color")
        button.setIconGap(0.0f)
        // Only debug mode raises this to 54 here, while setupSelectedTab also raises it for
        // a TV. At scale 1.5 the value is 54, or 81 in debug mode.
        var minWidth = floor(36.0f * scale)
        if (DeviceInfo.isDebugMode()) {
            minWidth = floor(54.0f * scale)
        }
        button.minWidth = minWidth
        button.minHeight = minWidth
    }

    /**
     * Starts from the default button setup and then clears the foreground keys, so the button no
     * longer follows the alpha and color keys.
     */
    private inner class ActionButtonStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val button = control as ButtonWidget
            applyDefaultButtonStyle(button)
            button.setAlphaKey(null)
            button.setColorKey(null)
            val bitmap = StyledSkin(NineSliceBitmap(roundRectTexture))
            bitmap.name = "skin"
            bitmap.setAlphaValue(1.0F)
            // The color is a fixed decimal value, not a style key. The alpha is 1 in the normal
            // variant and 0.8 in the dark one.
            bitmap.setColorValue(414096)
            bitmap.setDarkAlphaValue(0.8F)
            button.defaultSkin = bitmap
        }
    }

    /**
     * Open so that subclasses can change the RsButton look while keeping the registration in init.
     */
    protected open inner class RsButtonStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val button = control as ButtonWidget
            applyDefaultButtonStyle(button)
            button.defaultSkin = createRoundBackgroundSkin()
        }
    }

    /**
     * Default button setup on a background that is fully transparent in the normal variant. The
     * disabled state uses the focus skin.
     */
    private inner class RsButtonTransparentStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val button = control as ButtonWidget
            applyDefaultButtonStyle(button)
            button.defaultSkin = createDarkBackgroundSkin()
            button.setDisabledSkin(createFocusedBodySkin())
        }
    }

    /**
     * Skips applyDefaultButtonStyle, so padding, content size and minimum size are not set here.
     * Both bitmaps come from YoStage.instance rather than from the atlas getter.
     */
    private inner class CloseButtonStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val button = control as ButtonWidget
            val smallCircle = YoStage.instance.textStyle.createBitmap("small-circle")
            val bitmap = StyledSkin(smallCircle)
            bitmap.setAlphaKey("backgroundAlpha")
            bitmap.setColorKey("backgroundColor")
            button.defaultSkin = bitmap
            button.setAlphaKey("alpha")
            button.setColorKey("color")
            button.icon = YoStage.instance.textStyle.createBitmap("small-close-icon")
        }
    }

    /**
     * The same circle setup as TabStyle, but the background alpha is forced to 0, so only the ring
     * overlay and the focus skin remain as visuals.
     */
    protected open inner class TransparentRoundButtonStyle : ControlInitializer() {
        override fun initialize(control: UiControl) {
            val button = control as ButtonWidget
            setupSelectedTab(button)
            val bitmap = createBackgroundSkin()
            bitmap.setAlphaValue(0.0F)
            button.defaultSkin = bitmap
        }
    }

    /**
     * Overrides the default setup: content height 60·scale, padding 8·scale vertical and 16·scale
     * horizontal, with no foreground keys.
     */
    private inner class GameButtonStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val button = control as ButtonWidget
            applyDefaultButtonStyle(button)
            button.contentHeight = 60 * scale
            val verticalPadding = 8f
            button.setPaddingTop(verticalPadding * scale)
            button.setPaddingBottom(verticalPadding * scale)
            val horizontalPadding = 16f
            button.setPaddingLeft(horizontalPadding * scale)
            button.setPaddingRight(horizontalPadding * scale)
            button.setAlphaKey(null)
            button.setColorKey(null)
            // The label gets its own text field with a fixed multColor and alpha, instead of the
            // button's colour keys.
            val label = TextFieldFactory.create(mediumFontStyle)
            label.multColor = 0xffffff
            label.alpha = 1.0F
            button.setLabel(label)
            // The skin color is the same in both variants. Only the alpha changes, from 0.8 to 0.6
            // in the dark variant.
            val bitmap = StyledSkin(NineSliceBitmap(roundRectTexture))
            bitmap.name = "skin"
            bitmap.setAlphaValue(0.8F)
            bitmap.setColorValue(0x113F6F)
            bitmap.setDarkColorValue(0x113F6F)
            bitmap.setDarkAlphaValue(0.6F)
            button.defaultSkin = bitmap
        }
    }

    private inner class TimeBarStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val timeBar = control as TimeBar
            val todayBackgroundSlice = NineSliceBitmap(roundRectTexture)
            // The top corners of the today skin get overrides only on a TV.
            if (DeviceInfo.isTv()) {
                todayBackgroundSlice.setCornerOverride(Corner.TOP_LEFT, true)
                todayBackgroundSlice.setCornerOverride(Corner.TOP_RIGHT, true)
            }
            val todayBackgroundSkin = StyledSkin(todayBackgroundSlice)
            todayBackgroundSkin.name = "skin"
            todayBackgroundSkin.setAlphaKey("backgroundAlpha")
            todayBackgroundSkin.setColorKey("backgroundColor")
            timeBar.todaySkin = todayBackgroundSkin
            // The inverted round-rect body is named "back" and follows the dark background keys in
            // both variants.
            val invertedSlice = NineSliceBitmap(roundRectInvertedTexture)
            val todayBackSkin = StyledSkin(invertedSlice)
            todayBackSkin.name = "back"
            todayBackSkin.setAlphaKey("darkBackgroundAlpha")
            todayBackSkin.setColorKey("darkBackgroundColor")
            todayBackSkin.setDarkAlphaKey("darkBackgroundAlpha")
            todayBackSkin.setDarkColorKey("darkBackgroundColor")
            timeBar.todayBackSkin = todayBackSkin
            val tomorrowSlice = NineSliceBitmap(roundRectTexture)
            tomorrowSlice.setCornerOverride(Corner.TOP_LEFT, true)
            tomorrowSlice.setCornerOverride(Corner.TOP_RIGHT, true)
            tomorrowSlice.setCornerOverride(Corner.BOTTOM_LEFT, true)
            // The bottom-right corner gets an override only off a TV.
            tomorrowSlice.setCornerOverride(Corner.BOTTOM_RIGHT, !DeviceInfo.isTv())
            val tomorrowBitmap = StyledSkin(tomorrowSlice)
            tomorrowBitmap.name = "skin"
            tomorrowBitmap.setAlphaKey("backgroundAlpha")
            // The alpha follows backgroundAlpha while the color follows darkBackgroundColor.
            tomorrowBitmap.setColorKey("darkBackgroundColor")
            timeBar.tomorrowSkin = tomorrowBitmap
            // At scale 1.5 the release values are height 96, side margin 37 and label spacing 6.
            // Outside release they are 135, 60 and 6.
            var height = floor(64 * scale)
            timeBar.setSideMargin(floor(25 * scale))
            timeBar.setLabelSpacing(floor(4 * scale))
            if (!DeviceInfo.isReleaseMode()) {
                height = floor(90 * scale)
                timeBar.setSideMargin(floor(40 * scale))
                timeBar.setLabelSpacing(floor(4 * scale))
            }
            timeBar.setHeight(height)
            val timeStripe = ThreePartBitmap(timeStripeTexture)
            timeStripe.name = "timeStripe"
            timeBar.getDayBar().setStripe(timeStripe)
            // At scale 2 the day bar is 30 high in release mode and 48 otherwise.
            val dayBarHeight = if (DeviceInfo.isReleaseMode()) 15f else 24f
            timeBar.getDayBar().setHeight(dayBarHeight * scale)
            val nowMarker = timeBar.getNowMarker()
            nowMarker.body = TextureBitmap(cursorTexture)
            nowMarker.highlight = TextureBitmap(cursorShadowTexture)
            nowMarker.dot = TextureBitmap(cursorDotTexture)
            nowMarker.halo = TextureBitmap(cursorGlowTexture)
            // Called only after the body, highlight, dot and halo have all been assigned.
            nowMarker.applyColors()
            val hourBar = timeBar.getHourBar()
            hourBar.setFont(mediumFontStyle)
            val hourBarHeight = 28 * scale
            // At scale 2 the hour bar is 43 high in release mode and 56 otherwise.
            hourBar.setHeight(if (DeviceInfo.isReleaseMode()) 21.5F * scale else hourBarHeight)
            timeBar.getDayBar().fontStyle = smallTimeFontStyle
        }
    }

    /**
     * Gives the crumb bar atlas textures for its selected and unselected crumbs.
     */
    private inner class CrumbBarStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val crumbBar = control as CrumbBar
            val atlas = YoStage.instance.textStyle
            crumbBar.setSelectedCrumb(atlas.getTexture("android-crumb-selected"))
            crumbBar.setCrumb(atlas.getTexture("android-crumb"))
        }
    }

    private inner class ForecastPanelStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val forecastPanel = control as ForecastPanel
            // A fixed tint color and a background alpha of 0.55, the same on every device.
            forecastPanel.setTintColor(0x7D7D7D)
            forecastPanel.setBackgroundAlpha(0.55f)
        }
    }

    /**
     * Builds a layered skin for the tile. The default background comes from
     * createForecastTileSkin, and a StackedPressable combines a front tab and a back inverted tab.
     * The corner choices read tile.isHighlighted and tile.isSelectedFlag when this runs, so the
     * flags must already be set by then.
     */
    private inner class DayTileStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val tile = control as ForecastDayTile

            // background
            tile.defaultSkin = createForecastTileSkin(tile)

            // front
            val frontSkin = StyledSkin(NineSliceBitmap(roundTabTexture))
            frontSkin.name = "front"
            frontSkin.setAlphaKey("backgroundAlpha")
            frontSkin.setColorKey("backgroundColor")
            frontSkin.setDarkAlphaKey("backgroundAlpha")
            frontSkin.setDarkColorKey("backgroundColor")

            // back
            val backSlice = NineSliceBitmap(roundTabInvertedTexture)
            // On a TV a highlighted tile hides its back TOP_LEFT corner, and a selected tile hides
            // TOP_RIGHT. When both flags are set, highlighted wins.
            if (DeviceInfo.isTv()) {
                if (tile.isHighlighted) {
                    backSlice.setCornerVisible(Corner.TOP_LEFT, false)
                } else if (tile.isSelectedFlag) {
                    backSlice.setCornerVisible(Corner.TOP_RIGHT, false)
                }
            }
            val backSkin = StyledSkin(backSlice)
            backSkin.name = "back"
            backSkin.setAlphaKey("darkBackgroundAlpha")
            backSkin.setColorKey("darkBackgroundColor")
            backSkin.setDarkAlphaKey("darkBackgroundAlpha")
            backSkin.setDarkColorKey("darkBackgroundColor")

            val stackedSkin: DisplayObject = StackedPressable(frontSkin, backSkin)
            stackedSkin.name = "skin"
            tile.setDob(stackedSkin)

            // The focus skin is built only when focus is enabled. It uses the same tab shapes with
            // the focusColor key, and it repeats the TV corner rules so its outline matches the
            // normal skin.
            if (!CoreConfig.isFocusDisabled) {
                val frameSkin = StyledSkin(NineSliceBitmap(roundTabTexture))
                frameSkin.name = "frontFocusedSkin"
                frameSkin.setAlphaValue(1.0F)
                frameSkin.setColorKey("focusColor")
                frameSkin.setDarkAlphaValue(1.0F)

                val focusedBackSlice = NineSliceBitmap(roundTabInvertedTexture)
                if (DeviceInfo.isTv()) {
                    if (tile.isHighlighted) {
                        focusedBackSlice.setCornerVisible(Corner.TOP_LEFT, false)
                    } else if (tile.isSelectedFlag) {
                        focusedBackSlice.setCornerVisible(Corner.TOP_RIGHT, false)
                    }
                }
                val focusedBackSkin = StyledSkin(focusedBackSlice)
                focusedBackSkin.name = "backFocusedSkin"
                focusedBackSkin.setAlphaKey("darkBackgroundAlpha")
                focusedBackSkin.setColorKey("darkBackgroundColor")
                val focusStackedSkin: DisplayObject = StackedPressable(frameSkin, focusedBackSkin)
                focusStackedSkin.name = "skin"
                tile.setDisabledSkin(focusStackedSkin)

                // fillColor is set only in this branch. With focus disabled the tile keeps
                // whatever value it had.
                tile.fillColor = 0xffffff
            }
            // The font styles are assigned whether or not focus is enabled.
            tile.smallFontStyle = smallFontStyle
            tile.mediumFontStyle = mediumFontStyle
        }
    }

    private inner class DayTileSeparatorStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            // This initializer always throws after creating the dark skin.
            checkNotNull(control)
            createDarkSkin()
            throw NullPointerException()
        }
    }

    /**
     * The header location button gets the dark background skin, which is transparent in the normal
     * variant.
     */
    private inner class HeaderLocationButtonStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            (control as ButtonWidget).defaultSkin = createDarkBackgroundSkin()
        }
    }

    private inner class HeaderStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            // Casts the result of createDarkSkin to DisplayObjectContainer for setSkin. The right
            // inset is 0 at any scale.
            val header = control as ScreenHeader
            header.setRightInset(0 * scale)
            header.setSkin(createDarkSkin() as DisplayObjectContainer)
            header.setTitleFont(mediumFontStyle)
        }
    }

    /**
     * The folder skin is a round rect bound to the background keys, with dark keys for the dark
     * variant.
     */
    private inner class InspectorFolderStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val folder = control as InspectorFolder
            val bitmap = StyledSkin(NineSliceBitmap(roundRectTexture))
            bitmap.name = "skin"
            bitmap.setAlphaKey("backgroundAlpha")
            bitmap.setColorKey("backgroundColor")
            bitmap.setDarkAlphaKey("darkBackgroundAlpha")
            bitmap.setDarkColorKey("darkBackgroundColor")
            folder.skin = bitmap
        }
    }

    /**
     * Sets a plain rectangle background from createRectSkin, which is unnamed.
     */
    private inner class LandscapeActionsStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            (control as LandscapeActionsContainer).setBackgroundSkin(createRectSkin())
        }
    }

    /**
     * Casts to HeaderLocationButton, not ButtonWidget. The body is named "locationButtonBody", and
     * a press shows the focus-colored round rect.
     */
    private inner class LocationButtonStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val button = control as HeaderLocationButton
            button.setAlphaKey("alpha")
            button.setColorKey("color")
            val body: DisplayObject = NineSliceBitmap(roundRectTexture)
            body.name = "locationButtonBody"
            val skin = StyledSkin(body)
            skin.name = "skin"
            skin.setAlphaKey("backgroundAlpha")
            skin.setColorKey("backgroundColor")
            skin.setDarkAlphaKey("darkBackgroundAlpha")
            skin.setDarkColorKey("darkBackgroundColor")
            button.defaultSkin = skin
            button.setPressedSkin(createFocusedBodySkin())
        }
    }

    private inner class LiveButtonStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val button = control as ButtonWidget
            val atlas = YoStage.instance.textStyle
            val body: DisplayObject = ThreePartBitmap(liveButtonTexture)
            body.name = "liveButtonBody"
            // In right-to-left layouts each live button body is mirrored with scaleX = -1. The
            // disabled body below is mirrored the same way.
            if (LocalizedStrings.rightToLeft) {
                body.scaleX = -1.0F
            }
            val upSkin = StyledSkin(body)
            upSkin.name = "skin"
            upSkin.setAlphaKey("backgroundAlpha")
            upSkin.setColorKey("backgroundColor")
            upSkin.setDarkAlphaKey("darkBackgroundAlpha")
            upSkin.setDarkColorKey("darkBackgroundColor")
            button.setAlphaKey("alpha")
            button.setColorKey("color")
            // This replaces the "skin" name set above, so the default skin ends up named
            // "liveButton upSkin".
            upSkin.name = "liveButton upSkin"
            button.defaultSkin = upSkin
            val disabledBody: DisplayObject = ThreePartBitmap(liveButtonTexture)
            if (LocalizedStrings.rightToLeft) {
                disabledBody.scaleX = -1.0F
            }
            disabledBody.name = "liveButtonBody"
            val disabledSkin = StyledSkin(disabledBody)
            disabledSkin.name = "skin"
            disabledSkin.setAlphaValue(1.0F)
            disabledSkin.setColorKey("focusColor")
            disabledSkin.setDarkAlphaValue(1.0F)
            button.setDisabledSkin(disabledSkin)
            button.setFocusRequested(true)
            // The gap is truncated to whole pixels: 9 at scale 1.5.
            button.setIconGap((6 * scale).toInt().toFloat())
            val labelFont: FontStyle
            // In release mode there is no vertical padding, the RTL paddings are 12·scale and
            // 8·scale, and the small font is used. Otherwise the vertical padding is truncated
            // 10·scale, both RTL paddings are 20·scale, and the medium font is used.
            if (DeviceInfo.isReleaseMode()) {
                val verticalPadding = 0f
                button.setPaddingTop(verticalPadding * scale)
                button.setPaddingBottom(verticalPadding * scale)
                button.setPaddingRtl(12 * scale)
                button.setHorizontalPaddingRtl(8 * scale)
                labelFont = smallFontStyle
            } else {
                val verticalPadding = 10f
                button.setPaddingTop((verticalPadding * scale).toInt().toFloat())
                button.setPaddingBottom((verticalPadding * scale).toInt().toFloat())
                val horizontalPadding = 20f
                button.setPaddingRtl(horizontalPadding * scale)
                button.setHorizontalPaddingRtl(horizontalPadding * scale)
                labelFont = mediumFontStyle
            }
            button.setLabel(TextFieldFactory.create(labelFont))
            // The sizes are truncated toward zero. At scale 1.5 the minimum size is 105 by 52,
            // because 52.5 drops to 52.
            button.minWidth = (70 * scale).toInt().toFloat()
            button.minHeight = (35 * scale).toInt().toFloat()
            button.contentWidth = 30 * scale
            button.contentHeight = 75 * scale
            button.icon = TextureBitmap(atlas.findTexture("live-rewind"))
            // Icon smoothing is on only for right-to-left layouts.
            button.setIconSmoothing(LocalizedStrings.rightToLeft)
            button.setIconColor(0xffffff)
            button.setIconAlignment(0)
        }
    }

    /**
     * The default setup is overridden with 4·scale padding on all sides and a minimum size of
     * 53·scale, which is not floored (79.5 at scale 1.5).
     */
    private inner class TvButtonStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val button = control as ButtonWidget
            applyDefaultButtonStyle(button)
            val padding = 4 * scale
            button.setPaddingTop(padding)
            button.setPaddingBottom(padding)
            button.setPaddingLeft(padding)
            button.setPaddingRight(padding)
            val minSize = 53 * scale
            button.minWidth = minSize
            button.minHeight = minSize
            button.fontStyle = mediumFontStyle
            button.defaultSkin = createRoundRectSkin()
            button.setDisabledSkin(createFocusedBodySkin())
            button.setFocusRequested(true)
        }
    }

    /**
     * A button used as a read-only message: it has 8·scale padding, no foreground keys, a
     * fixed-color skin, and isInteractive set to false.
     */
    private inner class MessageLabelStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val button = control as ButtonWidget
            applyDefaultButtonStyle(button)
            button.fontStyle = smallFontStyle
            button.setPadding(8 * scale)
            button.setAlphaKey(null)
            button.setColorKey(null)
            val bitmap = StyledSkin(NineSliceBitmap(roundRectTexture))
            bitmap.name = "skin"
            bitmap.setAlphaValue(0.8F)
            bitmap.setColorValue(0x3D4A57)
            bitmap.setDarkAlphaValue(1.0F)
            button.defaultSkin = bitmap
            button.isInteractive = false
        }
    }

    private inner class NanoMonitorStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            // Assigning a NanoMonitor to a ButtonWidget variable compiles only because NanoMonitor
            // is a ButtonWidget subtype, so the default setup applies to it.
            val button: ButtonWidget = control as NanoMonitor
            applyDefaultButtonStyle(button)
            button.defaultSkin = createRoundBackgroundSkin()
            button.fontStyle = smallFontStyle
        }
    }

    /**
     * Same font and text setup as PhoneInspectorStyle. In addition it sets a round-rect header
     * bound to the background keys, which has no dark keys.
     */
    private inner class PhoneInspectorBackgroundStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val inspector = control as PhoneInspector
            inspector.setFontStyle(smallFontStyle)
            inspector.setSmallFontStyle(smallFontStyle)
            inspector.setHugeFontStyle(hugeFontStyle)
            // The wind text uses largeFontStyle, whose size depends on TV and release mode.
            inspector.setWindFontStyle(largeFontStyle)
            inspector.setTextColor(0xffffff)
            val bitmap = StyledSkin(NineSliceBitmap(roundRectTexture))
            bitmap.setAlphaKey("backgroundAlpha")
            bitmap.setColorKey("backgroundColor")
            bitmap.name = "skin"
            inspector.header = bitmap
        }
    }

    private inner class PhoneInspectorStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val inspector = control as PhoneInspector
            inspector.setFontStyle(smallFontStyle)
            inspector.setSmallFontStyle(smallFontStyle)
            inspector.setHugeFontStyle(hugeFontStyle)
            inspector.setWindFontStyle(largeFontStyle)
            inspector.setTextColor(0xffffff)
        }
    }

    /**
     * Gives the classic inspector medium body text, small secondary text and the huge font for
     * temperatures, with no header skin.
     */
    private inner class ClassicInspectorStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = hugeFontStyle
        }
    }

    /**
     * Same fonts as ClassicInspectorStyle, plus a round-rect header bound to the background keys.
     */
    private inner class ClassicInspectorBackgroundStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = hugeFontStyle
            val bitmap = StyledSkin(NineSliceBitmap(roundRectTexture))
            bitmap.setAlphaKey("backgroundAlpha")
            bitmap.setColorKey("backgroundColor")
            bitmap.name = "skin"
            inspector.header = bitmap
        }
    }

    private inner class CopyrightBarStyle : ControlInitializer() {
        override fun initialize(control: UiControl) {
            val copyrightBar = control as CopyrightBar
            copyrightBar.fontStyle = smallFontStyle
        }
    }

    /**
     * Casts to RefreshSwitch and sets its circle and icon from named atlas textures.
     */
    private inner class RefreshSwitchStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val switch = control as RefreshSwitch
            val region = YoStage.instance.textStyle
            switch.circle = TextureBitmap(region.getTexture("ic_circle_container_24dp"))
            switch.icon = TextureBitmap(region.getTexture("ic_refresh_white_24dp"))
        }
    }

    private inner class RsSkinnedContainerStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            (control as SkinnedContainer).setBackgroundSkin(createRoundRectSkin())
        }
    }

    private inner class RsTooltipStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val tooltip = control as Tooltip
            // Setting pivotX to half the bitmap width centres the pointer horizontally on its x
            // position.
            val bitmap = TextureBitmap(YoStage.instance.textStyle.findTexture("tooltip-pointer"))
            bitmap.pivotX = bitmap.width / 2.0F
            tooltip.setSkin(TooltipSkin(bitmap, NineSliceBitmap(roundRectTexture)))
            // The highlight color is read from uiManager each time a tooltip is initialized, not
            // once in init.
            val highlightColor = uiManager.getColor("highlightColor")
            tooltip.setFontStyle(smallFontStyle)
            tooltip.setHighlightColor(highlightColor)
        }
    }

    private inner class TimeIndicatorStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val indicator = control as TimeIndicator
            indicator.setBackgroundSkin(createRoundRectSkin())
            // Clears the custom view. The side paddings of 4·scale are set only outside release
            // mode.
            indicator.customView = null
            if (!DeviceInfo.isReleaseMode()) {
                indicator.setLeftPadding(4.0F * scale)
                indicator.setRightPadding(4.0F * scale)
            }
        }
    }

    /**
     * The top bar background is the dark skin: it follows the dark background keys in the normal
     * variant and uses fixed values in the dark one.
     */
    private inner class TopBarStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            (control as TopBarView).setBackgroundSkin(createDarkSkin())
        }
    }

    /**
     * The weather state panel gets an unnamed round-rect background from createRoundRectSkin.
     */
    private inner class WeatherStateStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            (control as WeatherStatePanel).setBackgroundSkin(createRoundRectSkin())
        }
    }

    /**
     * Registered twice in init, for the app and wallpaper landscape panels. Both get a fresh
     * round-rect background for each control.
     */
    protected inner class LandscapePanelStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            (control as LandscapePanel).setBackgroundSkin(createRoundRectSkin())
        }
    }

    /**
     * Round tab button with the setupSelectedTab layout on a full-circle background that follows
     * the background keys.
     */
    protected open inner class TabStyle: ControlInitializer() {
        override fun initialize(control: UiControl) {
            val button = control as ButtonWidget
            setupSelectedTab(button)
            button.defaultSkin = createBackgroundSkin()
        }
    }

    companion object
}
