/*
 * Blurs bitmaps with the RenderScript blur intrinsic, optionally shrinking the image first and
 * scaling it back up afterwards. The RenderScript context is created lazily on the first blur and
 * destroyed in release().
 */
package rs.lib.util

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import kotlin.math.roundToInt

class RenderScriptBlur(private var context: Context?) {

    /**
     * Records whether the lazy context was ever built, so release() does not create a context only
     * to destroy it.
     */
    private var scriptCreated = false

    private val renderScriptHolder: Lazy<RenderScript> = lazy { createRenderScript() }

    private fun createRenderScript(): RenderScript {
        scriptCreated = true
        return RenderScript.create(context)
    }

    private fun getRenderScript() = renderScriptHolder.value

    /**
     * Writes into a new ARGB_8888 bitmap of the same size. The allocations and script are created
     * and destroyed on each call, and only the shared RenderScript context is kept.
     */
    private fun blur(bitmap: Bitmap, radius: Float): Bitmap {
        var toBlur = bitmap

        var output = Bitmap.createBitmap(
            toBlur.width, toBlur.height, Bitmap.Config.ARGB_8888)
        val rs = getRenderScript()
        val input = Allocation.createFromBitmap(rs, toBlur)
        val outAlloc = Allocation.createFromBitmap(rs, output)
        val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        script.setInput(input)
        script.setRadius(radius)
        script.forEach(outAlloc)
        outAlloc.copyTo(output)
        input.destroy()
        outAlloc.destroy()
        script.destroy()
        return output
    }

    companion object


    fun scaleAndBlur(bitmap: Bitmap, radius: Float, scaleFactor: Float): Bitmap {
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()
        // For example, a 400x300 bitmap with scaleFactor 0.25 becomes 100x75. It is blurred at
        // that size and then scaled back to 400x300 with filtering. At exactly 1f the bitmap is
        // copied instead, so the caller's bitmap is never blurred in place.
        val scaledBitmap = if (scaleFactor == 1f) bitmap.copy(Bitmap.Config.ARGB_8888, true) else Bitmap.createScaledBitmap(bitmap, (w * scaleFactor).roundToInt(), (h * scaleFactor).roundToInt(), false)
        val blurred = blur(scaledBitmap, radius)
        if (scaleFactor == 1f) {
            return blurred
        }
        // The intermediate bitmaps are recycled once they are no longer needed. The caller's
        // bitmap is left untouched.
        scaledBitmap.recycle()
        val scaledUpBitmap = Bitmap.createScaledBitmap(blurred, bitmap.width, bitmap.height, true)
        blurred.recycle()
        return scaledUpBitmap
    }

    /**
     * Destroys the context only if it was created, and drops the Context reference.
     */
    fun release() {
        if (scriptCreated) {
            getRenderScript().destroy()
        }
        context = null
    }

}
