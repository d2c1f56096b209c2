/*
 * Reapplies the landscape without forcing the day, unless the controller is disposed.
 */
package yo.wallpaper

import rs.core.MpRunnable

public class RenderRequestRunnable(private val controller: WallpaperController) : MpRunnable {
    override fun run() {
        if (controller.disposed) return
        controller.applyLandscape(false)
    }
}
