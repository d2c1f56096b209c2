package rs.weather.radar.tile

import yo.core.location.LocationInfo
import yo.core.location.RegionCountries

/**
 * Resolves a [RadarRegion] for a location.
 *
 * Rules applied (in order):
 * - US locations => [RadarRegion.UNITED_STATES]
 * - EU countries => [RadarRegion.EU]
 * - Eastern Asia countries => [RadarRegion.EASTERN_ASIA]
 * - Country id "2077456" => [RadarRegion.AUSTRALIA]
 * - If no region fits, return [RadarRegion.OTHER]
 */
object RegionResolver {

    fun resolveRegion(info: LocationInfo): RadarRegion {
        val noRegion = RadarRegion.OTHER
        // Checks run in order and the first match wins, so a country in several lists gets the
        // earliest region.
        val countryId: String? = info.serverInfo.countryId

        // US short-circuit first
        if (info.isUs()) return RadarRegion.UNITED_STATES

        // EU short-circuit
        if (RegionCountries.isEu(countryId)) return RadarRegion.EU

        // Eastern Asia
        if (RegionCountries.isEasternAsia(countryId)) return RadarRegion.EASTERN_ASIA

        // Australia
        if ("2077456" == countryId) return RadarRegion.AUSTRALIA

        // Any id matching none of the checks falls back to OTHER.
        return noRegion
    }
}
