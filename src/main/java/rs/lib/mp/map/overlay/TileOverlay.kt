package rs.lib.mp.map.overlay

/** Answers the image bytes of the tile x, y at a zoom. */
interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): ByteArray?

    fun dispose()
}

/** A tile layer on the map. */
interface MapTileOverlay {
    var isVisible: Boolean

    fun clearTileCache()

    fun remove()
}

class MapTileOverlayOptions(
    val tileProvider: TileProvider,
    val transparency: Float,
    val loadTilesOnMainThread: Boolean,
    val tag: String,
    val isVisible: Boolean = true,
)

