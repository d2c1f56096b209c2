package rs.core.unit

/** The units an aspect can be shown in, with their groups' conversions. */
object UnitAspects {
    @JvmStatic
    fun getAspectOptions(aspect: String): Map<String, Any?> =
        if (aspect == "pressureLevel") linkedMapOf("sea" to null, "location" to null) else UnitGroups.mapFor(aspect) ?: emptyMap()
}

object UnitNames {
    /** The unit's name in the current locale; for a pressure level, its name. */
    @JvmStatic
    fun getLabel(option: String): String = when (option) {
        "sea" -> rs.core.locale.LocalizedStrings.translate("Sea level")
        "location" -> rs.core.locale.LocalizedStrings.translate("Location level")
        else -> UnitLabels.getUnitName(option)
    }
}

object UnitSymbols {
    @JvmStatic fun symbolOf(unit: String): String = UnitLabels.labelFor(unit)
}

fun formatAspectValue(aspect: String, value: Float, includeUnit: Boolean): String =
    UnitSystems.formatAspectValue(aspect, value, includeUnit)
