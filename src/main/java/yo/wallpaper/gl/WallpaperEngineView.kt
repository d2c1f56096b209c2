/*
 * Drives the wallpaper's landscape on top of the sensor parallax base: it passes the landscape's
 * render-queue colors to the wallpaper engine and positions the landscape horizontally from the
 * wallpaper scroll offset. Attaching a landscape subscribes to its color changes, posts the
 * current colors to the main thread and seeds offset from the engine; detaching unsubscribes.
 * Every assignment to offset, and each options pass, ends in relayoutLandscape, which also asks
 * the GL surface to render.
 */
package yo.wallpaper.gl

import android.app.WallpaperColors
import android.os.Build
import rs.core.App
import rs.core.log
import rs.lib.mp.sensor.SensorSource
import yo.host.model.options.WallpaperOptions
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.landscape.core.SensorParallaxController
import yo.wallpaper.Wallpaper

class WallpaperEngineView(private val engine: Wallpaper.WallpaperEngine, host: LandscapeView2, context: LandscapeContext) : SensorParallaxController(host, context) {
    /**
     * Any assignment, even of the same value, relays out the landscape and requests a render.
     */
    var offset: Float = 0.0f
        set(value) {
            field = value
            relayoutLandscape()
    }

    override fun start(landscape: Landscape) {
        super.start(landscape)
        getNest().name = "Wallpaper"
    }

    override fun onLandscapeDetached(oldLandscape: Landscape) {
        oldLandscape.renderQueue.getColorsChangedEvent().remove(::onLandscapeWallpaperColorsChange)
    }

    override fun onLandscapeAttached(landscape: Landscape) {
        val wallpaperColors = landscape.renderQueue.wallpaperColors
        landscape.renderQueue.getColorsChangedEvent().add(::onLandscapeWallpaperColorsChange)
        App.mainThread().post { applyWallpaperColors(wallpaperColors) }
        // Assigning through the setter relays out at once with the engine's current scroll offset.
        offset = engine.getOffset()
    }

    override fun prepareOptions() {
        val enabled = WallpaperOptions.isAnimationsEnabled()
        // The option is read on the calling thread, but the context update and relayout run as a
        // task on the nest's thread controller.
        getNest().threadController.postTask {
            getNest().context.active = enabled
            relayoutLandscape()
        }
    }

    override fun getSensor(): SensorSource? = engine.controller.sensors

    private fun onLandscapeWallpaperColorsChange(colors: WallpaperColors?) {
        App.mainThread().post { applyWallpaperColorsAsync(colors) }
    }
    private fun applyWallpaperColors(colors: WallpaperColors?) {
        // WallpaperColors and Engine.notifyColorsChanged exist only from API 27, so older devices
        // skip the update entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            engine.setColors(colors)
            log("wallpaperColors changing...\n${colors}")
            engine.notifyColorsChanged()
        }
    }

    private fun applyWallpaperColorsAsync(colors: WallpaperColors?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            engine.setColors(colors)
            log("wallpaperColors changing...\n${colors}")
            engine.notifyColorsChanged()
        }
    }
    private fun relayoutLandscape() {
        val landscape = getNest().landscape
        val info = landscape.requireInfo()
        val s = landscape.view.pixelScale
        var x: Float
        val orientationInfo = info.manifest.getOrientationInfo(1)
        if (orientationInfo != null) {
            val pivot = orientationInfo.pivot
            // Turns the manifest pivot into a fraction of land width, e.g. pivot.x 500 at
            // pixelScale 2 over landWidth 2000 gives 0.5; without orientation info the middle,
            // 0.5, is used.
            x = pivot.x * s / landscape.view.landWidth
        } else {
            x = 0.5f
        }

        if (!WallpaperOptions.isCentered()) {
            x = 0.0f
        }
        // Unless the position is fixed, offset moves x across the remaining span: x 0.5 with
        // offset 0.4 becomes 0.5 + 0.4 * 0.5 = 0.7, and a non-centered x of 0 simply becomes the
        // offset.
        x += (if (!WallpaperOptions.isFixPosition()) offset else 0.0f) * (1 - x)
        // Before the landscape is initialised only the render request below takes effect.
        if (landscape.isInitialised) {
            landscape.view.setHorizontalPosition(x)
        }
        engine.glSurfaceView.requestRender()
    }

}
