/*
 * Extends the font style cache with a glyph cache for multi-character runs, created only when
 * right-to-left layout is enabled and null otherwise.
 */
package rs.lib.pixi.font

import rs.core.locale.LocalizedStrings
import rs.lib.mp.pixi.font.FontManager
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.FontStyleCache

class AndroidFont(fontManager: FontManager, style: FontStyle) : FontStyleCache(fontManager, style) {
	val glyphCache: GlyphCache? = if (LocalizedStrings.rightToLeftLayout) GlyphCache(this) else null
}
