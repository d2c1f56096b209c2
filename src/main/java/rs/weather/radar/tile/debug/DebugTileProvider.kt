package rs.weather.radar.tile.debug

import rs.core.collection.CacheMap
import rs.lib.mp.map.overlay.TileProvider
import rs.weather.radar.tile.utils.TileImageUtils

/**
 * Provider of debug tiles
 */
class DebugTileProvider : TileProvider {

    /**
     * Holds each generated tile per address, so a tile is drawn once until dispose.
     */
    private val cache: CacheMap = CacheMap()

    /**
     * Clears the tile cache
     */
    override fun dispose() {
        cache.clear()
    }

    override fun getTile(x: Int, y: Int, z: Int): ByteArray {
        val key = tileKey(x, y, z)
        // CacheMap returns an untyped value, so the entry is cast back to the tile bytes.
        var image = cache.get(key) as ByteArray?
        if (image == null) {
            image = TileImageUtils.createDebugTile(x, y, z)
            cache[key] = image
            return image
        }
        return image
    }

    companion object {
        /**
         * Key of image cache based on the tile address
         */
        private fun tileKey(
            x: Int, y: Int, z: Int
        ): String = "$x, $y, $z"
    }
}
