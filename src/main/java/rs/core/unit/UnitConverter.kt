/*
 * Converts a value between unit ids through each group's base unit, using the groups that
 * UnitGroups lists for the source unit.
 */
package rs.core.unit

object UnitConverter {
    private fun convertWithGroup(groupMap: Map<String, Any?>, from: String, to: String, value: Float): Float {
        var current = value
        val fromConversion = groupMap[from] ?: return Float.NaN
        var fromConv: UnitGroups.UnitConversion? = null
        // A group maps each unit id to the string "base" or to a UnitConversion. Any string on the
        // target side returns the base value unchanged.
        if (!(fromConversion is String) || "base" != fromConversion) {
            fromConv = fromConversion as UnitGroups.UnitConversion?
            current = fromConv!!.toBase(current).toFloat()
        }
        val toConversion = groupMap[to] ?: return Float.NaN
        if (toConversion is String) return current
        if ("base" == toConversion) return current
        val toConv = toConversion as UnitGroups.UnitConversion?
        return toConv!!.fromBase(current).toFloat()
    }

    fun convert(from: String, to: String, value: Float): Float {
        if (value.isNaN()) return value
        var converted = Float.NaN
        val extraGroups = UnitGroups.groupsFor(from)
            ?: throw RuntimeException("groups is null, from=$from, to=$to")
        // Each group converts the original value. A NaN, including one from a unit missing in a
        // group's map, stops the loop. Otherwise the last group's result wins, and an empty list
        // returns NaN.
        for (group in extraGroups) {
            val groupMap = UnitGroups.mapFor(group) ?: continue
            converted = convertWithGroup(groupMap, from, to, value)
            if (converted.isNaN()) break
        }
        return converted
    }
}
