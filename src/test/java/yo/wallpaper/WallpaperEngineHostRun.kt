package yo.wallpaper

import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import yo.host.LoadedHostTest

/** The live wallpaper as the system drives it: the service makes an engine, shows it, hides it and ends it. */
class WallpaperEngineHostRun : LoadedHostTest() {
    @Test
    fun theEngineStartsAndStops() {
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        engine.onCreate(engine.surfaceHolder)
        engine.onSurfaceCreated(engine.surfaceHolder)
        engine.onVisibilityChanged(true)
        waitFor { engine.glSurfaceView.isGlThreadStarted() && !engine.isPaused }
        engine.onVisibilityChanged(false)
        waitFor { engine.isPaused }
        engine.onDestroy()
        waitFor { engine.isDestroyed }
        assertFalse(engine.glSurfaceView.isGlThreadAlive())
    }
}
