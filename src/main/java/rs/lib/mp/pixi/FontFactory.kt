/*
 * Builds the stage's font manager, always the Android implementation bound to the given renderer.
 */
package rs.lib.mp.pixi

import rs.lib.mp.pixi.font.FontManager
import rs.lib.pixi.font.AndroidFontManager

object FontFactory {

    fun createFont(renderer: StageRenderer): FontManager = AndroidFontManager(renderer)

}
