package yo.core.location.climate

/**
 * The seasons a location can show, in the order of the year, with their titles.
 */
object ClimateSeasons {
    @JvmField
    val seasons = listOf("spring", "summer", "autumn", "naked", "winter")

    @JvmField
    val seasonKeys = seasons

    @JvmField
    val seasonTitles = mapOf(
        "spring" to "Spring",
        "summer" to "Summer",
        "autumn" to "Autumn",
        "naked" to "Late Autumn",
        "winter" to "Winter",
    )

    @JvmField
    val seasonNames = seasonTitles

    /**
     * The season a landscape of the given climate shows for seasonId, or null when it shows
     * seasonId itself. A seaside climate knows no winter.
     */
    @JvmStatic
    fun findSeasonId(climateId: String, seasonId: String): String? {
        if (climateId == ClimateIds.SEASIDE && seasonId == "winter") return "naked"
        return null
    }
}
