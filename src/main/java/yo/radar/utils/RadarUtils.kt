package yo.radar.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream

/**
 * Tiles the radar map shows where it has no radar image: a light veil while a tile loads
 * (alternate) and a hatched tile where one failed.
 */
class RadarUtils {
    fun createTileStyle(context: Context, alternate: Boolean): ByteArray {
        val size = TILE_SIZE
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (alternate) {
            canvas.drawColor(Color.argb(40, 255, 255, 255))
        } else {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.argb(60, 128, 128, 128)
            paint.strokeWidth = context.resources.displayMetrics.density
            var x = -size
            while (x < size) {
                canvas.drawLine(x.toFloat(), size.toFloat(), (x + size).toFloat(), 0f, paint)
                x += size / 8
            }
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        bitmap.recycle()
        return out.toByteArray()
    }

    companion object {
        private const val TILE_SIZE = 256

        @JvmStatic
        val instance = RadarUtils()
    }
}
