/*
 * Keeps the selected unit system under the "unitSystem" node. Reading falls back to the default
 * system when no id is stored and to "us" when the id is unknown. For "custom", it loads the
 * system's fields from "customUnitSystem". It then posts the switch to the controller, and from
 * then on unit system changes invalidate options. Writing stores the current id and, for the
 * custom system, its fields.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.event.ObjectEventListener
import rs.core.json.JsonUtil
import rs.core.severe
import rs.core.unit.UnitSystem
import rs.core.unit.UnitSystems

object UnitSystemOptions: OptionsNode("unitSystem") {
    private val listener = ObjectEventListener<Any?> { invalidate() }

    private fun applyUnitSystem(selected: String) {
        UnitSystems.setCurrentSystem(selected)
        UnitSystems.changeEvent.addListener(listener)
    }

    override fun doReadJson(json: JsonObject?) {
        var selected = JsonUtil.getString(json, "selected")
        if (selected == null) {
            selected = UnitSystems.getDefaultSystemId()
        }

        // Example: a stored id "xyz" that matches no system logs a severe message, and reading
        // continues as "us".
        var unitSystem: UnitSystem? = UnitSystems.getSystemById(selected)
        if (unitSystem == null) {
            severe("Unexpected unit system, id=$selected")
            selected = "us"
            unitSystem = checkNotNull(UnitSystems.getSystemById("us"))
        }

        if (selected == "custom" && json != null) {
            val customSystemJson = JsonUtil.getObject(json, "customUnitSystem")
            if (customSystemJson == null) {
                severe("customUnitSystem node missing")
            } else {
                unitSystem.readJson(customSystemJson)
                unitSystem.normalize()
            }
        }

        val systemId = selected
        // The switch runs later from the controller's queue, outside readJson. The listener is
        // attached only after setCurrentSystem returns.
        App.getController().post(object : () -> Unit {
            override fun invoke() {
                applyUnitSystem(systemId)
            }
        })
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val unitSystem = UnitSystems.currentSystem
        val systemId = unitSystem.getSystemId()
        JsonUtil.putString(parent, "selected", systemId)

        if (systemId == "custom") {
            val child: MutableMap<String, JsonElement> = LinkedHashMap()
            parent["customUnitSystem"] = JsonObject(child)
            unitSystem.writeJson(child)
        }
    }
}
