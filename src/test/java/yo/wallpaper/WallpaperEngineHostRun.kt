package yo.wallpaper

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Binder
import android.service.wallpaper.IWallpaperConnection
import android.service.wallpaper.IWallpaperEngine
import android.service.wallpaper.IWallpaperService
import android.service.wallpaper.WallpaperService
import android.view.Display
import android.view.View
import android.view.WindowManager
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.atomic.AtomicInteger
import yo.app.R
import yo.host.model.options.WallpaperOptions
import yo.host.ui.landscape.MainScreenHostTest
import yo.lib.mp.model.YoModel

/**
 * The live wallpaper as the system drives it: the system binds the service and attaches an engine
 * to a wallpaper window; the engine is shown with the home's landscape and weather and keeps
 * drawing once the weather is in, the picker opens its settings, then it is hidden, and destroyed
 * when the system detaches it.
 */
class WallpaperEngineHostRun : MainScreenHostTest() {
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
        // the engine callbacks the system makes once it has them (surface and its size, visibility)
        // are made here.
        engine.onSurfaceCreated(engine.surfaceHolder)
        engine.glSurfaceView.surfaceChanged(engine.surfaceHolder, PixelFormat.RGBA_8888, 1080, 1920)
        engine.onVisibilityChanged(true)
        settle { engine.glSurfaceView.isGlThreadStarted() && !engine.isPaused }
        // The home's weather comes, and frames are drawn after it.
        settle { ReflectionHelpers.getField<Boolean>(engine, "sceneReady") && engine.glModel.location.resolvedId == HOME }
        settle { engine.glModel.location.weatherLocation.current.weatherData.temperature.isProvided() }
        val frames = AtomicInteger()
        engine.view.renderer.onFrameUpdate.subscribe { frames.incrementAndGet() }
        settle { frames.get() > 10 }
        // The layout gives the landscape a top margin (the mirror's band and 50 dp), which the sky
        // keeps the sun below.
        assertTrue(engine.landscapeContext.topMargin > 0f)
        // The picker's Settings opens the activity the wallpaper names; every row draws (the Sound
        // row's slider too).
        val settings = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup().get()
        settle { settings.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().any { it.listView?.adapter != null } }
        val list = settings.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().single().listView
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        settle { settings.findViewById<View>(R.id.seekBar) != null }
        engine.onVisibilityChanged(false)
        settle { engine.isPaused }
        // Options saved while hidden (its settings screen left) keep the sensors off.
        var saved = false
        YoModel.options.onChange.once { saved = true }
        WallpaperOptions.setDarkGlass(!WallpaperOptions.isDarkGlass())
        settle { saved }
        assertFalse(engine.controller.sensors.isEnabled)
        system.detach(window)
        settle { engine.isDestroyed }
        assertTrue(engine.isDestroyed)
        assertFalse(engine.glSurfaceView.isGlThreadAlive())
    }
}
