/*
 * Shows a bar along the bottom of the landscape with two tappable labels. On the left is a credit:
 * the app title with a randomly chosen social logo and link, or the photo's author for picture
 * landscapes. On the right is the weather forecast provider. doInit builds the labels and
 * subscribes to location, landscape-switch and view-change events, which all just request a
 * redraw; doLayout then recomputes text, icon, link, colours and positions. Taps open the current
 * link on the main thread, and setEnabled fades the gradient behind the labels in or out.
 */
package yo.lib.mp.gl.ui.copyrightBar

import kotlin.random.Random
import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.ui.LabeledTextItem
import yo.core.AppBuild
import yo.core.location.LocationSelector
import yo.core.weather.WeatherText
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeChangeEvent
import yo.lib.mp.gl.ui.SmoothGradientCover
import yo.lib.mp.gl.view.screen.LandscapeScreen
import yo.lib.mp.model.YoModel

class CopyrightBar(private val screen: LandscapeScreen) : UiControl() {
    /**
     * Sits behind both labels: doLayout inserts it at child index 0 on the first layout and
     * stretches it to the bar's size each time.
     */
    private val gradient: SmoothGradientCover = SmoothGradientCover().apply {
        setDirection(3)
    }
    /**
     * When true, the left label is hidden and the provider label is moved to the left margin.
     */
    private var hidden: Boolean = false
    lateinit var fontStyle: FontStyle
    private lateinit var title: String
    private lateinit var linkUrl: String
    private var logo: TextureBitmap? = null
    /**
     * The link the left label opens, recomputed on every layout; when it is null, a tap on the
     * label does nothing.
     */
    private var shownLinkUrl: String? = null
    private lateinit var location: LocationSelector
    private lateinit var landscape: Landscape
    private lateinit var leftLabel: LabeledTextItem
    private lateinit var providerLabel: LabeledTextItem
    /**
     * Edge gap in whole pixels, set in doInit as 4 times the UI scale, truncated; scale 2.5 gives
     * 10.
     */
    private var margin = 0
    private val landscapeListener = { event: LandscapeChangeEvent -> onLandscapeChanged(event)
    }
    private val landscapeChangeCallback = { onRefreshRequested() }
    private val locationListener = { _: Any? -> onLocationChanged() }
    private var enabled = true

    private fun onLandscapeChanged(event: LandscapeChangeEvent) {
        // Moves the view-change subscription from the previous landscape (event.from, skipped when
        // null) to the current one. It keeps the new reference so doDispose unsubscribes from the
        // right object.
        val landscape = screen.landscape
        event.from?.onViewChange?.unsubscribe(landscapeChangeCallback)
        landscape.onViewChange.subscribe(landscapeChangeCallback)
        this.landscape = landscape
        requestRedraw()
    }

    private fun onRefreshRequested() {
        requestRedraw()
    }

    private fun onLocationChanged() {
        requestRedraw()
    }

    private val textColor: Int
        get() {
            // While the gradient is enabled the text is 0xCCCCCC; when disabled it falls to
            // 0x505050, or 0xA0A0A0 for free licences.
            var color1 = 0xCCCCCC
            var color = 0x505050
            if (YoModel.licenseManager.isFree) {
                color = 0xA0A0A0
            }
            if (!enabled) {
                color1 = color
            }
            return color1
        }

    /**
     * Gives the gradient's current alpha while enabled and a fixed 1 while disabled.
     */
    fun getGradientScale(): Float {
        return if (enabled) {
            gradient.alpha
        } else {
            1f
        }
    }

    // Not the control's isEnabled (input): whether the photo's copyright gradient shows.
    @JvmName("setGradientEnabled")
    fun setEnabled(value: Boolean) {
        // An unchanged value returns early, so no redundant redraw is requested.
        if (enabled == value) {
            return
        }
        enabled = value
        if (value) {
            // When enabled the gradient behind the labels shows at 0.65 alpha; when disabled it is
            // transparent.
            gradient.alpha = .65f
        } else {
            gradient.alpha = 0f
        }
        requestRedraw()
    }

    private fun updateLabelColors() {
        val color = textColor
        leftLabel.multColor = color
        providerLabel.multColor = color
    }

    private fun updateProviderLabel() {
        val uiManager = requireStage().ui
        // A missing provider id falls back to "default" before it is turned into display text.
        val forecastSourceId = location.weatherLocation.forecast.getProvider() ?: "default"
        providerLabel.setText(WeatherText.describeForecastSource(forecastSourceId))
        val hasLink = location.weatherLocation.forecast.getWeatherPart().url != null
        // Listener, interactivity, touch height and colour change only when link availability
        // flips. doInit starts the label interactive with the listener attached, so a forecast
        // without a url detaches it on the first layout.
        if (providerLabel.isInteractive != hasLink) {
            if (hasLink) {
                providerLabel.onMotion.addListener(providerLinkListener)
            } else {
                providerLabel.onMotion.removeListener(providerLinkListener)
            }
            providerLabel.isInteractive = hasLink
            providerLabel.buttonMode = hasLink
            providerLabel.contentHeight = 44f * uiManager.scale
            providerLabel.multColor = textColor
        }
    }

    override val styleClass: String?
        get() = styleClassName

    private val styleClassName = "CopyrightBar"

    override fun doDispose() {
        // Undoes the subscriptions made in doInit and onLandscapeChanged, using the stored
        // location and landscape references.
        screen.landscapeNest.switchEvent.remove(landscapeListener)
        leftLabel.onMotion.removeListener(socialLinkListener)
        location.dispatcher.remove(locationListener)
        landscape.onViewChange.unsubscribe(landscapeChangeCallback)
    }

    override fun doInit() {
        location = screen.view.momentWindow.location
        location.dispatcher.add(locationListener)
        val landscapeView = screen.landscapeNest
        landscape = landscapeView.landscape
        landscapeView.switchEvent.add(landscapeListener)
        landscape.onViewChange.subscribe(landscapeChangeCallback)
        // Pick a random social link for the left label
        val random = Random
        val r = random.nextFloat()
        val languageCode = LocalizedStrings.toLanguageCode(LocalizedStrings.getCurrentLocaleValue())
        title = "SkyApp.example"
        linkUrl = "http://skyapp.example?ref=android"
        val logoName: String?
        if (languageCode == "ru") {
            if (random.nextFloat() < 0.5) {
                logoName = "vk-logo"
                title = "SkyApp"
                linkUrl = "https://vk.com/skyapp"
            } else {
                logoName = null
            }
        } else if (r < 0.2) {
            logoName = "reddit-logo"
            title = "SkyApp"
            linkUrl = "https://reddit.com/r/SkyApp"
        } else if (r < 0.4) {
            logoName = "instagram-logo"
            title = "SkyApp"
            linkUrl = "https://instagram.com/skyapp"
        } else if (r < 0.6) {
            logoName = "fb-logo"
            title = "SkyApp"
            linkUrl = "https://facebook.com/skyapp"
        } else if (r < 0.8) {
            logoName = "x-logo"
            title = "SkyApp"
            linkUrl = "https://x.com/skyapp"
        } else {
            logoName = null
        }
        // Both a missing logo name and a dev build leave the left label without an icon.
        logo = if (logoName == null) null else YoStage.instance.textStyle.createBitmap(logoName)
        val uiManager = requireStage().ui
        margin = (4 * uiManager.scale).toInt()
        val fontFactory = TextFieldFactory
        var textField = fontFactory.create(fontStyle)
        leftLabel = LabeledTextItem(null, textField)
        addChild(leftLabel)
        leftLabel.isInteractive = true
        leftLabel.name = "socialLink"
        leftLabel.buttonMode = true
        leftLabel.contentHeight = 44 * uiManager.scale
        leftLabel.onMotion.addListener(socialLinkListener)
        // Widens the touch area by 12 scaled pixels only when device info is available; the left
        // label uses setHitOffset, the provider label setHitPadding.
        if (DeviceInfo.isAvailable) {
            val pix = 12 * uiManager.scale
            leftLabel.setHitOffset(pix)
        }
        textField = fontFactory.create(fontStyle)
        providerLabel = LabeledTextItem(null, textField)
        addChild(providerLabel)
        providerLabel.isInteractive = true
        providerLabel.buttonMode = true
        providerLabel.contentHeight = 44 * uiManager.scale
        if (DeviceInfo.isAvailable) {
            val pix = 12 * uiManager.scale
            providerLabel.setHitPadding(pix)
        }
        providerLabel.onMotion.addListener(providerLinkListener)
        updateLabelColors()
    }

    private val socialLinkListener: ObjectEventListener<TouchEvent> = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            // An event whose actionIndex2 is above 1 is marked handled and ignored. Otherwise only
            // an up event whose action is not 3 opens the link, and only while the label is still
            // hit.
            if (value.actionIndex2 > 1) {
                value.isHandled = true
                return
            }
            if (!(value.isUp && value.action != 3)) {
                return
            }
            if (leftLabel.isHit) {
                val url = shownLinkUrl
                if (url != null) {
                    // Opening is handed to the main thread instead of running inside the touch
                    // handler.
                    App.getMainThread().post { DeviceInfo.openUrl(url) }
                }
            }
        }
    }
    private val providerLinkListener: ObjectEventListener<TouchEvent> = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            // Same filtering as the social link listener, but the url is read fresh from the
            // forecast at tap time.
            if (value.actionIndex2 > 1) {
                value.isHandled = true
                return
            }
            if (!(value.isUp && value.action != 3)) {
                return
            }
            if (providerLabel.isHit) {
                // The forecast's link; one without a url is logged as severe.
                val link = location.weatherLocation.forecast.getWeatherPart()
                val url = link.url
                if (url == null) {
                    severe("url missing")
                    return
                }
                App.getMainThread().execute { DeviceInfo.openUrl(url) }
            }
        }
    }

    override fun doLayout() {
        updateLabelColors()
        // Added on the first layout at index 0 so it is drawn under both labels.
        if (gradient.parent == null) {
            addChildAt(gradient, 0)
        }
        gradient.x = 0f
        gradient.y = 0f
        gradient.setSize(getWidth().toInt(), getHeight().toInt())
        val uiManager = requireStage().ui
        // top stays 0, so both labels sit flush with the bar's bottom edge.
        var top = 0 * uiManager.scale
        var authorLeft = title
        var logo: TextureBitmap? = logo
        shownLinkUrl = linkUrl
        val landscape = screen.landscape
        // Layout cannot proceed without landscape info; it throws, putting the landscape's
        // disposed and initialised state in the message.
        val info = landscape.getInfo()
            ?: throw RuntimeException(
                "landscapeInfo is null, landscape=" + landscape + ", landscape.isDisposed=" + landscape.isDisposed +
                    ", landscape.isInitialised()=" + landscape.isInitialised()
            )
        // For a picture landscape with a photo author, the credit becomes the author, the logo is
        // dropped and the link becomes the photo url.
        if (info.manifest.type == "picture") {
            val manifest = landscape.getView().getViewInfo().manifest
            val photoAuthor = manifest.photoAuthor
            if (photoAuthor != null) {
                authorLeft = photoAuthor
                logo = null
                val photoUrl = manifest.photoUrl
                shownLinkUrl = photoUrl
                // Stock photo links are hidden for Russian accounts and dev builds
                if (photoUrl != null && (photoUrl.contains("pixabay") || photoUrl.contains("pexels")) && (YoModel.licenseManager.isRussiaAccountEstimation || AppBuild.isDev)) {
                    shownLinkUrl = null
                }
            }
        }
        // Dev builds show no link and no logo, whatever was chosen above.
        if (AppBuild.isDev) {
            shownLinkUrl = null
            logo = null
        }
        val margin = (this.margin).toFloat()
        leftLabel.isVisible = !hidden
        if (leftLabel.isVisible) {
            leftLabel.setText(authorLeft)
            leftLabel.setIcon(logo)
            if (logo != null) {
                leftLabel.setSpacing(4 * uiManager.scale)
            }
            leftLabel.validateNow()
            // Floored to whole pixels; bar height 60 and label height 44 give y 16.
            leftLabel.x = Math.floor(margin.toDouble()).toFloat()
            leftLabel.y = (
                Math.floor(((getHeight() + top - leftLabel.getHeight()).toDouble()))
                    .toFloat()
            )
        }
        updateProviderLabel()
        providerLabel.validateNow()
        // Right-aligned against the margin: bar width 400, label width 120 and margin 4 give x
        // 276.
        providerLabel.x = (
            Math.floor(
                ((currentWidth - providerLabel.getWidth() - this.margin).toDouble())
            ).toFloat()
        )

        if (hidden) {
            // With the credit hidden, the provider label takes the left slot.
            providerLabel.x = margin
        }
        providerLabel.y = (
            Math.floor(((top + getHeight() - providerLabel.getHeight()).toDouble())).toFloat()
        )
    }

    companion object
}
