package rs.weather.radar.tile.repository

import rs.weather.radar.tile.TileParams

/** The tiles kept in memory, by tile, time and layer. */
interface TileCache {
    fun get(params: TileParams): TileData?

    fun put(tileData: TileData)

    fun remove(tileParams: TileParams)
}

enum class TileLoadState {
    STATE_DEFAULT,
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR,
}

/** Hears of the repository's tiles. */
interface TileListener {
    fun onTileLoading(params: TileParams) {}

    fun onTileLoaded(tileData: TileData)
}

/** Maps tile params between zoom levels and cuts a tile out of a coarser one. */
interface TileProcessor {
    fun paramsAtZoom(params: TileParams, zoom: Int): TileParams

    fun scaleTile(targetParams: TileParams, sourceTile: TileData): TileData?
}
