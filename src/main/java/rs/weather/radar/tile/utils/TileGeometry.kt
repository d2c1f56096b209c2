package rs.weather.radar.tile.utils

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import rs.lib.mp.math.MathUtil
import rs.lib.mp.map.GeoPoint
import rs.lib.mp.map.GeoBounds
import rs.weather.radar.tile.TileKey

/**
 * Utility class to work with tile calculation for LatLng
 */
object TileGeometry {

    private fun tileLatitude(pTileY: Int, pZoom: Int): Double {
        // This is inverse Web Mercator: y 0 is the top edge and y = 2^zoom the bottom edge.
        val n = PI - 2.0 * PI * pTileY.toDouble() / 2.0.pow(pZoom)
        return MathUtil.toDegrees(Math.atan(sinh(n)))
    }

    private fun tileLongitude(pTileX: Int, pZoom: Int): Double {
        // At zoom 1, x values 0, 1 and 2 give -180, 0 and 180.
        return pTileX.toDouble() / 2.0.pow(pZoom) * 360.0 - 180.0
    }

    /**
     * Truncates toward zero: -1.7f gives -1.
     */
    @JvmStatic
    fun floatToInt(f: Float): Int {
        return f.toInt()
    }

    /**
     * Find the tile within the region's tile bounds which contains the given point
     * at the given zoom level.
     * @param aCenter representative geo point
     * @param aMapRegionWrap map region
     * @return the tile if found, otherwise null
     */
    @JvmStatic
    fun findTileContaining(aCenter: GeoPoint, aMapRegionWrap: GeoBounds, aZoomLevel: Int): TileKey? {
        val tileBounds = regionTileBounds(aMapRegionWrap, aZoomLevel)
        val minXVal: Int = tileBounds.southWestTile.tileX
        val maxXVal: Int = tileBounds.northEastTile.tileX
        // Tiles are scanned west to east and north to south, and the first tile containing the
        // point is returned.
        for (x in minXVal..maxXVal) {
            // The north-east tile has the smaller y, so it starts the y range.
            val minYVal: Int = tileBounds.northEastTile.tileY
            val maxYVal: Int = tileBounds.southWestTile.tileY
            for (y in minYVal..maxYVal) {
                if (containsPoint(aCenter, x, y, aZoomLevel)) {
                    return TileKey(x, y, aZoomLevel)
                }
            }
        }
        return null
    }

    /**
     * Get the tile containing the given coordinates, clamped to the tile range of the zoom level.
     */
    private fun tileAt(lat: Double, lon: Double, zoom: Int): TileKey {
        // This is the number of tiles per axis: zoom 3 gives 8.
        val n = 1 shl zoom
        var tileX = floor((lon + 180.0) / 360.0 * n).toInt()

        // Longitude 180 maps to n, so it is clamped to the last column.
        if (tileX < 0) tileX = 0
        if (tileX >= n) tileX = n - 1

        // Mercator y: latitude 0 gives n/2. Latitudes beyond the projection limit fall outside and
        // are clamped below.
        var tileY =
            floor((1.0 - (ln(tan(MathUtil.toRadians(lat)) + 1.0 / cos(MathUtil.toRadians(lat))) / PI)) / 2.0 * n).toInt()
        if (tileY < 0) tileY = 0
        if (tileY >= n) tileY = n - 1

        return TileKey(tileX, tileY, zoom)
    }

    /**
     * Get the region's tile bounds with the ones on NE and SW corners.
     * @return A tile key-based bounding box of the specified region
     */
    @JvmStatic
    fun regionTileBounds(mapRegionWrap: GeoBounds, zoom: Int): TileBounds {
        val northEastGeoPointWrap = mapRegionWrap.nE
        val southWestGeoPointWrap = mapRegionWrap.sW

        val northEast = tileAt(northEastGeoPointWrap.latitude, northEastGeoPointWrap.longitude, zoom)
        val southWest = tileAt(southWestGeoPointWrap.latitude, southWestGeoPointWrap.longitude, zoom)
        return TileBounds(northEastTile = northEast, southWestTile = southWest)
    }

    class LatLngBounds2 {
        var north = 0.0
        var south = 0.0
        var east = 0.0
        var west = 0.0
    }

    @JvmStatic
    fun createLatLngBounds(pTileX: Int, pTileY: Int, pZoom: Int): LatLngBounds2 {
        val tileBounds = LatLngBounds2()
        tileBounds.north = tileLatitude(pTileY, pZoom)
        // The south edge is the north edge of the next row down.
        tileBounds.south = tileLatitude(pTileY + 1, pZoom)
        tileBounds.west = tileLongitude(pTileX, pZoom)
        tileBounds.east = tileLongitude(pTileX + 1, pZoom)
        return tileBounds
    }

    private fun containsPoint(aCenter: GeoPoint, pTileX: Int, pTileY: Int, pZoom: Int): Boolean {
        val tileBounds = createLatLngBounds(pTileX, pTileY, pZoom)
        val tileRect = GeoBounds(
            GeoPoint(
                tileBounds.south,
                tileBounds.west
            ),
            GeoPoint(
                tileBounds.north,
                tileBounds.east
            )
        )

        return tileRect.containsPoint(aCenter)
    }

}
