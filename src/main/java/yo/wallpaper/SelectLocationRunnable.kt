/*
 * Hands its stored id to selectLandscapeIfChanged, which opens it only when different.
 */
package yo.wallpaper

import rs.core.MpRunnable

public class SelectLocationRunnable(private val controller: WallpaperController, private val locationId: String) : MpRunnable {
    override fun run() {
        controller.selectLandscapeIfChanged(locationId)
    }
}
