package rs.core.unit

import rs.core.locale.LocalizedStrings

/**
 * The symbol of each unit id, e.g. "°C" for "c", and the locale key of its name.
 */
object UnitLabels {
    private val symbols = mapOf(
        "c" to "°C", "f" to "°F",
        "mps" to "m/s", "kph" to "km/h", "mph" to "mph", "kn" to "kn",
        "mbar" to "mbar", "hpa" to "hPa", "kpa" to "kPa", "in" to "in", "mm" to "mm",
        "m" to "m", "km" to "km", "mile" to "mi"
    )
    private val names = mapOf(
        "c" to "Celsius", "f" to "Fahrenheit",
        "mps" to "m/s", "kph" to "km/h", "mph" to "mph", "kn" to "knots",
        "mbar" to "mbar", "hpa" to "hPa", "kpa" to "kPa", "in" to "inches", "mm" to "mm",
        "m" to "meters", "km" to "km", "mile" to "miles"
    )

    /** Null for an unknown unit. */
    @JvmStatic fun symbolFor(unit: String): String? = symbols[unit]
    @JvmStatic fun labelFor(unit: String): String = symbolFor(unit) ?: unit
    @JvmStatic fun getLabel(unit: String): String = labelFor(unit)

    /** The locale key of the unit's name; null for an unknown unit. */
    @JvmStatic fun translationKeyFor(unit: String): String? = names[unit]
    @JvmStatic fun getValueName(unit: String): String = translationKeyFor(unit) ?: unit
    @JvmStatic fun getUnitName(unit: String): String = LocalizedStrings.translate(getValueName(unit))
}
