/*
 * Builds the phone-style background inspector over the model's moment model, non-interactive and
 * with its crumb bar turned off, and stores it; background stays null until createBackground runs,
 * and each later call replaces the stored instance.
 */
package yo.wallpaper.gl

import yo.lib.mp.gl.ui.inspector.phone.PhoneInspector
import yo.wallpaper.model.WallpaperMomentModel

class ModelInspectorController(private val model: WallpaperMomentModel) {
    private var inspector: PhoneInspector? = null

    fun createBackground(): PhoneInspector {
        val background = PhoneInspector(model.momentModel)
        background.name = "background"
        background.isBackground = true
        background.isInteractive = false
        background.setCrumbBarEnabled(false)
        inspector = background
        return background
    }

    val background: PhoneInspector?
        get() = inspector
}
