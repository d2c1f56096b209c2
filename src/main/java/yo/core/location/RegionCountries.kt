package yo.core.location

/**
 * Country groups by geonames country id, for choosing a regional radar.
 */
object RegionCountries {
    // The member states of the European Union.
    private val EU = setOf(
        "2782113", "2802361", "732800", "3202326", "146669", "3077311", "2623032", "453733",
        "660013", "3017382", "2921044", "390903", "719819", "2963597", "3175395", "458258",
        "597427", "2960313", "2562770", "2750405", "798544", "2264397", "798549", "3057568",
        "3190538", "2510769", "2661886"
    )

    // China, Hong Kong, Japan, Macao, Mongolia, North Korea, South Korea, Taiwan.
    private val EASTERN_ASIA = setOf(
        "1814991", "1819730", "1861060", "1821275", "2029969", "1873107", "1835841", "1668284"
    )

    fun isEu(countryId: String?): Boolean = countryId in EU

    fun isEasternAsia(countryId: String?): Boolean = countryId in EASTERN_ASIA
}
