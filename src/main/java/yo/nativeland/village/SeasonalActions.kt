/*
 * Keeps actions as the manifest's landscape actions allowed in the current season, and signals a
 * re-render whenever that list is rebuilt. start records the season, listens for context changes
 * and builds the list. After that, the list is rebuilt only when the day or everything has changed
 * and the season id differs. dispose stops listening.
 */
package yo.nativeland.village

import rs.core.event.DeltaEvent
import rs.core.event.Event
import yo.core.location.moment.MomentDay
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.model.landscape.ui.LandscapeAction

class SeasonalActions(private val landscape: VillageLandscape) {
    var currentSeasonId: String? = null
    var actions: Array<LandscapeAction> = emptyArray()
        private set
    private val winterActions = arrayOf("sleigh", "skating", "ski", "snowman", "snowball")
    private val summerActions = arrayOf("sunbathe", "swim", "duck", "spade", "mushroom", "butterfly", "firefly", "bug", "dragonfly", "stork")
    val moment: MomentDay
        get() = landscape.context.momentEvent

    fun start() {
        currentSeasonId = moment.getSeasonId()
        landscape.context.changeEvent.add(::onContextChange)
        updateActions()
    }

    fun dispose() {
        landscape.context.changeEvent.remove(::onContextChange)
    }

    private fun onContextChange(e: Event) {
        val event = e as DeltaEvent
        val delta = event.delta as ContextDelta
        if (delta.allChanged || delta.dayChanged) {
            val seasonId = moment.getSeasonId()
            if (currentSeasonId != seasonId) {
                currentSeasonId = seasonId
                updateActions()
            }
        }
    }

    private fun updateActions() {
        val actions = landscape.requireInfo().manifest.requireActions
        val actionList = ArrayList<LandscapeAction>()
        for (action in actions) {
            // Winter actions are dropped outside winter, summer actions are dropped in winter, and
            // scythe is dropped outside summer and autumn. In spring, sleigh and scythe go while
            // swim stays. Actions in neither list pass in every season.
            if (!(winterActions.contains(action.id) && currentSeasonId != "winter")
                    && !(summerActions.contains(action.id) && currentSeasonId == "winter")
                    && !(action.id == "scythe" && currentSeasonId != "summer" && currentSeasonId != "autumn")) {
                actionList.add(action)
            }
        }
        this.actions = actionList.toTypedArray()
        landscape.onRenderedChange.dispatch()
    }
}
