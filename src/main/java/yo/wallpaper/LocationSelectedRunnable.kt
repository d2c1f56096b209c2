/*
 * Reapplies the landscape with forceSetDay true, unless the controller is disposed.
 */
package yo.wallpaper

import rs.core.MpRunnable

public class LocationSelectedRunnable(private val controller: WallpaperController) : MpRunnable {
    override fun run() {
        if (controller.disposed) return
        controller.applyLandscape(true)
    }
}
