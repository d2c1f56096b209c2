/*
 * Renders strings, such as whole runs of right-to-left letters, into separate bitmap glyphs and
 * memoizes them by string, so a repeated request returns the same Glyph. Drawing uses the canvas
 * and paints of the font's glyph renderer, so each render rebinds that shared canvas to a new
 * bitmap.
 */
package rs.lib.pixi.font

import android.graphics.Bitmap
import android.graphics.Rect
import rs.lib.mp.pixi.font.Glyph

class GlyphCache(private val font: AndroidFont) {
    private val glyphs = HashMap<String, Glyph>()
    private val canvas = font.glyphRenderer.canvas
    private val bounds = Rect()
    private val textPaint = font.glyphRenderer.textPaint
    private val backgroundPaint = font.glyphRenderer.fillPaint

    /**
     * The bitmap is exactly the text's ink bounds, and the text is drawn shifted by -left and -top
     * so that those bounds start at the bitmap origin. For example, bounds with left 2, top -14
     * and size 20x18 give a 20x18 bitmap, text drawn at (-2, 14), and offsets 2 and -14. The
     * advance is the bounds width, and empty bounds, such as those of spaces only, throw.
     */
    private fun renderGlyph(myText: String): Glyph {
        val myLength = myText.length
        textPaint.getTextBounds(myText, 0, myLength, bounds)
        val advance = bounds.width()
        val bgLeft = 0f
        val bgRight = advance.toFloat()
        val bgTop = 0f
        val bgBottom: Float
        val bitmapX = bounds.left
        val bitmapY = bounds.top
        val bitmapW = bounds.width()
        val bitmapH = bounds.height()
        if (bitmapW > 0 && bitmapH > 0) {
            bgBottom = bitmapH.toFloat()
            var bitmap: Bitmap
            val myBmfont: BitmapFont
            bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
            myBmfont = BitmapFont(bitmap)
            myBmfont.advance = advance.toFloat()
            myBmfont.offsetX = bitmapX.toFloat()
            myBmfont.offsetY = bitmapY.toFloat()
            canvas.setBitmap(myBmfont.bitmap)
            canvas.drawRect(bgLeft, bgTop, bgRight, bgBottom, backgroundPaint)
            canvas.drawText(myText, 0, myLength, -bitmapX.toFloat(), -bitmapY.toFloat(), textPaint)
            myBmfont.region = font.glyphRenderer.buildRegion(myBmfont)
            return myBmfont
        } else throw RuntimeException("bitmapW=$bitmapW, bitmapH=$bitmapH, myText=$myText bitmap width and hight must be > 0")
    }

    fun getGlyph(s: String): Glyph {
        var glyph = glyphs[s]
        if (glyph == null) {
            glyph = renderGlyph(s)
            glyphs[s] = glyph
        }
        return glyph
    }
}
