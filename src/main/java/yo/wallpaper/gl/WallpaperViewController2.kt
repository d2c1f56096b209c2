/*
 * Lays out the wallpaper view in non-release builds, all inside onValidate. It first stacks the
 * HUD: an optional inspector background at the top right, then the landscape panel below it, then
 * a centred selection indicator. Next it sizes the landscape to the stage, then adds or removes
 * the black top cover, the horizon mirror and the dark glass as the wallpaper options require. It
 * sets the scroll and the sky margin from the mirror offset and toggles the debug monitor. At the
 * end it flushes the main queue and requests a GL frame.
 */
package yo.wallpaper.gl

import rs.core.thread.ThreadControllers
import rs.lib.AppLog
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Rect2
import yo.host.model.options.WallpaperOptions
import yo.lib.DeviceProfile
import yo.lib.mp.model.options.DebugOptions
import yo.wallpaper.Wallpaper.WallpaperEngine
import kotlin.math.floor
import kotlin.math.min

class WallpaperViewController2(engine: WallpaperEngine) : WallpaperViewBase(engine) {
    /**
     * This is three quarters of the device dpi, so 400 dpi gives 300 pixels, and 0 when the view
     * is hidden.
     */
    private val panelOffset: Int
        get() {
            val dpiF = DeviceProfile.dpi.toFloat()
            var y = (dpiF * 0.75f).toInt()
            if (this.hidden) {
                y = 0
            }
            return y
        }

    private lateinit var inspectorController: ClassicInspectorController

    override fun initControllers() {
        inspectorController = ClassicInspectorController(engine.glModel)
    }

    override fun onValidate() {
        // Layout waits until the base view reports it is ready.
        if (!this.isReady) return

        val stage = engine.view.stage
        val density = stage.ui.scale

        // Elements stack down from 90 density units, and inspectorBottom moves past each placed
        // element to become the landscape panel's y.
        var inspectorBottom = 90 * density
        val inspectorRight = 10 * density

        val inspectorSpace = 2.5f * density

        val forceInspector = WallpaperOptions.weather.isVisible

        var inspectorBackground = inspectorController.background
        // The background is created lazily on first need; if weather is off and it was never
        // created, it stays null.
        if (forceInspector && inspectorBackground == null) {
            inspectorBackground = inspectorController.createBackground()
            hud.addChild(inspectorBackground)
        }
        inspectorBackground?.isVisible = forceInspector
        if (forceInspector) {
            checkNotNull(inspectorBackground)
            inspectorBackground.validate()
            // It is right-aligned with a 10-unit margin. With width 1080, density 3 and background
            // width 300, x is floor(1080 - 30 - 300) = 750.
            inspectorBackground.x = floor(this.width - inspectorRight - inspectorBackground.width)
            inspectorBackground.y = floor(inspectorBottom)
            inspectorBottom += inspectorBackground.height + inspectorSpace
        }

        val landscapePanel = this.landscapePanel
        landscapePanel.validate()
        landscapePanel.x = (this.width / 2f - landscapePanel.width / 2f).toInt().toFloat()
        landscapePanel.y = inspectorBottom

        val selectionIndicator = this.selectionIndicator
        if (selectionIndicator.isVisible) {
            selectionIndicator.validate()
            selectionIndicator.x = floor(this.width / 2f - selectionIndicator.width / 2f)
            selectionIndicator.y = floor(this.height / 2f - selectionIndicator.height / 2f)
        }

        val view = engine.view
        val width = stage.width
        val height = stage.height
        // With a zero-size stage the HUD is already placed, but the landscape layout and the
        // render request are skipped.
        if (width == 0 || height == 0) {
            AppLog.logSevere("WallpaperViewController.doLayout(), stage.width=" + width + ", stage.height=" + height)
            return
        }

        // A black cover 82 density units high is shown only for a dark status bar without dark
        // glass.
        val forceTopCover =
            (WallpaperOptions.isDarkStatusBarBackground() && !WallpaperOptions.isDarkGlass())

        val topCover = topCover2
        DisplayUtils.addOrRemoveChild(this, topCover, forceTopCover)
        if (forceTopCover) {
            ColorUtil.setColor(topCover.requestColorTransform(), 0x000000, 1f)
            topCover.applyColorTransform()

            topCover.setSize(width, (82 * density).toInt())
        }

        val landscapeView = view.screen.landscapeController.getNest()
        landscapeView.setSize(
            width.toFloat(),
            height.toFloat()
        )
        val landscape = landscapeView.landscape

        // The mirror is used in full screen unless the landscape is a background landscape.
        val forceMirror = (WallpaperOptions.fullScreen.isEnabled
                && !isBackgroundLandscape(landscape))

        val mirror = mirror

        DisplayUtils.addOrRemoveChild(landscapeRoot, mirror, forceMirror)
        if (landscape.view.hasHorizon) {
            val horizonY = landscapeView.landscape.horizonY.toFloat()
            var y = 0f
            if (forceMirror) {
                mirrorOffset = this.panelOffset
                y = mirrorOffset.toFloat()
                val id = landscape.requireInfo().id
                // This landscape limits the mirror offset by the space between its horizon and the view height
                if (id == "com.yowindow.village2") {
                    // With nest height 2000, horizon 1900 and offset 300, mirrorOffset becomes
                    // min(100, 300) = 100.
                    mirrorOffset = min((landscapeView.height - horizonY).toInt(), y.toInt())
                }
            }
            landscapeView.clipRect =
                Rect2(0f, 0f, landscapeView.width, horizonY)
            mirror.isVisible = forceMirror
            if (forceMirror) {
                mirror.x = 0f
                mirror.y = horizonY
                mirror.setSize(this.width, mirrorOffset.toFloat())
                mirror.setOffset(landscapeView.height - mirrorOffset)
            }
        }

        // The landscape context's top margin is the mirror offset plus a margin of 50 times the
        // density, so the sky keeps the sun below the band scrolled out of view.
        val contextOffset = this.mirrorOffset + 50 * density
        landscapeView.context.topMargin = contextOffset
        // A negative scroll lifts the view by the mirror band, so the landscape moves up by
        // mirrorOffset unless the view is hidden.
        this.scrollY = (if (this.hidden) 0 else -this.mirrorOffset).toFloat()

        var forceDarkGlass =
            (WallpaperOptions.isDarkGlass() && !this.hidden)

        if (forceDarkGlass) {
            val darkGlass = darkGlass
            darkGlass.setSize(width.toFloat(), height.toFloat())
            this.applyDarkGlassAlpha(darkGlass)
        }

        // Uses the existing dark glass only, so it is not created just to be hidden
        darkGlassCache?.let { DisplayUtils.addOrRemoveChild(landscapeRoot, it, forceDarkGlass) }

        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val nanoMonitor = nanoMonitor
        // The monitor is added on first need and afterwards only toggled visible.
        if (nanoMonitorVisible && nanoMonitor.parent == null) {
            this.addChild(nanoMonitor)
        }
        nanoMonitor.isVisible = nanoMonitorVisible
        if (nanoMonitorVisible) {
            nanoMonitor.validate()
            nanoMonitor.x = 0f
            nanoMonitor.y = (height / 2.0f).toInt().toFloat()
        }

        // The main-thread queue is flushed, then a new frame is requested so the updated layout
        // gets drawn.
        ThreadControllers.main.queue.update()
        engine.glSurfaceView.requestRender()
    }
}
