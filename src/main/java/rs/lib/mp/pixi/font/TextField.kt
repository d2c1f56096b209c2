package rs.lib.mp.pixi.font

import rs.lib.mp.gl.display.DropShadow
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointResolver
import rs.lib.mp.pixi.Renderable
import rs.lib.mp.pixi.TextureBitmap
import kotlin.math.max

/**
 * A line or block of text drawn as one bitmap per character, from the glyphs that the font manager
 * renders into its texture. Lines break at line feeds and, when maxWidth is set, at the last space
 * before the width is passed. Width and height are those of the laid-out text. Glyphs are drawn
 * into the font manager's texture, so the stage's text style atlas must be set before layout.
 */
open class TextField(val fontManager: FontManager, text: String, fontStyle: FontStyle) : DisplayObjectContainer(), Renderable {

    /** A span of the text, end excluded. */
    class Range {
        var start = 0
        var end = 0
    }

    val container = DisplayObjectContainer()
    val glyphSprites = ArrayList<TextureBitmap>()
    /** Index of the first sprite of each line, and a closing entry after the last line. */
    val lineStarts = ArrayList<Int>()
    val lineWidths = ArrayList<Float>()
    val range = Range()
    var laidOut = false
    var sourceIndex = 1

    /** 0 left, 1 center, 2 right; lines are aligned within the widest one. */
    @JvmField
    var alignment = 0

    private var laidOutWidth = 0f
    private var laidOutHeight = 0f

    var text: String = text
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    var fontStyle: FontStyle = fontStyle
        set(value) {
            if (field === value) return
            field = value
            invalidate()
        }

    /** Extra space after each glyph, in the field's units (a spaced-out sign). */
    var letterSpacing = 0f
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /** NaN turns wrapping off. */
    var maxWidth = Float.NaN
        set(value) {
            if (field == value || field.isNaN() && value.isNaN()) return
            field = value
            invalidate()
        }

    /** The glyphs' color; kept off the shadow, which has its own. */
    override var color: Int
        get() = container.color
        set(value) {
            container.color = value
        }

    private var shadowContainer: DisplayObjectContainer? = null

    init {
        addChild(container)
    }

    /** Draws the text's glyphs again beneath it as [value] says; null draws no shadow. */
    fun setShadow(value: DropShadow?) {
        shadowContainer?.let { removeChild(it) }
        shadowContainer = null
        if (value != null) {
            val c = DisplayObjectContainer()
            c.x = value.offsetX
            c.y = value.offsetY
            c.color = value.color
            c.alpha = value.alpha
            addChildAt(c, 0)
            shadowContainer = c
        }
        invalidate()
    }

    /** Lays out again at once on stage, else when the size is read or the field is added to the stage. */
    private fun invalidate() {
        laidOut = false
        if (isOnStage) relayout()
    }

    private fun validate() {
        if (!laidOut) relayout()
    }

    override fun doStageAdded() {
        validate()
    }

    override fun getWidth(): Float {
        validate()
        return laidOutWidth
    }

    override fun setWidth(width: Float) {
        laidOutWidth = width
    }

    override fun getHeight(): Float {
        validate()
        return laidOutHeight
    }

    override fun setHeight(height: Float) {
        laidOutHeight = height
    }

    override fun setSize(width: Float, height: Float) {
        laidOutWidth = width
        laidOutHeight = height
    }

    /** Finds the line starting at or after [start] before [end] into [range]; false when none is left. */
    private fun findLine(start: Int, end: Int, font: FontStyleCache): Boolean {
        if (start >= end) return false
        var lineWidth = 0f
        var i = start
        while (i < end) {
            val c = text[i]
            if (c == '\n') break
            lineWidth += font.getGlyph(c).advance + letterSpacing
            if (!maxWidth.isNaN() && lineWidth > maxWidth) {
                val space = text.lastIndexOf(' ', i - 1)
                if (space > start) {
                    range.start = start
                    range.end = space
                    return true
                }
            }
            i++
        }
        range.start = start
        range.end = i
        return true
    }

    open fun relayout() {
        val font = fontManager.getFont(fontStyle)
        lineStarts.clear()
        lineWidths.clear()
        var j = 0
        var y = 0f
        var widthMax = 0f
        var start = 0
        val lineHeight = font.getLineHeight()
        // The glyph regions, kept only for a shadow to draw them again.
        val regions = if (shadowContainer != null) ArrayList<PointResolver>() else null
        while (findLine(start, text.length, font)) {
            lineStarts.add(j)
            var x = 0f
            for (i in range.start until range.end) {
                val glyph = font.getGlyph(text[i])
                val sprite: TextureBitmap
                if (j < glyphSprites.size) {
                    sprite = glyphSprites[j]
                    sprite.setRegion(checkNotNull(glyph.region))
                } else {
                    sprite = TextureBitmap(glyph.region, true)
                    glyphSprites.add(sprite)
                    container.addChild(sprite)
                }
                sprite.name = text[i].toString()
                sprite.setSourceIndex(sourceIndex)
                sprite.x = x + glyph.offsetX
                sprite.y = -font.getAscent() + y + glyph.offsetY
                sprite.isVisible = true
                regions?.add(checkNotNull(glyph.region))
                x += glyph.advance + letterSpacing
                j++
            }
            lineWidths.add(x)
            widthMax = max(widthMax, x)
            y += lineHeight
            start = range.end + 1
        }
        lineStarts.add(j)
        // Sprites of a longer earlier text stay for reuse, hidden.
        for (k in j until glyphSprites.size) glyphSprites[k].isVisible = false
        for (line in 0 until lineWidths.size) {
            val shift = (widthMax - lineWidths[line]) * when (alignment) {
                1 -> 0.5f
                2 -> 1f
                else -> 0f
            }
            if (shift == 0f) continue
            for (k in lineStarts[line] until lineStarts[line + 1]) glyphSprites[k].x += shift
        }
        if (regions != null) shadowGlyphs(checkNotNull(shadowContainer), regions)
        laidOutWidth = widthMax
        laidOutHeight = y
        laidOut = true
    }

    /** The glyph sprites laid out, again in the shadow's container. */
    private fun shadowGlyphs(target: DisplayObjectContainer, regions: List<PointResolver>) {
        target.removeChildren()
        for (k in regions.indices) {
            val glyph = glyphSprites[k]
            val sprite = TextureBitmap(regions[k], true)
            sprite.setSourceIndex(sourceIndex)
            sprite.x = glyph.x
            sprite.y = glyph.y
            target.addChild(sprite)
        }
    }
}
