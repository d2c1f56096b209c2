/*
 * Keeps a fixed set of unit systems and tracks the current one by id. It formats values stored in
 * the "cwf" system's units for display in the current system. formatAspectValue converts the value
 * through UnitConverter, takes decimals from UnitPrecision, and adds sign and unit labels.
 * setCurrentSystem moves unitListener onto the new system, so that system's changeSignal and the
 * switch itself both fire changeEvent.
 */
package rs.core.unit

import rs.core.MathUtil
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.severe
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong

object UnitSystems {
    @JvmField
    var changeEvent: FunctionSignal<Any?> = FunctionSignal()
    private val systems: ArrayList<UnitSystem>
    private val systemsById: HashMap<String, UnitSystem>
    private var currentSystemId = "us"
    private val precision: UnitPrecision
    /**
     * Relays changes of the system it is attached to as changeEvent. Only setCurrentSystem
     * attaches it, so the initial "us" system has no relay until a switch.
     */
    private val unitListener: ObjectEventListener<UnitSystem?> = object : ObjectEventListener<UnitSystem?> {
        override fun onEvent(unit: UnitSystem?) {
            changeEvent.fire(null)
        }
    }

    /**
     * Both collections must exist before registerSystems fills them.
     */
    init {
        systems = arrayListOf()
        systemsById = HashMap()
        registerSystems()
        precision = UnitPrecision()
    }

    private fun registerSystems() {
        // No system maps pressureLevel, which is why getUnitsDescription skips that aspect.
        val cwf: UnitSystem = UnitSystem("cwf", "CWF", hashMapOf(
            "temperature" to "c",
            "wind_speed" to "mps",
            "pressure" to "mbar",
            "distance" to "m",
            "rain_rate" to "mm"))
        systems.add(cwf)

        val us = UnitSystem("us", "USA", hashMapOf(
            "temperature" to "f",
            "wind_speed" to "mph",
            "pressure" to "in",
            "distance" to "mile",
            "rain_rate" to "in"))
        systems.add(us)

        val metric = UnitSystem("metric", "Metric", hashMapOf(
            "temperature" to "c",
            "wind_speed" to "kph",
            "pressure" to "hpa",
            "distance" to "km",
            "rain_rate" to "mm"))
        systems.add(metric)

        val uk = UnitSystem("uk", "UK", hashMapOf(
            "temperature" to "c",
            "wind_speed" to "mph",
            "pressure" to "mbar",
            "distance" to "mile",
            "rain_rate" to "mm"))
        systems.add(uk)

        val finland = UnitSystem("finland", "Finland", hashMapOf(
            "temperature" to "c",
            "wind_speed" to "mps",
            "pressure" to "hpa",
            "distance" to "km",
            "rain_rate" to "mm"))
        systems.add(finland)

        val russia = UnitSystem("russia", "Russia", hashMapOf(
            "temperature" to "c",
            "wind_speed" to "mps",
            "pressure" to "mm",
            "distance" to "km",
            "rain_rate" to "mm"))
        russia.markLocationRequired("location")
        systems.add(russia)

        val custom = UnitSystem("custom", "Custom", hashMapOf(
            "temperature" to "c",
            "wind_speed" to "mps",
            "pressure" to "mbar",
            "distance" to "m",
            "rain_rate" to "mm"))
        systems.add(custom)
        // Systems are indexed by id after all are listed, and a repeated id would keep the later
        // system.
        for (system in systems) systemsById[system.id] = system
    }

    @JvmStatic
    fun getDefaultSystemId(): String {
        // These checks run in order and the first match wins. Everything else falls back to
        // metric.
        if (LocalizedStrings.isEnglishUs()) return "us"
        if (LocalizedStrings.isEnglishUk()) return "uk"
        if (LocalizedStrings.isCisLanguage()) return "russia"
        if (LocalizedStrings.isFinnish()) return "finland"
        return "metric"
    }

    @JvmStatic
    fun formatAspect(aspect: String, value: Float, includeUnit: Boolean): String {
        return formatAspectValue(aspect, value, includeUnit)
    }

    @JvmStatic
    fun formatAspectValue(aspect: String, value: Float, includeUnit: Boolean = true, unitOverride: String? = null): String {
        // NaN input is reported to CrashReporter with the aspect and shown as "?". A NaN result
        // from conversion below is handled the same way.
        if (value.isNaN()) {
            CrashReporter.setString("aspect", aspect)
            val err: Exception = IllegalStateException("cwfValue is NaN")
            CrashReporter.recordException(err)
            return "?"
        }
        var cwfValue = value
        val newAspect: String
        // pressure_trend borrows the pressure units for conversion, but precision below is looked
        // up with the original aspect, whose table also covers hpa and mm.
        if (aspect == "pressure_trend") {
            newAspect = "pressure"
        } else {
            newAspect = aspect
        }
        val cwfSystem = systemsById["cwf"] ?: throw IllegalStateException("Required value was null.")
        val unit = unitOverride ?: currentSystem.unitFor(newAspect) ?: throw IllegalStateException("Required value was null.")
        val cwfUnit = cwfSystem.unitFor(newAspect) ?: throw IllegalStateException("Required value was null.")
        // Stored values are in the cwf unit. unitOverride replaces only the target unit.
        cwfValue = UnitConverter.convert(cwfUnit, unit, cwfValue)
        if (cwfValue.isNaN()) {
            CrashReporter.setString("aspect", aspect)
            val err: Exception = IllegalStateException("value is NaN")
            CrashReporter.recordException(err)
            return "?"
        }
        val precision = this.precision.getPrecision(aspect, unit)
        // The sign follows the value rounded to the shown precision. Temperature has no precision
        // table, so it always uses 0 decimals. For example, -0.4 rounds to 0 and prints "0" with
        // no sign, while -3.6 rounds to -4 and gets the minus.
        var sign = if (cwfValue.roundToInt() > 0) 1f else -1f
        if (precision > 0) sign = if ((cwfValue * 10.0.pow(precision.toDouble())).roundToLong() > 0) 1f else -1f
        var text = MathUtil.formatFloat(kotlin.math.abs(cwfValue), precision)
        if (precision == 0 && cwfValue.roundToInt() == 0) {
            sign = 0f
            text = "0"
        }
        var sb: StringBuilder
        if (aspect == "temperature") {
            if (sign > 0) {
                sb = StringBuilder()
                if (currentSystem.showPlusSign()) sb.append("+")
                sb.append(text)
                text = sb.toString()
            } else if (sign < 0) {
                sb = StringBuilder()
                // A Unicode minus sign (U+2212) is used here, not a hyphen.
                sb.append("−")
                sb.append(text)
                text = sb.toString()
            }
            if (!includeUnit) return text
            val s: String
            // Every unit other than "f" is labelled as Celsius.
            s = if (unit == "f") "°F" else "°C"
            return text + s
        }
        if (!includeUnit) return text
        sb = StringBuilder()
        // Inches attach the symbol directly, and every other unit gets a space before its symbol.
        if (unit != "in") sb.append(" ")
        sb.append(UnitLabels.symbolFor(unit))
        text = text + sb.toString()
        return text
    }

    @JvmStatic
    fun getCurrentSystem(): UnitSystem = currentSystem

    /** Fires when the current system or its units change, as changeEvent. */
    @JvmStatic
    val onChange: FunctionSignal<Any?> get() = changeEvent

    @JvmStatic
    fun formatValue(aspect: String, value: Float, includeUnit: Boolean): String = formatAspectValue(aspect, value, includeUnit)

    @JvmStatic
    @get:JvmName("currentSystemValue")
    val currentSystem: UnitSystem
        get() = systemsById[currentSystemId] ?: throw IllegalStateException("Required value was null.")

    @JvmStatic
    fun getUnitsDescription(): String {
        var units = ""
        val system = currentSystem
        // pressureLevel sits at index 3, so the i != 0 test still puts no comma before the first
        // aspect. Every system except custom gets its translated name with the unit list in
        // brackets.
        for (i in AspectLabels.ASPECT_IDS.indices) {
            val aspect = AspectLabels.ASPECT_IDS[i]
            if (aspect == "pressureLevel") continue
            val unit = system.unitFor(aspect) ?: throw IllegalStateException("Required value was null.")
            if (i != 0) units += ", "
            units += LocalizedStrings.translate(
                UnitLabels.translationKeyFor(unit) ?: throw IllegalStateException("Required value was null.")
            )
        }
        if (system.id != "custom") return LocalizedStrings.translate(system.name) + " (" + units + ")"
        return units
    }

    @JvmStatic
    fun getSystemById(id: String): UnitSystem? {
        return systemsById[id]
    }

    @JvmStatic
    fun requireSystem(id: String): UnitSystem {
        return getSystemById(id) ?: throw IllegalStateException("Required value was null.")
    }

    @JvmStatic
    fun setCurrentSystem(id: String): UnitSystem? {
        // === compares references, so only the same String instance returns early. An equal string
        // from elsewhere runs the full switch, which re-adds the listener and fires changeEvent.
        if (currentSystemId === id) return currentSystem
        // An unknown id is logged and returns null, leaving the current system and its listener
        // unchanged.
        val unitSystem = systemsById[id] ?: run {
            severe("UnitSystem not found")
            return null
        }
        val changeSignal = currentSystem.changeSignal
        val listener = unitListener
        // Removing from the old system before adding keeps the listener registered on one system only.
        changeSignal.removeListener(listener)
        // currentSystemId changes before changeEvent fires, so handlers that read currentSystem
        // see the new system.
        currentSystemId = id
        unitSystem.activate()
        unitSystem.changeSignal.addListener(listener)
        changeEvent.fire(null)
        return unitSystem
    }
}
