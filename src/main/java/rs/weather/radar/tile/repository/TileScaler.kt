/*
 * Converts tile coordinates between zoom levels and builds a higher-zoom tile image by cropping
 * part of a lower-zoom tile. paramsAtZoom finds the lower-zoom tile that covers given coordinates,
 * scaleTile crops the matching sub-square out of that tile's image, and splitIntoChildren lists
 * every higher-zoom tile inside a source tile.
 */
package rs.weather.radar.tile.repository

import rs.core.service.CrashReporter
import rs.weather.radar.tile.TileParams
import rs.weather.radar.tile.utils.TileImageUtils

class TileScaler : TileProcessor {

    /**
     * Integer division maps a tile to the tile covering it at a lower zoom; e.g. x=13 at zoom 5 to
     * zoom 3 gives 4 tiles per side and x=3.
     */
    override fun paramsAtZoom(params: TileParams, zoom: Int): TileParams {
        val diff = params.zoom - zoom
        val tilesInOneDim = 1 shl diff
        val tileX = params.x / tilesInOneDim
        val tileY = params.y / tilesInOneDim
        return TileParams(tileX, tileY, zoom, params.timeMoment, params.api)
    }

    override fun scaleTile(targetParams: TileParams, sourceTile: TileData): TileData {
        val lowerZoom = sourceTile.tileParams.zoom
        val higherZoom = targetParams.zoom

        // The target must not be below the source zoom and must be at least 1.
        if (!(higherZoom >= lowerZoom && higherZoom >= 1)) error("Invalid target zoom level")

        val diff = higherZoom - lowerZoom
        val subTitleScale = 1 shl diff
        // Each zoom step halves the crop size: a difference of 3 gives scale 8 and 32 pixels,
        // while a difference above 8 gives 0.
        val subTitleSize = (TileScaler.TILE_SIZE / subTitleScale)
        val posX = targetParams.x
        val posY = targetParams.y

        val lowerPosX = targetParams.x / subTitleScale
        val lowerPosY = targetParams.y / subTitleScale

        // Position of the target tile within the source tile
        val startX = posX - lowerPosX * subTitleScale
        val startY = posY - lowerPosY * subTitleScale
        // A zero size is reported to CrashReporter with its inputs, then replaced by 1 so cropping
        // still proceeds.
        val newSubTileSize = if (subTitleSize == 0) {
            CrashReporter.setString(
                "context",
                "subTitleScale=$subTitleScale, diff=$diff, targetZoom=$higherZoom, sourceZoom=$lowerZoom"
            )
            CrashReporter.recordException(IllegalStateException("subTitleSize is 0"))
            1
        } else subTitleSize
        val cropTile = TileImageUtils.cropTile(
            sourceTile.data, startX, startY, newSubTileSize
        )
        return TileData(targetParams, cropTile)
    }

    companion object {
        private const val TILE_SIZE = 256

        /**
         * Source (1,2) at zoom 2 to zoom 3 yields x 2..3 by y 4..5, four tiles, x outer and y
         * inner.
         */
        fun splitIntoChildren(sourceParams: TileParams, zoom: Int): List<TileParams> {
            if (sourceParams.zoom > zoom) throw Error("Not supported")

            if (sourceParams.zoom == zoom) return listOf(TileParams(sourceParams))
            // Subtiles per dimension: 2^(zoom difference)
            val subTilesInOneDim = 1 shl (zoom - sourceParams.zoom)
            val count = subTilesInOneDim * subTilesInOneDim
            val result = ArrayList<TileParams>(count)
            val startX = sourceParams.x * subTilesInOneDim
            val endX = startX + subTilesInOneDim
            val startY = sourceParams.y * subTilesInOneDim
            val endY = startY + subTilesInOneDim
            for (x in startX until endX) {
                for (y in startY until endY) {
                    val subTileParams = TileParams(x, y, zoom, sourceParams.timeMoment, sourceParams.api)
                    result.add(subTileParams)
                }
            }
            return result
        }
    }
}
