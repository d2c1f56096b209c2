package rs.core.unit

/**
 * Units that convert into each other, by aspect. In each group one unit is the base ("base"),
 * and each other unit has a UnitConversion to and from it. "in" and "mm" stand both for rain and
 * for pressure (of mercury); both groups convert one into the other alike.
 */
object UnitGroups {
    class UnitConversion(private val factor: Double, private val offset: Double = 0.0) {
        fun toBase(value: Float): Double = value * factor + offset
        fun fromBase(value: Float): Double = (value - offset) / factor
    }

    private val groups: Map<String, Map<String, Any>> = mapOf(
        "temperature" to mapOf("c" to "base", "f" to UnitConversion(5.0 / 9.0, -160.0 / 9.0)),
        "wind_speed" to mapOf("mps" to "base", "kph" to UnitConversion(1 / 3.6), "mph" to UnitConversion(0.44704), "kn" to UnitConversion(0.514444)),
        "pressure" to mapOf("mbar" to "base", "hpa" to UnitConversion(1.0), "kpa" to UnitConversion(10.0), "in" to UnitConversion(33.8639), "mm" to UnitConversion(1.333224)),
        "distance" to mapOf("m" to "base", "km" to UnitConversion(1000.0), "mile" to UnitConversion(1609.344)),
        "rain_rate" to mapOf("mm" to "base", "in" to UnitConversion(25.4))
    )

    /** The groups that hold the unit; null when none does. */
    @JvmStatic
    fun groupsFor(unit: String): List<String>? = groups.filterValues { it.containsKey(unit) }.keys.toList().ifEmpty { null }

    @JvmStatic
    fun mapFor(group: String): Map<String, Any?>? = groups[group]
}
