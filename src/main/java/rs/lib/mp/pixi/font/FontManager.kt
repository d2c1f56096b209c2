/*
 * Packs glyph bitmaps into one shared atlas texture and keeps one FontStyleCache per FontStyle,
 * created through createFont on first request. Slots fill left to right in rows starting at the
 * atlas's glyphAreaTop, with a one-pixel gap after each slot and between rows. setTexture must
 * come before allocateSubtexture or getBaseTexture, which throw while no texture is set. When the
 * atlas fires its change event, the cursor returns to the glyph area's top, every cached glyph is
 * released and dropped, and onTextureReset fires.
 */
package rs.lib.mp.pixi.font

import rs.core.event.UnitSignal
import rs.core.log
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiSize
import rs.lib.mp.pixi.UiAtlas
import kotlin.math.max

abstract class FontManager {
    private var texture: UiAtlas? = null
    private var textureSize = 0
    private var cursorX = 0
    private var cursorY = 0
    private var rowHeight = 0
    val onTextureReset = UnitSignal()

    private val styleCache = HashMap<FontStyle, FontStyleCache>()
    private val textureReloadHandler = this::onTextureReload

    private fun onTextureReload() {
        log("FontManager.onTextureReload()")
        cursorX = 0
        cursorY = textureSize
        rowHeight = 0
        styleCache.values.forEach {
            it.clearGlyphs()
        }
        onTextureReset.fire()
    }

    fun invalidateAll() {
        styleCache.values.forEach {
            it.refreshGlyphs()
        }
        setTexture(null)
    }

    fun getFont(style: FontStyle): FontStyleCache {
        var result = styleCache[style]
        if (result == null) {
            result = createFont(this, style)
            styleCache[style] = result
        }
        return result
    }

    abstract fun createFont(fontManager: FontManager, style: FontStyle): FontStyleCache

    fun getBaseTexture(): MpTexture {
        return checkNotNull(texture).texture
    }

    fun allocateSubtexture(size: PixiSize): Point2 {
        // Start a new row when the glyph does not fit into the current one
        if (cursorX + size.width + 1 >= getBaseTexture().width) {
            // For example, on a 512-wide atlas with cursorX 500, a 12-wide glyph gives 500 + 12 +
            // 1 = 513, so it starts a new row at column 0.
            cursorX = 0
            cursorY += (rowHeight + 1)
            rowHeight = 0
        }
        // The bottom bound is checked only once the texture has a GL object (glId not -1).
        if (getBaseTexture().glId != -1 && cursorY + size.height + 1 >= getBaseTexture().height) {
            throw IllegalStateException("Font char subtexture reserved out of bounds")
        }
        val r = Point2(cursorX.toFloat(), cursorY.toFloat())
        cursorX += size.width.toInt() + 1
        rowHeight = max(size.height.toInt(), rowHeight)
        return r
    }

    fun setTexture(value: UiAtlas?) {
        if (texture != value) {
            texture?.texture?.changeEvent?.unsubscribe(textureReloadHandler)
            texture = value
            if (texture != null) {
                textureSize = texture!!.glyphAreaTop
                cursorX = 0
                cursorY = textureSize
                rowHeight = 0
                texture!!.texture.changeEvent.subscribe(textureReloadHandler)
            }
        }
    }

    companion object
}
