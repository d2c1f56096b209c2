/*
 * Shows a button in the phone inspector labelled with a weather station or provider name beside an
 * antenna icon; tapping it opens the current weather's link URL. The button is built on first
 * access. onAttach sets its font, registers the click listener and fills it through onUpdate.
 * onDispose removes the listener. Each onUpdate re-reads the inspector's moment model, so the
 * label and the button's interactivity follow the latest weather.
 */
package yo.lib.mp.gl.ui.inspector.phone

import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.locale.translate
import rs.core.system.DeviceInfo
import rs.lib.mp.gl.ui.ButtonWidget
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.TextureBitmap
import yo.core.weather.WeatherManager
import yo.lib.mp.gl.core.YoStage

class LocationItem : InspectorPart() {
    private var antennaIcon: TextureBitmap? = null
    /**
     * The first access runs createButton, which calls inspector.requireStage(), so the button must
     * not be touched before the inspector has a stage.
     */
    private val button: ButtonWidget by lazy { createButton() }

    private fun createButton(): ButtonWidget {
        val stage = inspector.requireStage() as YoStage
        val dpi = stage.ui.scale
        val button = ButtonWidget()
        button.name = "RsButtonTransparent"
        button.init()
        button.setIgnoreSkinSize(true)
        button.setIconAlignment(0)
        button.setAlphaKey("alpha")
        button.setColorKey("color")
        button.setIconGap(4f * dpi)
        button.setPadding(1f * dpi)
        button.minHeight = 0f
        button.minWidth = 0f
        // All sizes scale with the stage UI scale; for example, scale 2 gives a content height of
        // 100 and an icon gap of 8.
        button.contentHeight = 50f * dpi
        return button
    }

    /**
     * Creates the antenna bitmap once and caches it in antennaIcon, so later updates reuse the
     * same bitmap.
     */
    private val antennaIconResource: TextureBitmap
        get() {
            if (antennaIcon == null) {
                val stage = inspector.requireStage() as YoStage
                antennaIcon = stage.textStyle.createBitmap("antenna")
                antennaIcon!!.setSourceIndex(2)
            }
            return antennaIcon!!
        }

    /**
     * A single listener instance is kept so that removeListener in onDispose receives the same
     * object that onAttach registered.
     */
    private val locationListener = ObjectEventListener<Any?> { onLocationClick() }

    override fun onAttach() {
        button.fontStyle = inspector.smallFontStyle
        button.clickEvent.addListener(locationListener)
        onUpdate()
    }

    override fun onDispose() {
        button.clickEvent.removeListener(locationListener)
    }

    override val view: DisplayObject get() {
        return button
    }

    override fun onUpdate() {
        val momentModel = inspector.momentModel
        val weather = momentModel.weather
        // The current location info must be present; a null here throws through the non-null
        // assertion.
        val location = momentModel.location.getCurrentInfo()!!
        val weatherStation = location.stationInfo
        val providerId = weather.providerId

        val url = weather.link?.url
        button.isInteractive = url != null

        // The station name wins unless the weather has an original source. After that comes the
        // provider's short name, and otherwise the translated "Unknown".
        val name: String?

        if (weatherStation != null && !weather.hasOriginal) {
            name = weatherStation.name
        }
        else if (providerId != null) {
            name = WeatherManager.getShortProviderName(providerId)
        } else {
            name = null
        }
        val text = name ?: "Unknown".translate()

        val label = button.ensureLabel()
        label.text = text
        val icon = antennaIconResource
        button.icon = icon
        button.validate()
    }

    private fun onLocationClick() {
        if (!inspector.isInteractive) return
        // The URL is re-read at click time rather than trusting the interactive flag set during
        // the last update.
        val url = inspector.momentModel.weather.link?.url ?: return
        val launcher = {
            openLink(url)
        }
        // The link is not opened inside the click callback; it is queued on the thread controller
        // with the captured URL.
        App.getThreadController().post(launcher)
    }

    private fun openLink(url: String) {
        DeviceInfo.openUrl(url)
    }
}
