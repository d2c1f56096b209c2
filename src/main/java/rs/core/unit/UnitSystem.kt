package rs.core.unit

import kotlinx.serialization.json.JsonElement
import rs.core.event.FunctionSignal
import rs.core.json.JsonUtil

/**
 * The unit of each aspect ("temperature", "wind_speed", "pressure", "distance", "rain_rate"),
 * and the level pressure is shown for: "sea" or "location".
 */
class UnitSystem(val id: String, val name: String, units: Map<String, String>) {
    private val defaults = HashMap(units)
    private val units = HashMap(units)

    /** Fires with this system when save() stores a change. */
    val changeSignal = FunctionSignal<UnitSystem?>()

    var level: String = "sea"

    val displayName: String get() = name

    val pressureLevel: String get() = level

    fun getSystemId(): String = id

    fun unitFor(aspect: String): String? = units[aspect]
    fun getUnit(aspect: String): String? = unitFor(aspect)
    fun getValue(aspect: String): String? = unitFor(aspect)
    fun getAspectValue(aspect: String): String? = unitFor(aspect)

    fun setValue(aspect: String, unit: String) {
        units[aspect] = unit
    }

    fun markLocationRequired(level: String) {
        this.level = level
    }

    /** A plus before a positive temperature, as the Russian system writes it. */
    fun showPlusSign(): Boolean = id == "russia"

    /**
     * Whether a temperature formatted without its unit already ends in a degree sign; the
     * formatter writes none in any system, so the callers add it.
     */
    fun hasDegreeSign(): Boolean = false

    /**
     * Temperatures in Celsius, which are written with a sign ("+5") rather than a degree sign.
     */
    fun isMetric(): Boolean = unitFor("temperature") == "c"

    /** Tells the listeners of changeSignal about the units set. */
    fun save() {
        changeSignal.fire(this)
    }

    /** Makes the system ready to convert with: every aspect gets a known unit. */
    fun activate() {
        normalize()
    }

    /** An aspect without a unit that UnitLabels knows gets its unit from construction back. */
    fun normalize() {
        for ((aspect, unit) in defaults) {
            if (UnitLabels.symbolFor(units[aspect] ?: "") == null) units[aspect] = unit
        }
        if (level != "sea" && level != "location") level = "sea"
    }

    fun readJson(json: JsonElement?) {
        for (aspect in defaults.keys) JsonUtil.getString(json, aspect)?.let { units[aspect] = it }
        JsonUtil.getString(json, "pressureLevel")?.let { level = it }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        for ((aspect, unit) in units) JsonUtil.putString(map, aspect, unit)
        JsonUtil.putString(map, "pressureLevel", level)
    }

    override fun toString(): String = "UnitSystem(id=$id, units=$units, level=$level)"
}
