/*
 * Pairs a tile's params with a load state. It shares the base key, time moment and API of the
 * given params, but its highRes starts false and is not copied.
 */
package rs.weather.radar.tile

import rs.weather.radar.tile.repository.TileLoadState

class StatefulTileParams(
    tileParams: TileParams,
    state: TileLoadState
) : TileParams(tileParams.base, tileParams.timeMoment, tileParams.api) {

    val state: TileLoadState

    init {
        this.state = state ?: TileLoadState.STATE_DEFAULT
    }

    override fun toString(): String {
        return "x=$x, y=$y, state=$state, period=${timeMoment.formatted}"
    }
}
