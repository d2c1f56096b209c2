package rs.weather.radar.map

import android.graphics.RectF
import rs.lib.mp.map.GeoPoint
import rs.lib.mp.map.MapProjection
import rs.weather.radar.tile.TileKey
import rs.weather.radar.tile.utils.TileGeometry

object TileScreenBounds {
    private const val PORT = 64

    /**
     * Returns a [RectF] in screen coordinates that corresponds to the geographic bounds of [tileParams],
     * inset by [PORT] on each side.
     *
     * @param mapProjection the current map projection to convert geo coordinates to screen points
     * @param tileParams the tile parameters (x, y, z) to compute bounds for
     */
    fun computeScreenBounds(mapProjection: MapProjection, tileParams: TileKey): RectF {
        val lb = TileGeometry.createLatLngBounds(tileParams.tileX, tileParams.tileY, tileParams.zoom)
        // The north-west corner becomes the screen top-left and the south-east corner the
        // bottom-right, because screen y grows downward.
        val left = mapProjection.toScreenLocation(GeoPoint(lb.north, lb.west))
        val right = mapProjection.toScreenLocation(GeoPoint(lb.south, lb.east))
        val l = left.x
        val t = left.y
        val r = right.x
        val b = right.y
        // Each edge moves PORT pixels inward. A tile spanning 0..256 px on screen becomes 64..192.
        // Below 128 px, left ends up past right.
        val shrunkLeft = l + PORT
        val shrunkTop = t + PORT
        val shrunkRight = r - PORT
        val shrunkBottom = b - PORT
        return RectF(shrunkLeft.toFloat(), shrunkTop.toFloat(), shrunkRight.toFloat(), shrunkBottom.toFloat())
    }
}
