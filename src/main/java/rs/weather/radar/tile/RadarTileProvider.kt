package rs.weather.radar.tile

import rs.core.CoreConfig
import rs.core.logWarning
import rs.lib.mp.map.overlay.TileProvider
import rs.weather.radar.tile.repository.TileRepository
import rs.weather.radar.utils.RadarLog

/**
 * Tile provider for the radar overlay.
 *
 * Serves tile bytes from the [TileRepository] for the current [TimeMoment] and [RadarApi],
 * records each tile's [TileState] in the [TileStateRegistry] and, once every tile registered
 * via [registerTiles] is loaded or has failed, invokes the callback set with [setOnAllTilesLoaded].
 * Tiles are not loaded while the overlay is invisible unless [setLoadWhileHidden] allows it.
 */
class RadarTileProvider(
    private val tileRepository: TileRepository,
    private val timeMoment: TimeMoment,
    private val api: RadarApi,
    private val tileStateRegistry: TileStateRegistry,
    // The overlay wrapper this provider serves tiles to
    private var overlayWrapper: TileOverlayWrapper? = null
) : TileProvider {
    companion object {
        private const val LOG_TAG = "RadarTileProvider"
    }

    // Optional listener taking a zoom level; it is stored but not invoked here.
    private var tileListener: ((zoom: Int) -> Unit)? = null

    // Tracks currently registered (expected) tiles and their last-known load state.
    // If non-empty, provider will notify via onAllTilesLoaded when every tile reaches a terminal state.
    private val pendingTiles = mutableMapOf<String, TileState>()


    // Called when all currently tracked tiles are loaded or errored.
    private var onAllTilesLoaded: (() -> Unit)? = null

    /**
     * A single zero-length array is shared by every skipped or failed tile.
     */
    private val emptyTile = ByteArray(0)

    private var disposed = false

    // When true the provider loads tiles even while the overlay is hidden.
    // When false it skips loads while hidden and marks the overlay for reset.
    private var loadWhileHidden = true

    fun setTileListener(listener: ((zoom: Int) -> Unit)?) {
        tileListener = listener
    }

    /**
     * Register the set of tiles that will be requested for the next update.
     * This informs the provider which tiles are expected so it can notify when
     * every one of them is loaded.
     *
     * @param tiles list of tile keys that will be queried by the map controller.
     */
    fun registerTiles(tiles: List<TileKey>) {
        for (tileParams in tiles) {
            // Keys hold only x, y and zoom. Registering the same tile for another moment or api
            // overwrites the entry.
            pendingTiles[TileOverlayWrapper.tileKey(
                TileParams(tileParams, timeMoment, api)
            )] = TileState.DEFAULT
        }
    }

    /**
     * Allows toggling whether the provider should initiate tile loads while the
     * overlay is hidden. When true (default) loads are permitted even if hidden.
     */
    fun setLoadWhileHidden(loadWhileHidden: Boolean) {
        this.loadWhileHidden = loadWhileHidden
    }

    /**
     * Consumers register a callback that is invoked when all tiles previously
     * registered via [registerTiles] are loaded or have failed.
     */
    fun setOnAllTilesLoaded(callback: (() -> Unit)?) {
        onAllTilesLoaded = callback
    }

    override fun dispose() {
        disposed = true
    }

    fun setOverlayWrapper(wrapper: TileOverlayWrapper?) {
        overlayWrapper = wrapper
    }

    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
        // After dispose, neither the repository nor the registry is touched.
        if (disposed) return emptyTile
        val tileParams = TileParams(x, y, zoom, timeMoment, api)

        if (overlayWrapper?.isRemoved == true) {
            logWarning(
                LOG_TAG,
                "getTile: $tileParams, skipping... Overlay removed!!!"
            )
            return emptyTile
        }

        // With no wrapper, the overlay counts as visible and tiles load.
        if ((overlayWrapper?.isVisible ?: true) || loadWhileHidden) {
            overlayWrapper?.setIdle(false)

            // Exactly the minimum zoom is requested as high-res. Below it the tile is refused, and
            // above it tiles stay low-res.
            if (tileRepository.minZoom == zoom) {
                tileParams.highRes = true
            } else if (zoom < tileRepository.minZoom) {
                logWarning(
                    LOG_TAG,
                    "getTile: WARNING, unsupported zoom level requested $zoom"
                )
                return emptyTile
            }

            // Read tile data and derive its state
            val data = tileRepository.getTile(tileParams)
            // In failOnEmptyTile mode a missing tile crashes here instead of being logged.
            if (CoreConfig.failOnEmptyTile && data == null) {
                throw IllegalStateException("getTile: tile data empty for $tileParams")
            }

            if (data == null) {
                RadarLog.error(
                    LOG_TAG, "getTile: tile data empty"
                )
                return emptyTile
            }

            val state = data.toTileState()
            // Update central registry only if the new state differs from current
            if (tileStateRegistry.getState(tileParams) != state) {
                tileStateRegistry.setState(tileParams, state)
            }

            // This assignment also adds tiles that were never registered, so a LOADING tile
            // outside the set keeps the callback from firing until it finishes.
            if (pendingTiles.isNotEmpty() && state == TileState.LOADING) {
                pendingTiles[TileOverlayWrapper.tileKey(tileParams)] = state
            }

            if (pendingTiles.isNotEmpty()) {
                val loaded = state.isLoaded
                if (state.isError || loaded) {
                    val tileKey = TileOverlayWrapper.tileKey(tileParams)
                    // The callback fires only when this removal empties the map. Finished tiles
                    // that were never tracked leave it untouched.
                    val removed = pendingTiles.remove(tileKey)
                    if (removed != null && pendingTiles.isEmpty()) {
                        onAllTilesLoaded?.invoke()
                    }
                }
            }

            RadarLog.debug(
                LOG_TAG,
                "getTile: $tileParams state=${data.state}, tileStateMapSize=${pendingTiles.size}"
            )
            return data.data
        }

        // Warns only on the first skipped tile. The flag then suppresses it until reset clears it.
        if (overlayWrapper?.isNeedsReset != true) logWarning(
            LOG_TAG,
            "getTile: $tileParams, skipping tile load. Overlay is invisible"
        )
        // show() will clear the tile cache so the skipped tiles are requested again.
        overlayWrapper?.isNeedsReset = true
        return emptyTile
    }
}
