/*
 * Stores a TileState for each tile key string and refuses transitions that would downgrade a
 * loaded tile; unknown keys read as DEFAULT.
 */
package rs.weather.radar.tile

import rs.core.CoreConfig
import rs.core.service.CrashReporter

/**
 * Registry of tile states keyed by tile coordinates, time moment and layer.
 */
class TileStateRegistry {
    private val states = HashMap<String, TileState>()

    private fun keyOf(tileParams: TileParams): String {
        // The key includes TimeMoment.toString(), which contains isNow, so the same time with a
        // different isNow flag gets its own entry.
        return "${tileParams.x}, ${tileParams.y}, ${tileParams.zoom}, ${tileParams.timeMoment}, ${tileParams.api.layerId}"
    }

    fun getState(tileParams: TileParams): TileState {
        return states[keyOf(tileParams)] ?: TileState.DEFAULT
    }

    fun setState(tileParams: TileParams, state: TileState) {
        val key = keyOf(tileParams)
        val oldState = states.getOrDefault(key, TileState.DEFAULT)

        if (oldState == state) return

        // A high-res tile may not return to LOADING, low-res, DEFAULT or ERROR. A low-res tile may
        // not return to DEFAULT or ERROR, but it may move to LOADING or LOADED_HIGH_RES.
        val validStateChange =
            !(oldState == TileState.LOADED_HIGH_RES && state == TileState.LOADING) &&
                    !(oldState == TileState.LOADED_HIGH_RES && state == TileState.LOADED_LOW_RES) &&
                    !(oldState == TileState.LOADED_HIGH_RES && state == TileState.DEFAULT) &&
                    !(oldState == TileState.LOADED_LOW_RES && state == TileState.DEFAULT) &&
                    !(oldState == TileState.LOADED_LOW_RES && state == TileState.ERROR) &&
                    !(oldState == TileState.LOADED_HIGH_RES && state == TileState.ERROR)
        val msg = "Invalid state change $oldState -> $state"
        if (!validStateChange) {
            // With strict checks on, a refused change throws; otherwise it is reported and the old
            // state is kept.
            if (CoreConfig.strictChecks) {
                throw IllegalStateException(msg)
            } else {
                CrashReporter.reportException(IllegalStateException(msg))
                return
            }
        }

        states[key] = state
    }

}
