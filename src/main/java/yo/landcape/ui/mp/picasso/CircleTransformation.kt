/*
 * A Picasso Transformation that turns an image into a circle. transform center-crops the bitmap to
 * a square on its shorter side, then paints it through a clamped shader as an anti-aliased circle
 * on a new bitmap. key tells Picasso's cache these results apart from others.
 */
package yo.landcape.ui.mp.picasso

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

import kotlin.math.min

class CircleTransformation : Transformation {
    override fun key(): String {
        return "circle"
    }

    /**
     * Crops the source to a centered square and draws it as a circle.
     */
    override fun transform(source: Bitmap): Bitmap {
        val size = min(source.width, source.height)
        // A 400x300 source gives size 300, x 50 and y 0, which centers the square.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap may return the source itself when the crop covers it all, so the source is
        // recycled only when it differs from the square.
        if (squaredBitmap != source) {
            source.recycle()
        }
        // Falls back to ARGB_8888 when the config is null.
        val bitmap = Bitmap.createBitmap(size, size, source.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true
        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)
        squaredBitmap.recycle()
        return bitmap
    }
}
