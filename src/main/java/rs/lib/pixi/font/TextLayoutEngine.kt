/*
 * Lays out a text field's text for right-to-left scripts. It splits the text into wrapped lines,
 * creates one glyph sprite per character or per run of right-to-left letters, and groups each
 * line's sprites into direction runs. It then positions the runs visually from last to first. The
 * sprites, container, line starts, widths and scratch range all belong to the text field and are
 * cleared and refilled on each layout call, which needs an AndroidFont whose glyph cache exists.
 */
package rs.lib.pixi.font

import kotlin.math.abs
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.font.FontStyleCache
import rs.lib.mp.pixi.font.Glyph
import rs.lib.mp.pixi.font.TextField

class TextLayoutEngine(private val textField: TextField) {

    private val container = textField.container
    /**
     * Each entry packs a direction in the high 16 bits and a sprite count in the low 16 bits, as
     * written by (dir shl 16) or count.
     */
    private val runs = ArrayList<Int>()
    private val glyphSprites = textField.glyphSprites
    private val lineStarts = textField.lineStarts
    private val lineWidths = textField.lineWidths
    private val range = textField.range
    private lateinit var text: String

    // Hebrew, Arabic and related right-to-left blocks
    private fun isArabicChar(i: Int): Boolean {
        if (i in 0x0590 until 0x0600) return true
        if (i in 0x0600 until 0x0700) return true
        if (i in 0x0750 until 0x0780) return true
        if (i in 0x08A0 until 0x0900) return true
        if (i in 0xFB50 until 0xFE00) return true
        if (i in 0xFE70 until 0xFF00) return true
        if (i in 0x10A80 until 0x10AA0) return true
        if (i in 0x10A60 until 0x10A80) return true
        if (i in 0x1EE00 until 0x1EF00) return true
        return i in 0xFB50 until 0xFE00
    }

    /**
     * Finds the next line within [rangeStart, rangeEnd), writes it to lineRange, and returns false
     * only when rangeStart has reached rangeEnd. A line ends at the last visible character before
     * a line feed, at the last space before the width exceeds maxWidth, or at rangeEnd.
     */
    private fun findLineBreak(rangeStart: Int, rangeEnd: Int, font: FontStyleCache, lineRange: TextField.Range): Boolean {
        var start = rangeStart
        var end = rangeEnd
        // skip leading spaces and line feeds; if nothing else is left, start from rangeStart again
        while (true) {
            if (start >= end) {
                start = rangeStart
                break
            }
            val c = text[start]
            if (c != ' ' && c != '\n') break
            start++
        }
        if (start >= end) return false
        // A NaN maxWidth turns wrapping off.
        val maxW = textField.maxWidth

        var lineWidth = 0f
        var x = start
        while (x < end) {
            var c = text[x]
            // On a line feed, the line is trimmed back to its last character that is not a space,
            // carriage return or line feed.
            if ('\n' == c && start <= x) {
                for (i in x downTo start) {
                    c = text[i]
                    if (c != '\r' && c != ' ' && c != '\n') {
                        lineRange.start = start
                        lineRange.end = i + 1
                        return true
                    }
                }
            }
            var glyph: Glyph? = null
            // A right-to-left letter starts a run over the following right-to-left letters. The
            // run is measured as one glyph and x jumps to its last character, and a run reaching
            // rangeEnd stops the scan.
            if (isArabicChar(c.toInt()) && c.isLetter()) {
                var start2 = x + 1
                while (start2 < end) {
                    val next = text[start2]
                    if (isArabicChar(next.toInt()) && next.isLetter()) {
                        start2++
                        continue
                    }
                    val text = text.substring(x, start2)
                    val fontCache = (font as AndroidFont).glyphCache?:throw IllegalStateException("Required value was null.")
                    glyph = fontCache.getGlyph(text)
                    break
                }
                if (start2 == end) break
                x = start2 - 1
            } else {
                glyph = font.getGlyph(c)
            }
            if (glyph != null) {
                lineWidth += glyph.advance
                if (!java.lang.Float.isNaN(
                        maxW)) {
                    // With maxWidth 50 and advances of 10, the width for "ab cdef" passes 50 at
                    // index 5, so the backward search finds the space at index 2 and the line
                    // becomes [0, 2). If no space follows the first character, the line keeps
                    // growing.
                    if (lineWidth > maxW) {
                        var backTo = start + 1
                        for (i in x - 1 downTo backTo) {
                            if (text[i] == ' ') {
                                lineRange.start = backTo - 1
                                lineRange.end = i
                                return true
                            }
                        }
                    }
                }
            }
            x++
        }
        lineRange.start = start
        lineRange.end = end
        return true
    }

    /**
     * Rebuilds all sprites, line starts and widths for the current text, then sets the field's
     * width to the widest line and its height to the line count times the line height.
     */
    fun layout() {
        text = textField.text
        val baseFont = textField.fontManager.getFont(textField.fontStyle)
        val font = (baseFont as AndroidFont).glyphCache?:throw IllegalStateException("Required value was null.")

        val len = text.length
        lineStarts.clear()
        lineWidths.clear()
        glyphSprites.clear()
        container.removeChildren()
        var spriteCount = glyphSprites.size
        var j = 0
        val lineHeight = baseFont.getLineHeight()
        var y = 0f
        var widthMax = 0f
        var gk = 0
        while (findLineBreak(gk, len, baseFont, range)) {
            lineStarts.add(j)
            runs.clear()
            val line = text.substring(range.start, range.end)
            var lineWidth: Float
            if (line !== "") {
                var width = 0f
                var lastDir = -1
                var lastRTL = -1
                var currentDir = 0
                var runStart = 0
                var lastRTLLength = 0
                var lastLength = 0
                var i = range.start
                while (i < range.end) {
                    val chr = text[i]
                    // Direction codes are 0 for right-to-left characters and for apostrophe and
                    // hyphen, 1 for everything else, and 2 for whitespace, which overrides both.
                    var dir = if (Character.getDirectionality(chr)
                            .toInt() == Character.DIRECTIONALITY_RIGHT_TO_LEFT.toInt() || Character.getDirectionality(
                            chr).toInt() == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC.toInt() || Character.getDirectionality(
                            chr).toInt() == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING.toInt() || Character.getDirectionality(
                            chr).toInt() == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE.toInt() || chr == '\'' || chr == '-'
                    ) 0 else 1
                    if (chr.isWhitespace())
                        dir = 2

                    if (width == 0f) {
                        currentDir = dir
                    }
                    // When the direction changes, the finished run is pushed with runStart as its
                    // sprite count. lastLength and lastRTLLength keep the lengths of the last two
                    // pushed runs so that they can be merged.
                    if (currentDir != dir) {
                        // a run of direction 2 between two runs of direction 1 is joined with both
                        if (currentDir == 1 && lastDir == 2 && lastRTL == 1) {
                            val size = runs.size
                            runs.removeAt(size - 1)
                            runs.removeAt(size - 2)
                            runStart += lastRTLLength + lastLength
                            lastRTL = -1
                            lastRTLLength = -1
                        } else {
                            lastRTL = lastDir
                            lastRTLLength = lastLength
                        }
                        lastDir = currentDir
                        runs.add((lastDir shl 16) or (runStart))
                        lastLength = runStart
                        currentDir = dir
                        runStart = 0
                    }
                    // runStart counts sprites, not characters, so a right-to-left letter run adds
                    // only one here.
                    runStart++
                    val glyph: Glyph
                    val reloffset: Int
                    if (isArabicChar(chr.toInt()) && chr.isLetter()) {
                        var physicalindex = i + 1
                        while (physicalindex < len && isArabicChar(text[physicalindex].toInt())) {
                            physicalindex++
                        }
                        val text = text.substring(i, physicalindex)
                        glyph = font.getGlyph(text)
                        reloffset = physicalindex - 1
                    } else {
                        glyph = baseFont.getGlyph(chr)
                        reloffset = i
                    }
                    val newSprite = j >= spriteCount
                    if (newSprite) {
                        val quad = TextureBitmap(glyph.region, true)
                        quad.name = "" + chr
                        quad.setSourceIndex(textField.sourceIndex)
                        glyphSprites.add(quad)
                        container.addChild(quad)
                        spriteCount++
                    }
                    val quad = glyphSprites[j]
                    if (!newSprite) {
                        quad.setRegion(glyph.region ?: throw IllegalStateException("Required value was null."))
                    }
                    // scaleX temporarily holds the glyph's advance. The reordering pass below
                    // reads it back as the pen step and resets scaleX to 1.
                    quad.x = glyph.offsetX
                    quad.scaleX = glyph.advance
                    quad.y = -baseFont.getAscent().toFloat() + y + glyph.offsetY
                    quad.setColorTransform(textField.colorTransform)
                    quad.isVisible = true
                    width += glyph.advance
                    j++
                    i = reloffset + 1
                }
                if (runStart > 0) {
                    // For "ab cd", runs (1,2) and (2,1) are pushed and (1,2) is still pending.
                    // Since lastDir is 2 and lastRTL is 1, both pushed runs are removed and a
                    // single run (1,5) is added.
                    if (currentDir == 1 && lastDir == 2 && lastRTL == 1) {
                        val size = runs.size
                        runs.removeAt(size - 1)
                        runs.removeAt(size - 2)
                        runStart += lastRTLLength + lastLength
                    }
                    runs.add((currentDir shl 16) or (runStart))
                }
                // Runs are walked from last to first, taking sprites backwards from the line's end
                // and placing them left to right from x = 0. Direction-1 runs keep their order and
                // other runs are reversed, so sprites 0-4 with runs (0,3),(1,2) end up in the
                // visual order 3, 4, 2, 1, 0.
                var runStart1 = j - 1
                lineWidth = 0f
                for (i in 0 until runs.size) {
                    val d = runs[runs.size - i - 1]
                    val dir = d shr 16
                    val len = d and 0xFFFF
                    for (j in 0 until len) {
                        val virtualindex = if (dir == 1) len - j -1 else j
                        val quad = glyphSprites[runStart1 - virtualindex]
                        val oldX = quad.x
                        val scaleX = quad.scaleX
                        quad.scaleX = 1f
                        quad.x = oldX + lineWidth
                        lineWidth += scaleX
                    }
                    runStart1 -= len
                }
            } else {
                lineWidth = 0f
            } // line not empty

            y += lineHeight
            lineWidths.add(abs(lineWidth))
            widthMax = abs(lineWidth).coerceAtLeast(widthMax)
            // Resuming after range.end skips the character the line broke at, such as the wrapping
            // space, while findLineBreak skips any further leading spaces and line feeds.
            gk = range.end + 1
        }
        textField.width = widthMax
        textField.height = y
        textField.laidOut = true
        // This final entry lets line n span the sprites from lineStarts[n] up to lineStarts[n +
        // 1].
        lineStarts.add(j)
    }
}
