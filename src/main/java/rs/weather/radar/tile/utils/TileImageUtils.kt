/*
 * Reworks tile images kept as encoded bytes: each public method decodes or creates an Android
 * bitmap, draws it through a Canvas or crops and rescales it, encodes the result as PNG and
 * recycles its intermediate bitmaps. The transformations fade a tile to half opacity, merge a
 * square grid of tiles into one tile-sized image, or enlarge a sub-square of a tile to full size;
 * a debug tile labelled with its coordinates can also be generated. The only shared state is a
 * lazily built half-alpha Paint.
 */
package rs.weather.radar.tile.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlin.math.sqrt
import rs.core.service.CrashReporter
import rs.weather.radar.tile.repository.TileData

object TileImageUtils {

    /**
     * Alpha is 128 (255 × 0.5 rounded up from 127.5); the Paint is built on first use and reused
     * by every applyHalfAlpha call.
     */
    private val halfAlphaPaint: Paint by lazy {
        Paint().apply {
            val alpha = (255 * 0.5f).roundToInt()
            setAlpha(alpha)
        }
    }

    private fun copyWithPaint(
        srcBitmap: Bitmap
    ): Bitmap {
        // A separate target bitmap is needed because the paint's alpha only takes effect while
        // drawing; the source pixels are left unchanged.
        val destBitmap = Bitmap.createBitmap(srcBitmap.width, srcBitmap.height, Bitmap.Config.ARGB_8888)
        val destCanvas = Canvas(destBitmap)
        destCanvas.drawBitmap(srcBitmap, 0f, 0f, halfAlphaPaint)

        return destBitmap
    }

    fun applyHalfAlpha(bitmapBytes: ByteArray): ByteArray {
        // decodeByteArray returns null for bytes it cannot decode, so the !! makes undecodable
        // input throw NullPointerException.
        val osmDroidMapBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)!!
        // Redraw onto a new bitmap through the half-alpha paint
        val bitmap = copyWithPaint(osmDroidMapBitmap)
        // The source is recycled right after the copy, so only one full-size bitmap is held while
        // encoding.
        osmDroidMapBitmap.recycle()

        val encodedPng = PngEncoder.toPng(bitmap)
        bitmap.recycle()

        return encodedPng
    }

    fun createDebugTile(x: Int, y: Int, zoom: Int): ByteArray {
        // Fixed 256×256 size, independent of TileData.maxSize; the red text at (100, 100) shows
        // the tile's x, y and zoom.
        val bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        bmp.eraseColor(Color.WHITE)
        val paint = Paint().apply {
            color = Color.RED
            alpha = 255
            textSize = 20f
        }
        c.drawText("$x, $y, $zoom", 100f, 100f, paint)
        paint.apply {
            color = Color.BLACK
            alpha = 255
            strokeWidth = 2f
            style = Paint.Style.STROKE
        }
        c.drawRect(0f, 0f, 256f, 256f, paint)
        val bos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 70, bos)
        val result = bos.toByteArray()
        bmp.recycle()
        return result
    }

    /**
     * Draws the tiles of a square grid into one bitmap of a single tile's size.
     */
    fun stitchTiles(tileDataList: List<TileData>): ByteArray {
        // minByOrNull is null only for an empty list, so an empty list fails here with
        // IllegalStateException; x and y minima may come from different entries.
        val minX = checkNotNull(tileDataList.minByOrNull { it.tileParams.x })
        val minY = checkNotNull(tileDataList.minByOrNull { it.tileParams.y })
        val offsetX = minX.tileParams.x
        val offsetY = minY.tileParams.y
        val size = tileDataList.size
        // Tiles per grid side, assuming a full square list: 4 tiles give 2, 9 give 3; a count that
        // is not a perfect square truncates, e.g. 5 gives 2.
        val eachBitmapSize = sqrt(size.toDouble()).toInt()

        val bmp = Bitmap.createBitmap(TileData.maxSize, TileData.maxSize, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // instead of allocating memory for each bmp allocation we will reuse this bmp
        val decodeOptions = BitmapFactory.Options().apply {
            // Every tile is decoded into this one bitmap instead of a fresh allocation per tile.
            inBitmap = Bitmap.createBitmap(TileData.maxSize, TileData.maxSize, Bitmap.Config.ARGB_8888)
            inSampleSize = 1
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        val paint = Paint()
        val matrix = Matrix()
        tileDataList.forEach {
            val tileX = it.tileParams.x
            val tileY = it.tileParams.y
            val data = it.data
            val tileBitmap = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOptions)
            matrix.reset()
            // Translation places each tile in a grid of full-size cells, and postScale then
            // shrinks the whole grid; in a 2×2 grid, tile (11, 20) with minimums (10, 20) is moved
            // by (maxSize, 0), then halved to (maxSize/2, 0) and drawn at half size.
            val x = (tileX - offsetX).toFloat() * TileData.maxSize
            val y = (tileY - offsetY).toFloat() * TileData.maxSize
            matrix.setTranslate(x, y)
            matrix.postScale(
                1f / eachBitmapSize,
                1f / eachBitmapSize
            )
            c.drawBitmap(tileBitmap, matrix, paint)

            // A decode that reused inBitmap returns that same object, which must survive for the
            // next tile; only a separately allocated result is recycled.
            if (tileBitmap != decodeOptions.inBitmap) {
                tileBitmap.recycle()
            }
        }
        // The shared decode buffer is freed only after the last tile has been drawn.
        decodeOptions.inBitmap.recycle()

        val stream = ByteArrayOutputStream()
        check(bmp.compress(Bitmap.CompressFormat.PNG, 100, stream))
        bmp.recycle()
        return stream.toByteArray()
    }

    /**
     * x and y are the sub-square's column and row in units of newTileX pixels; e.g. newTileX 128,
     * x 1, y 0 crops columns 128–255 and rows 0–127, then scales them to maxSize.
     */
    fun cropTile(tileImage: ByteArray, x: Int, y: Int, newTileX: Int): ByteArray {
        val bitmapOptions = BitmapFactory.decodeByteArray(tileImage, 0, tileImage.size, null)
        checkNotNull(bitmapOptions)

        var crop_x = x * newTileX
        var crop_y = y * newTileX

        // A crop running past the right edge is shifted left to end at the edge and the values are
        // reported to CrashReporter; e.g. width 256, newTileX 128, x 2 gives crop_x 256, moved to
        // 128.
        if (crop_x + newTileX > bitmapOptions.width) {
            CrashReporter.setInt("x", crop_x)
            crop_x = bitmapOptions.width - newTileX
            CrashReporter.setInt("bitmap.width", bitmapOptions.width)
            CrashReporter.recordException(IllegalStateException("x + width must be <= bitmap.width()"))
        }
        if (crop_y + newTileX > bitmapOptions.height) {
            CrashReporter.setInt("y", crop_y)
            crop_y = bitmapOptions.height - newTileX
            CrashReporter.setInt("bitmap.height", bitmapOptions.height)
            CrashReporter.recordException(IllegalStateException("y + height must be <= bitmap.height()"))
        }

        val crop_to_original = Bitmap.createBitmap(bitmapOptions, crop_x, crop_y, newTileX, newTileX)
        // Enlarges the crop back to maxSize × maxSize; the true flag turns on bilinear filtering.
        val croppedBmp = Bitmap.createScaledBitmap(crop_to_original, TileData.maxSize, TileData.maxSize, true)
        crop_to_original.recycle()

        val encodedPng = PngEncoder.toPng(croppedBmp)
        croppedBmp.recycle()
        bitmapOptions.recycle()

        return encodedPng
    }
}
