/*
 * Holds the tile keys at a region's north-east and south-west corners.
 */
package rs.weather.radar.tile.utils

import rs.weather.radar.tile.TileKey

class TileBounds(
    val northEastTile: TileKey,
    val southWestTile: TileKey
)
