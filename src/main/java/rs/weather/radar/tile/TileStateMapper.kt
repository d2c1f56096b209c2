/*
 * Maps repository tile data to a TileState. A loaded tile wins over error and loading, and the
 * params' highRes flag decides high or low res.
 */
package rs.weather.radar.tile

import rs.weather.radar.tile.repository.TileData

fun TileData.toTileState(): TileState {
    return when {
        isLoaded && tileParams.highRes -> TileState.LOADED_HIGH_RES
        isLoaded && !tileParams.highRes -> TileState.LOADED_LOW_RES
        isError -> TileState.ERROR
        isLoading -> TileState.LOADING
        else -> TileState.DEFAULT
    }
}
