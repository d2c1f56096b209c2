/*
 * A transparent button that shows the weather source name with an antenna icon and opens the
 * weather link when clicked. The button is configured once in the constructor. build only adds the
 * click listener and sets the font style, and release removes the listener, so attach and detach
 * must stay paired to avoid duplicate listeners. refresh sets visibility, interactivity and the
 * label from the current weather and location.
 */
package yo.lib.mp.gl.ui.inspector.classic

import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.severe
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureBitmap
import yo.core.weather.WeatherManager
import yo.lib.mp.gl.core.YoStage

/**
 * Weather station menu item. Can be clicked to open station link
 */
class StationItem : InspectorItem() {
    private val button: ButtonWidget
    private var antennaIcon: TextureBitmap? = null

    private val clickListener = object : ObjectEventListener<Any?> {
        fun openUrl(url: String?) {
            if (url == null) {
                severe("url missing")
                return
            }
            DeviceInfo.openUrl(url)
        }

        override fun onEvent(event: Any?) {
            // Clicks are ignored while the inspector is not interactive or the weather has no
            // link. The URL is read at click time and opened in a task posted to the app thread
            // controller.
            if (!inspector.isInteractive) return

            val link = inspector.momentModel.weather.link
            if (link == null) {
                return
            }
            val url = link.url
            App.threadController.postTask {
                openUrl(url)
            }
        }
    }

    /**
     * Creates the bitmap on first use and caches it, so later refreshes reuse one icon.
     */
    private fun getAntennaIcon(): TextureBitmap {
        return antennaIcon ?: YoStage.instance.textStyle.createBitmap("antenna").also {
            it.setSourceIndex(2)
        }.also { antennaIcon = it }
    }

    init {
        val scale = PixiStage.getCurrent().ui.scale
        button = ButtonWidget()
        button.name = "RsButtonTransparent"
        button.init()
        button.handlesMotion = true
        button.setIconAlignment(0)
        button.setAlphaKey("alpha")
        button.setColorKey("color")
        button.setIconGap(4 * scale)
        button.setPadding(1 * scale)
        button.minHeight = 0f
        button.minWidth = 0f

        button.contentHeight = 50 * scale
    }

    override fun build() {
        button.clickEvent.addListener(clickListener)
        button.fontStyle = inspector.smallFontStyle
    }

    override fun release() {
        button.clickEvent.removeListener(clickListener)
    }

    override val view: DisplayObject
        get() = button

    override fun refresh() {
        val momentModel = inspector.momentModel
        val weather = momentModel.weather
        // checkNotNull throws IllegalStateException when there is no current location info.
        val locationInfo = checkNotNull(momentModel.location.getCurrentInfo())
        val locationInfo2 = locationInfo.stationInfo
        val visible = weather.hasWeather && !weather.isExpired
        if (visible) {
            var providerId = weather.providerId
            var link = weather.link
            button.isInteractive = link?.url != null
            // The station name is used only when the location has a station and the weather has no
            // original; otherwise the short provider name is used. The elvis covers both branches,
            // so a null station name or a null provider id gives the translated "Unknown".
            var label = if (locationInfo2 != null && !weather.hasOriginal) {
                locationInfo2.name
            } else {
                if (providerId != null) WeatherManager.getShortProviderName(providerId) else null
            } ?: LocalizedStrings.translate("Unknown")
            button.ensureLabel().text = label
            val icon = getAntennaIcon()
            button.icon = icon
            button.validate()
        }
        button.isVisible = visible
    }
}
