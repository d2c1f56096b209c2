/*
 * Base for landscape parts whose look follows the season: a day change or a full context change
 * calls the subclass's applyState and then marks the part validated. Subclasses call resolveLabel
 * for the season label, which the location's climate may remap and an override label replaces.
 */
package yo.lib.mp.gl.landscape.parts

import rs.core.severe
import yo.core.location.climate.ClimateSeasons
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

abstract class SeasonalPart(partId: String, boxId: String? = null) : LandscapePart(partId, boxId) {
    var assetName: String? = null
    protected var myLabel: String? = null
    private var overrideLabel: String? = null

    /**
     * False until the season's state is applied.
     */
    protected var validated = true

    init {
        this.validated = false
    }

    /**
     * Order matters: validated turns true only after applyState returns, so an applyState that
     * throws leaves it false.
     */
    private fun updateMeFromParent() {
        applyState()
        validated = true
    }

    // Maps the season id through the location's climate, when the location has one.
    private fun resolveClimateSeason(seasonId: String): String {
        // The season id comes back unchanged when there is no current location info, no climate
        // id, or no match in ClimateSeasons.
        val climateId = context.locationState.getCurrentInfo()?.climateId
        if (climateId != null) {
            val climateSeasonId = ClimateSeasons.findSeasonId(climateId, seasonId)
            if (climateSeasonId != null) {
                return climateSeasonId
            }
        }
        return seasonId
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!isAttached) {
            severe("SeasonBook, model change event when not attached")
            return
        }
        if (!delta.allChanged && !delta.dayChanged) {
            return
        }

        updateMeFromParent()
    }

    val assetUrl: String?
        get() = assetName?.let { "assets://$it" }

    protected fun resolveLabel(): String {
        val label0 = resolveClimateSeason(context.momentEvent.getSeasonId() ?: "summer")
        // The climate lookup still runs when an override is set; the override simply wins.
        return overrideLabel ?: label0
    }

    fun setOverrideLabel(label: String?) {
        overrideLabel = label
    }

    protected abstract fun applyState()
}
