/*
 * Font manager whose factory returns an AndroidFont for each requested style, owned by this
 * manager rather than by the manager argument.
 */
package rs.lib.pixi.font

import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.font.FontManager
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.FontStyleCache

class AndroidFontManager(val renderer: StageRenderer) : FontManager() {

	override fun createFont(manager: FontManager, style: FontStyle): FontStyleCache {
		return AndroidFont(this, style)
	}

}
