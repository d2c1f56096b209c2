/*
 * Adapts the sensor parallax controller to the app window's landscape. Construction names the
 * context, clips it, shows a single page and leaves it inactive on TVs. prepareOptions later turns
 * the context on or off from the parallax options, on the nest's thread. Sensors come from the GL
 * screen view's window. Between start and dispose, an egg-hunt listener saves the egg-hunt model
 * as JSON whenever it changes.
 */
package yo.lib.mp.window

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.json.JsonUtil
import rs.core.system.DeviceInfo
import rs.lib.mp.sensor.SensorSource
import yo.core.options.GeneralOptions
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.landscape.core.SensorParallaxController
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.model.options.EggHuntOptions

class WindowLandscape(
    private val view: GlScreenView,
    host: LandscapeView2,
    landscapeContext: LandscapeContext
) : SensorParallaxController(host, landscapeContext) {
    /**
     * Defaults to a no-op, so it can be invoked before anything replaces it.
     */
    var callback: (String, Boolean)->Unit = { name, isTest -> doNothing(name, isTest) }

    private val eggHuntListener = EggHuntListener(host)

    init {
        getContext2().name = "Window"
        getContext2().clipMode = "clip"
        // The window shows one page; the wallpaper spreads its landscape over 4 home-screen pages.
        getContext2().pageCount = 1
        getContext2().active = !DeviceInfo.isTv()
    }

    private fun doNothing(name: String, isTest: Boolean) {}

    override fun start(landscape: Landscape) {
        super.start(landscape)
        getNest().name = "Window.host"
        getContext2().eggHuntModel.onChange.add(eggHuntListener)
    }

    override fun dispose() {
        val eggHuntModel = getContext2().eggHuntModel
        // The check lets dispose run even when start never registered the listener.
        if (eggHuntModel.onChange.has(eggHuntListener)) {
            eggHuntModel.onChange.remove(eggHuntListener)
        }
        super.dispose()
    }

    override fun prepareOptions() {
        val generalOptions = GeneralOptions
        val parallaxOptions = generalOptions.parallaxOptions
        // Parallax is on only when the user option is on and the core config does not disable it.
        val enabled = parallaxOptions.isEnabled && !CoreConfig.parallaxDisabled
        // On a TV the context stays inactive, matching the init block,
        // whatever the parallax options say.
        if (!DeviceInfo.isTv()) {
            // Posted to the nest's thread controller, so the flag changes on that thread rather
            // than on the caller's.
            getNest().threadController.post {
                getNest().context.active = enabled
            }
        }
    }

    override fun getSensor(): SensorSource? {
        return view.window.sensors
    }

    class EggHuntListener(private val landscape: LandscapeView2) : ObjectEventListener<Any?> {

        private fun saveJson(json: String) {
            EggHuntOptions.setJsonString(json)
        }

        override fun onEvent(event: Any?) {
            val eggHuntModel = landscape.context.eggHuntModel
            // A LinkedHashMap keeps the keys in the order that writeJson adds them.
            val map: MutableMap<String, JsonElement> = LinkedHashMap()
            eggHuntModel.writeJson(map)
            val json = JsonUtil.toJsonString(JsonObject(map))
            // The JSON is built before the hand-off, so the saved text is the model's state at
            // this event; only the write runs through the app thread controller.
            App.getThreadController().execute { saveJson(json) }
        }
    }
}
