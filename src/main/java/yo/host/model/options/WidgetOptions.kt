package yo.host.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.core.options.OptionsNode
import yo.widget.WidgetSettings

/**
 * Persists the widgets' look and the list of placed widgets.
 */
object WidgetOptions : OptionsNode("widget") {
    val settings = WidgetSettings()

    override fun doReadJson(json: JsonObject?) {
        settings.loadFromJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        settings.saveToJson(parent)
    }
}
