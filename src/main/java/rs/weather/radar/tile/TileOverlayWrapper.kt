/*
 * Tracks load progress and visibility for one map tile overlay. onTileLoading and onTileLoaded add
 * and remove tiles in per-zoom maps keyed by x_y_zoom. They keep loadedFlag true exactly when no
 * tile is loading, and validateState enforces this after each call. When a tile finishes while the
 * overlay has been shown, isNeedsReset is set, and the next show() clears the overlay's tile cache
 * through reset().
 */
package rs.weather.radar.tile

import rs.core.event.Observable
import rs.lib.mp.map.overlay.MapTileOverlay
import rs.weather.radar.utils.RadarLog

class TileOverlayWrapper(
    private val overlayId: String,
    loaded: Boolean
) {

    var isNeedsReset = false

    /**
     * Assigning any overlay, null included, clears isNeedsReset and sets isShown; isRemoved
     * becomes true only when the value is null.
     */
    var overlay: MapTileOverlay? = null
        set(value) {
            isNeedsReset = false
            isShown = true
            field = value
            isRemoved = value == null
        }

    var isShown = false
        private set

    var isRemoved = false
        private set

    /**
     * Reads false when there is no overlay, but setting it, as hide and show do, throws
     * IllegalStateException when overlay is null.
     */
    var isVisible: Boolean
        get() = overlay?.isVisible ?: false
        private set(value) {
            checkNotNull(overlay).isVisible = value
        }

    // Observable loaded flag so external listeners can be notified when state changes.
    val loadedFlag = rs.core.event.Observable(true)

    /**
     * The outer key is the zoom as a string and the inner key is tileKey, so tiles that differ
     * only in time or API share one entry.
     */
    private val loadingTileMap = mutableMapOf<String, MutableMap<String, TileParams>>()

    /**
     * Creates and stores an empty map for a zoom on first access, so even a call to
     * isZoomLevelEmpty adds an entry.
     */
    private fun getTileMapByZoom(zoom: Int): MutableMap<String, TileParams> {
        val zoomKey = zoom.toString()
        return loadingTileMap.getOrPut(zoomKey) { mutableMapOf() }
    }

    init {
        loadedFlag.value = loaded
    }

    private fun validateState() {
        if (!loadedFlag.value && !hasLoadingTiles()) {
            throw IllegalStateException("Validation failed for $overlayId")
        }
        if (loadedFlag.value && hasLoadingTiles()) {
            throw IllegalStateException("Validation failed for $overlayId")
        }
    }

    fun hide() {
        RadarLog.debug(TAG, "hide: $overlayId")
        isVisible = false
    }

    private var isIdle = true


    public fun hasLoadingTiles(): Boolean {
        return loadingTileMap.any { it.value.isNotEmpty() }
    }

    fun isZoomLevelEmpty(zoom: Int): Boolean {
        return getTileMapByZoom(zoom).isEmpty()
    }

    fun release() {
        isShown = false
        isRemoved = true
        overlay?.remove()
        overlay = null
        isIdle = true
    }

    fun reset() {
        RadarLog.debug(TAG, "reset: $overlayId")
        checkNotNull(overlay).clearTileCache()
        this.isNeedsReset = false
    }

    fun setIdle(idle: Boolean) {
        this.isIdle = idle
    }

    fun onTileLoaded(tileParams: TileParams) {
        isIdle = false
        val before = hasLoadingTiles()
        getTileMapByZoom(tileParams.zoom).remove(tileKey(tileParams))
        // Uses the state from before the removal. For example, a shown overlay whose last loading
        // tile now finishes has before=true, so a reset is requested.
        val forceReload = isShown && before
        if (!hasLoadingTiles() && !loadedFlag.value) {
            loadedFlag.value = true
            RadarLog.debug(
                TAG, "setTileLoaded: $tileParams. All tiles loaded, needsReset=$forceReload"
            )
        }
        if (forceReload) isNeedsReset = true
        validateState()
    }

    fun onTileLoading(tileParams: TileParams) {
        isIdle = false
        val map = getTileMapByZoom(tileParams.zoom)
        val wasLoaded = loadedFlag.value
        map[tileKey(tileParams)] = tileParams
        if (wasLoaded) RadarLog.debug(
            TAG, "setTileLoading: %s. Overlay loading ...", tileParams
        )
        loadedFlag.value = false
        validateState()
    }

    fun show() {
        val needsReset = isNeedsReset
        val visible = isVisible
        RadarLog.debug(
            TAG,
            "show: $overlayId visible=$visible, needsReset=$needsReset"
        )
        if (!visible) {
            isVisible = true
            isShown = true
        }
        // Uses the value read before visibility changed; reset then clears the tile cache and
        // isNeedsReset.
        if (needsReset) reset()
    }

    override fun toString(): String {
        val loaded = loadedFlag.value
        val shown = isShown
        val visible = isVisible
        val loadingTileMap = loadingTileMap
        return "loaded=$loaded,shown=$shown,visible=$visible,loadingTileMap=$loadingTileMap"
    }

    companion object {
        private const val TAG = "YoRadar::TileOverlayWrapper"

        fun tileKey(tileParams: TileParams): String {
            return "${tileParams.x}_${tileParams.y}_${tileParams.zoom}"
        }
    }

}
