/*
 * Mutable holder for one tile's bytes, its parameters and its load state, with timestamps that
 * start at 0 for callers to set.
 */
package rs.weather.radar.tile.repository

import rs.weather.radar.tile.TileParams

class TileData(
    @JvmField var tileParams: TileParams,
    @JvmField var state: TileLoadState,
    @JvmField var data: ByteArray
) {
    @JvmField
    var lastUsedAt: Long = 0
    @JvmField
    var createdAt: Long = 0

    /**
     * Builds an entry that is already in the loaded state.
     */
    constructor(tileParams: TileParams, data: ByteArray) : this(tileParams, TileLoadState.STATE_LOADED, data)

    val isLoading: Boolean get() = state == TileLoadState.STATE_LOADING

    val isLoaded: Boolean get() = state == TileLoadState.STATE_LOADED

    val isError: Boolean get() = state == TileLoadState.STATE_ERROR

    override fun toString(): String {
        return "param=" + tileParams + ",state=" + state + ",size=" + data.size
    }

    companion object {
        /**
         * Shared by all instances; defaults to 256.
         */
        @JvmField
        var maxSize = 256
    }
}
