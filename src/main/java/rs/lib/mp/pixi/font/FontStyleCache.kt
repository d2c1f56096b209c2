/*
 * Caches one glyph per character code for a style, rendering a missing glyph through its
 * GlyphRenderer, which also reserves atlas space for it and queues the upload.
 */
package rs.lib.mp.pixi.font

abstract class FontStyleCache(private val fontManager: FontManager, private val style: FontStyle) {
    val glyphRenderer = GlyphRenderer(fontManager, style)
    private val glyphCache = HashMap<Int, Glyph>()

    open fun refreshGlyphs() {
        glyphCache.values.forEach {
            it.release()
        }
    }

    fun getAscent(): Int {
        return glyphRenderer.getAscent()
    }

    fun getDescent(): Int {
        return glyphRenderer.getDescent()
    }

    /**
     * Android ascent is negative, so ascent -20 and descent 5 give 25.
     */
    fun getLineHeight(): Int {
        return getDescent() - getAscent()
    }

    /**
     * Unlike refreshGlyphs, this also empties the map, so later getGlyph calls render anew.
     */
    fun clearGlyphs() {
        glyphCache.values.forEach {
            it.release()
        }
        glyphCache.clear()
    }

    fun getGlyph(c: Char): Glyph {
        var glyph = glyphCache[c.code]
        if (glyph == null) {
            glyph = glyphRenderer.renderGlyph(c)
            glyphCache[c.code] = glyph
        }
        return glyph
    }
}
