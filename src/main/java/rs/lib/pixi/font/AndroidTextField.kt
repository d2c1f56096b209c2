/*
 * Text field that lays out through a TextLayoutEngine when right-to-left layout is enabled and
 * through the base class otherwise. The shorter constructors default to the current stage's font
 * manager and to empty text, and the engine exists only if the flag was set at construction.
 */
package rs.lib.pixi.font

import rs.core.locale.LocalizedStrings
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.font.FontManager
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextField

class AndroidTextField : TextField {

	private var layout: TextLayoutEngine? = null

	constructor(style: FontStyle) : this(PixiStage.getCurrent().font, style)

	constructor(fontManager: FontManager, style: FontStyle) : this(fontManager, "", style)

	constructor(fontManager: FontManager, text: String, style: FontStyle) : super(fontManager, text, style) {
		if (LocalizedStrings.rightToLeftLayout) {
			layout = TextLayoutEngine(this)
		}
	}

	override fun relayout() {
		if (LocalizedStrings.rightToLeftLayout) {
			layout?.layout()
		} else {
			super.relayout()
		}
	}

}
