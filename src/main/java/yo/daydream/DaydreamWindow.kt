package yo.daydream

import android.service.dreams.DreamService
import android.view.View
import yo.app.AndroidWindow
import yo.lib.mp.PermissionCallback

/**
 * The landscape window of the screensaver. It has no fragment or activity: orientation mode 2
 * tells the window's UI to close the dream where the app would open a screen.
 */
class DaydreamWindow(private val dream: DreamService, androidView: View) : AndroidWindow(dream, androidView, "daydream") {
    override fun getOrientationMode(): Int = 2

    fun closeDaydream() {
        dream.finish()
    }

    override fun onSplashRequested() {
    }

    override fun onActivityResultCode(code: Int) {
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
    }
}
