package rs.weather.radar.tile

import rs.lib.mp.map.overlay.TileProvider

/**
 * Simple [TileProvider] implementation that always returns the given [tileBytes]
 * for any tile coordinates. The optional listener receives the requested zoom level.
 */
class StaticTileOverlay(
    private val tileBytes: ByteArray
) : TileProvider {
    private var tileListener: ((Int) -> Unit)? = null

    fun setTileListener(listener: ((Int) -> Unit)?) {
        tileListener = listener
    }

    /**
     * Every x and y gets the same bytes. The listener sees the zoom before they are returned.
     */
    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
        tileListener?.invoke(zoom)
        return tileBytes
    }

    /**
     * Nothing is owned here. The caller still holds the bytes.
     */
    override fun dispose() {
    }
}
