/*
 * Stores weather state under "weather". Reading restores WeatherManager from that node and then
 * listens to weatherUpdated, so later updates invalidate options. Writing delegates to
 * WeatherManager.saveState.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.ObjectEventListener
import yo.core.weather.WeatherManager

object WeatherOptions: OptionsNode("weather") {
    private val listener = ObjectEventListener<Unit?> { invalidate() }

    override fun doReadJson(json: JsonObject?) {
        WeatherManager.restoreState(json)
        WeatherManager.weatherUpdated.addListener(listener)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        WeatherManager.saveState(parent)
    }
}
