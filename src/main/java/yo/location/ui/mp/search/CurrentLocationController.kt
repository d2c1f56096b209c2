/*
 * Fires changedEvent whenever the host's state or homeSearchMode signal fires, so listeners can
 * read isGeolocationActive again. The label is translated once, when the controller is built.
 */
package yo.location.ui.mp.search

import rs.core.event.FunctionSignal
import rs.core.locale.LocalizedStrings

class CurrentLocationController(private val host: LocationSearchController) {
    val changedEvent = FunctionSignal<CurrentLocationController>()

    val label = LocalizedStrings.translate("Use current location")

    init {
        host.state.add {
            changedEvent.fire(this@CurrentLocationController)
        }
        host.homeSearchMode.add {
            changedEvent.fire(this@CurrentLocationController)
        }
    }

    /**
     * True in the host's initial home search with geolocation state, or when homeSearchMode holds
     * true; any other value of either counts as inactive.
     */
    fun isGeolocationActive(): Boolean {
        return host.state.value == LocationSearchController.State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
                || host.homeSearchMode.value == true
    }
}
