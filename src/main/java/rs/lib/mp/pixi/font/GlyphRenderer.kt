/*
 * Draws one character with an Android TextPaint into its own ARGB bitmap, reserves a slot for it
 * in the FontManager atlas, and queues the pixel upload to run at the start of the renderer's next
 * tick. renderGlyph measures and draws, and buildRegion reserves the slot and queues the upload.
 * The bitmap must still exist when buildRegion runs, because the upload recycles it and sets it to
 * null. The returned glyph keeps the advance, the draw offsets and a region of the atlas inset by
 * glyphPadding.
 */
package rs.lib.mp.pixi.font

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.text.TextPaint
import rs.core.CoreConfig
import rs.lib.mp.gl.core.GlUtils
import rs.lib.mp.pixi.DpiFolders
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiSize
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.system.DensityBucket
import rs.lib.pixi.font.AndroidFontManager
import rs.lib.pixi.font.BitmapFont
import kotlin.math.ceil
import kotlin.math.roundToInt

class GlyphRenderer(private val fontManager: FontManager, private val style: FontStyle) {
    private var ignoreGlErrors = false
    val textPaint = TextPaint()
    val fillPaint = Paint()
    val canvas = Canvas()
    private val bounds = Rect()
    private val charBuffer = CharArray(1)
    private val widthBuffer = FloatArray(1)
    private val glyphPadding = 1

    init {
        textPaint.typeface = Typeface.create(style.fontName, Typeface.NORMAL)
        textPaint.isAntiAlias = true
        // -0x1 is opaque white in ARGB.
        textPaint.color = -0x1
        textPaint.textSize = style.fontSize.toFloat()

        fillPaint.setColor(0x000000)
        fillPaint.style = Paint.Style.FILL
    }

    private fun uploadGlyph(texture: MpTexture, x: Int, y: Int, glyph: BitmapFont) {
        // The cast throws ClassCastException unless the manager is an AndroidFontManager.
        val renderer = (fontManager as AndroidFontManager).renderer
        if (!renderer.textureManager.textures.contains(texture)) {
            throw IllegalStateException("TextureManager.texSubImage2D(), texture is missing in textures, name=${texture.name}")
        }
        val g = this
        // Start callbacks run in the next tick, before the stage update and batch render, so the
        // glyph pixels are in place before that frame draws.
        renderer.queueOnGlThread() {
            uploadGlyphToTexture(texture, glyph, x, y, g)
        }
    }


    private fun uploadGlyphToTexture(texture: MpTexture, glyph: BitmapFont, x: Int, y: Int, g: GlyphRenderer) {
        if (CoreConfig.debug) GlUtils.checkGlError("before texSubImage2D()")
        // A texture disposed before the queued task runs is skipped without error.
        if (texture.isDisposed) return
        if (texture.glId == -1) {
            throw java.lang.IllegalStateException("Attempt to draw to a texture not existing in Open GL, char=\"${glyph.text}\"")
        }
        // A null bitmap means the glyph was already uploaded, so the task ends.
        val bitmap = glyph.bitmap ?: return
        texture.bindToUnit(0)
        GLUtils.texSubImage2D(
            GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, GLES20.GL_RGBA, GlUtils.unsignedByteType
        )
        if (CoreConfig.debug) {
            GlUtils.checkGlError(
                "glTexSubImage2D, x=$x, y=$y, bitmap.width=${bitmap.width}, bitmap.height=${bitmap.height}, baseTexture.width=${texture.width}, baseTexture.height=${texture.height}"
            )
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR && !g.ignoreGlErrors) {
                throw IllegalStateException("glTexSubImage2D, GLES20 error=$error")
            }
        }
        // Once uploaded, the CPU copy is freed, so the glyph keeps only its atlas region.
        bitmap.recycle()
        glyph.bitmap = null
    }

    fun renderGlyph(ch: Char): Glyph {
        var padding = 0
        val c = charBuffer
        c[0] = ch
        textPaint.getTextWidths(c, 0, 1, widthBuffer)
        textPaint.getTextBounds(charBuffer, 0, 1, bounds)
        val boundsLeft = bounds.left
        val boundsTop = bounds.top
        val boundsWidth = bounds.width()
        val boundsHeight = bounds.height()
        var advanceW = widthBuffer[0]
        // A zero advance becomes 1, so a blank bitmap is at least 1×1.
        if (advanceW == 0f) advanceW = 1f
        var bitmapWidth: Int
        var bitmapHeight: Int
        // Glyphs without visible pixels get an empty square bitmap of the advance width
        var blank = Character.isWhitespace(ch.code) || boundsWidth == 0 || boundsHeight == 0
        val scale = DpiFolders.scaleFor(DensityBucket.getBucket())
        // The scale is truncated after adding 2, so a scale of 2.0 gives padding 4 and 1.5 gives
        // 3.
        padding = (scale + 1 + 1).toInt()
        if (blank) {
            // A blank glyph gets a square bitmap sized to its rounded-up advance, so an advance of
            // 5.3 gives 6×6.
            bitmapWidth = ceil(advanceW.toDouble()).toFloat().roundToInt()
            bitmapHeight = ceil(advanceW.toDouble()).toFloat().roundToInt()
        } else {
            // For example, ink bounds of 10×14 with padding 4 give an 18×22 bitmap.
            bitmapWidth = boundsWidth + padding * 2
            bitmapHeight = boundsHeight + padding * 2
            if (boundsWidth > 0 && boundsHeight > 0) {
            } else {
                throw java.lang.RuntimeException("letterW=$boundsWidth, letterH=$boundsHeight, text=" + String(charBuffer) + " bitmap width and height must be > 0")
            }
        }
        val charItem = BitmapFont(Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888))
        charItem.advance = advanceW
        if (!blank) {
            // The offsets place the bitmap's inner region relative to the pen position: with
            // boundsLeft 1, boundsTop -14 and padding 4, offsetX is -4 and offsetY is -19.
            charItem.offsetX = (boundsLeft - padding - glyphPadding).toFloat()
            charItem.offsetY = (boundsTop - padding - glyphPadding).toFloat()
        }
        canvas.setBitmap(charItem.bitmap)
        canvas.drawRect(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat(), fillPaint)
        if (blank) {
        } else{
            // The drawing origin is shifted so the ink's top-left corner lands at (padding,
            // padding).
            canvas.drawText(charBuffer, 0, 1, (padding - boundsLeft).toFloat(), (padding - boundsTop).toFloat(), textPaint)
        }
        charItem.text = String(charBuffer)
        charItem.region = buildRegion(charItem)
        return charItem
    }

    fun buildRegion(charItem: Glyph): PointResolver {
        val glyph = charItem as BitmapFont
        val bitmap = checkNotNull(glyph.bitmap)
        val size = PixiSize(bitmap.width, bitmap.height)
        // The slot covers the whole bitmap, including padding.
        val textureOffset = fontManager.allocateSubtexture(size)
        val baseTexture = fontManager.getBaseTexture()
        uploadGlyph(baseTexture, textureOffset.x.toInt(), textureOffset.y.toInt(), glyph)
        baseTexture.markMipmapsDirty()
        // The region is inset by glyphPadding on each side: a slot at (100, 50) for an 18×22
        // bitmap gives the rect (101, 51, 16, 20).
        val r = Rect2(
            textureOffset.x + glyphPadding,
            textureOffset.y + glyphPadding,
            bitmap.width.toFloat() - glyphPadding * 2,
            bitmap.height.toFloat() - glyphPadding * 2
        )
        return PointResolver(fontManager.getBaseTexture(), r)
    }

    fun getAscent(): Int {
        // Android reports ascent as a negative distance above the baseline.
        return textPaint.fontMetricsInt.ascent
    }

    fun getDescent(): Int {
        return textPaint.fontMetricsInt.descent
    }
}
