/*
 * Holds the climate id that ClimateSeasons.findSeasonId compares against.
 */
package yo.core.location.climate

object ClimateIds {
    /**
     * Landscapes of this climate show "naked" in place of winter.
     */
    const val SEASIDE = "seaside"
}
