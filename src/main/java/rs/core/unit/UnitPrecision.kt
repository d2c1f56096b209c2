/*
 * Holds the number of decimal places for each aspect and unit, used when values are formatted.
 */
package rs.core.unit

class UnitPrecision {
    private val precisionByAspect: HashMap<String, HashMap<String, Dimension>>

    /**
     * Each aspect gets its own fresh map. pressure has entries only for kpa and in, while
     * pressure_trend also covers hpa and mm.
     */
    init {
        precisionByAspect = HashMap()
        var aspects: HashMap<String, Dimension> = HashMap()
        aspects["km"] = Dimension(0)
        aspects["mile"] = Dimension(0)
        precisionByAspect["distance"] = aspects

        aspects = HashMap()
        aspects["kpa"] = Dimension(1)
        aspects["in"] = Dimension(2)
        precisionByAspect["pressure"] = aspects

        aspects = HashMap()
        aspects["in"] = Dimension(2)
        aspects["kpa"] = Dimension(1)
        aspects["hpa"] = Dimension(1)
        aspects["mm"] = Dimension(1)
        precisionByAspect["pressure_trend"] = aspects

        aspects = HashMap()
        aspects["mm"] = Dimension(1)
        aspects["in"] = Dimension(2)
        precisionByAspect["rain_rate"] = aspects
    }

    fun getPrecision(aspectId: String, unitId: String): Int {
        // An unknown aspect or unit gives 0 decimals, and a stored -1 is also read as 0.
        val units = precisionByAspect[aspectId] ?: return 0
        val precision = units[unitId] ?: return 0
        val r = precision.value
        return if (r == -1) 0 else r
    }
}
