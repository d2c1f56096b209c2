/*
 * Lays out the wallpaper's overlays and landscape on each validation pass once initLandscape has
 * made the view ready. Items stack from the top: the optional weather inspector below the
 * status-bar inset, then the landscape panel, with the weather view centred; then, unless the
 * stage has zero size, the top cover, horizon clip and mirror, the top margin and scroll derived
 * from the mirror offset, dark glass and the debug monitor. The pass ends by flushing the main
 * thread queue and requesting a GL render.
 */
package yo.wallpaper.gl

import rs.core.severe
import rs.core.thread.ThreadControllers
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Rect2
import yo.host.model.options.WallpaperOptions
import yo.lib.DeviceProfile
import yo.lib.mp.model.options.DebugOptions
import yo.wallpaper.Wallpaper
import kotlin.math.floor
import kotlin.math.min

class WallpaperViewController(engine: Wallpaper.WallpaperEngine) : WallpaperViewBase(engine) {
    private lateinit var inspectorController: ModelInspectorController

    override fun onValidate() {
        if (!isReady) return

        val engineView = engine.view
        val stage = engineView.stage
        val density: Float = stage.ui.scale
        // With ui scale 2, stageX is a 5 px gap and stageY = dpi + 5 + 45 * 1.25 * 2, so dpi 48
        // gives 170.5.
        var stageX = 2.5f * density
        var stageY = dpi + stageX + 45.0f * 1.25f * density

        val backgroundVisible = WallpaperOptions.weather.isVisible
        val background = inspectorController.background

        var bgInspector = background
        // The inspector is built and added to the hud only the first time weather is visible;
        // afterwards it is only shown or hidden.
        if (backgroundVisible && bgInspector == null) {
            bgInspector = inspectorController.createBackground()
            hud!!.addChild(bgInspector)
        }
        if (bgInspector != null) {
            bgInspector.isVisible = backgroundVisible
        }
        if (backgroundVisible) {

            bgInspector!!.validate()
            bgInspector!!.x = stageX
            // y is floored, so 170.5 becomes 170, and the next item starts below the inspector's
            // height plus one more gap.
            bgInspector!!.y = floor(stageY.toDouble()).toFloat()
            bgInspector!!.setWidth(getWidth() - 2 * stageX)
            stageY += bgInspector!!.getHeight() + stageX
        }

        landscapePanel.x = (getWidth() / 2 - landscapePanel.getWidth() / 2).toInt().toFloat()
        landscapePanel.y = stageY

        if (selectionIndicator!!.isVisible) {
            selectionIndicator!!.validate()
            selectionIndicator!!.x =
                floor((getWidth() / 2 - selectionIndicator!!.getWidth() / 2).toDouble())
                    .toFloat()
            selectionIndicator!!.y =
                floor((getHeight() / 2 - selectionIndicator!!.getHeight() / 2).toDouble())
                    .toFloat()
        }


        val stageWidth = stage.width
        val stageHeight = stage.height
        // A zero-size stage is logged as severe and ends the pass before any cover, mirror or
        // render work.
        if (stageWidth == 0 || stageHeight == 0) {
            severe("WallpaperViewController.doLayout(), stage.width=" + stageWidth + ", stage.height=" + stageHeight)
            return
        }
        val topCoverVisible = WallpaperOptions.isDarkStatusBarBackground() && !WallpaperOptions.isDarkGlass()
        val topCover2 = topCover2
        DisplayUtils.addOrRemoveChild(this, topCover2, topCoverVisible)
        if (topCoverVisible) {
            ColorUtil.setColor(
                topCover2.requestColorTransform(),
                0,
                1f
            )
            topCover2.applyColorTransform()
            topCover2.setSize(stageWidth, (82 * density).toInt())
        }
        // The mirror appears only with full screen enabled, an interactive stage and a landscape
        // outside the sky and ocean ids.
        val mirrorVisible =
            WallpaperOptions.fullScreen.isEnabled && requireStage().isInteractive && !isBackgroundLandscape(
                landscape
            )

        val cameraView = engine.view.screen.landscapeController.getNest()
        mirrorOffset = 0
        cameraView.setSize(
            stageWidth.toFloat(),
            stageHeight.toFloat()
        )
        DisplayUtils.addOrRemoveChild(landscapeRoot, mirror, mirrorVisible)

        if (landscape!!.view.hasHorizon) {
            val horizonCenterY = cameraView.landscape.horizonY.toFloat()
            val info = landscape!!.requireInfo()
            if (mirrorVisible) {
                val offset = computeStageOffset()
                mirrorOffset = offset
                if (info.id == "com.yowindow.village2") {
                    // For the village2 id the offset is capped by horizonY minus camera height,
                    // e.g. horizon 1500 and height 1600 give min(-100, offset) = -100.
                    mirrorOffset =
                        min((horizonCenterY - cameraView.getHeight()).toInt(), offset)
                }
            }
            if (info.id == "com.yowindow.ocean") {
                // The ocean id takes horizonY minus camera height even when the mirror is hidden.
                mirrorOffset = (horizonCenterY - cameraView.getHeight()).toInt()
            }
            // Clips the camera view to the area above the horizon line; the mirror is then placed
            // starting at that line.
            cameraView.clipRect = Rect2(
                0f,
                0f,
                cameraView.getWidth(),
                horizonCenterY
            )
            mirror.isVisible = mirrorVisible
            if (mirrorVisible) {
                mirror.x = 0f
                mirror.y = horizonCenterY
                mirror.setSize(getWidth(), mirrorOffset.toFloat())
                mirror.setOffset(cameraView.getHeight() - mirrorOffset)
            }
        }
        // The top margin is mirrorOffset plus 50 scaled units, e.g. 300 + 2 * 50 = 400, and
        // scrollY then moves landscapeRoot up by that same mirrorOffset.
        val iconAlpha = mirrorOffset + density * 50
        landscapeContext.topMargin = iconAlpha
        scrollY = (-mirrorOffset).toFloat()
        val darkGlassVisible =
            WallpaperOptions.isDarkGlass() && !hidden
        if (darkGlassVisible) {
            val darkGlass = darkGlass
            darkGlass.setSize(
                stageWidth.toFloat(),
                stageHeight.toFloat()
            )
            applyDarkGlassAlpha(darkGlass)
        }
        // A cached dark glass is attached or detached on every pass; if it was never created,
        // nothing happens.
        darkGlassCache?.let { DisplayUtils.addOrRemoveChild(this, it, darkGlassVisible) }
        val nanoMonitorVisible = DebugOptions.isNanoMonitorVisible
        val monitor = nanoMonitor
        // The monitor is added once, then only toggled visible and placed at half the stage
        // height.
        if (nanoMonitorVisible && monitor.parent == null) {
            addChild(monitor)
        }
        monitor.isVisible = nanoMonitorVisible
        if (nanoMonitorVisible) {
            monitor.validate()
            monitor.x = 0f
            monitor.y = (0.5f * stageHeight).toInt().toFloat()
        }

        ThreadControllers.main.queue.update()

        engine.glSurfaceView.requestRender()
    }

    override fun initControllers() {
        inspectorController = ModelInspectorController(engine.glModel)
    }
    private fun computeStageOffset(): Int {
        // Returns 0 on a non-interactive stage, otherwise the device mirror height truncated to an
        // int.
        val offset = (DeviceProfile.getMirrorHeight() * 1.0f).toInt()
        return if (!requireStage().isInteractive) 0 else offset
    }
}
