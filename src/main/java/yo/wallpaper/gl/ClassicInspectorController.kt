/*
 * Builds one non-interactive background ClassicInspector over the model's moment model and stores
 * it, so background is null until createBackground runs and each later call replaces the stored
 * instance.
 */
package yo.wallpaper.gl

import yo.lib.mp.gl.ui.inspector.classic.ClassicInspector
import yo.wallpaper.model.WallpaperMomentModel

class ClassicInspectorController(private val model: WallpaperMomentModel) {
    private var inspector: ClassicInspector? = null

    fun createBackground(): ClassicInspector {
        val background = ClassicInspector(model.momentModel)
        background.name = "background"
        background.isBackground = true
        background.isInteractive = false
        inspector = background
        return background
    }

    val background: ClassicInspector?
        get() = inspector
}
