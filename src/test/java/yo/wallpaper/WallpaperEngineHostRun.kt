package yo.wallpaper

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Rect
import android.os.Binder
import android.service.wallpaper.IWallpaperConnection
import android.service.wallpaper.IWallpaperEngine
import android.service.wallpaper.IWallpaperService
import android.service.wallpaper.WallpaperService
import android.view.Display
import android.view.WindowManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import yo.host.LoadedHostTest

/**
 * The live wallpaper as the system drives it: the system binds the service and attaches an engine
 * to a wallpaper window; the engine is shown, hidden, and destroyed when the system detaches it.
 */
class WallpaperEngineHostRun : LoadedHostTest() {
    @Test
    fun theEngineStartsAndStops() {
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val system = IWallpaperService.Stub.asInterface(service.onBind(Intent(WallpaperService.SERVICE_INTERFACE)))
        var attached: IWallpaperEngine? = null
        val connection = object : IWallpaperConnection.Stub() {
            override fun attachEngine(engine: IWallpaperEngine, displayId: Int) { attached = engine }
            override fun engineShown(engine: IWallpaperEngine) {}
            override fun setWallpaper(name: String?) = null
            override fun onWallpaperColorsChanged(colors: android.app.WallpaperColors?, displayId: Int) {}
            override fun onLocalWallpaperColorsChanged(area: android.graphics.RectF?, colors: android.app.WallpaperColors?, displayId: Int) {}
        }
        val window = Binder()
        system.attach(connection, window, WindowManager.LayoutParams.TYPE_WALLPAPER, false, 1080, 1920, Rect(),
            Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null)
        waitFor { attached != null }
        val wrapper = checkNotNull(attached)
        val engine = ReflectionHelpers.getField<Wallpaper.WallpaperEngine>(wrapper, "mEngine")
        // Robolectric's window manager gives the wallpaper window no surface and no display state, so
        // the engine callbacks the system makes once it has them (surface, visibility) are made here.
        engine.onSurfaceCreated(engine.surfaceHolder)
        engine.onVisibilityChanged(true)
        waitFor { engine.glSurfaceView.isGlThreadStarted() && !engine.isPaused }
        engine.onVisibilityChanged(false)
        waitFor { engine.isPaused }
        system.detach(window)
        waitFor { engine.isDestroyed }
        assertTrue(engine.isDestroyed)
        assertFalse(engine.glSurfaceView.isGlThreadAlive())
    }
}
