/*
 * Keeps a wallpaper view and a wait screen on the renderer's stage and keeps the view's size in
 * step with the stage. The expected order is showWaitScreen, then startLandscape, then
 * onLoadFinish once loading ends. startLandscape picks a view controller by release mode, loads
 * the landscape into it, sizes it and then subscribes to stage size changes. dispose undoes this
 * in reverse, skipping steps whose objects were never created, and stops the renderer last.
 */
package yo.wallpaper.gl

import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.PixiStage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.view.wait.WaitScreen
import yo.lib.mp.gl.view.wait.WaitScreenController
import yo.wallpaper.Wallpaper.WallpaperEngine

class WallpaperScreenHost(@JvmField val engine: WallpaperEngine, @JvmField val renderer: AndroidPixiRenderer) {

    lateinit var screen: WallpaperViewBase

    lateinit var waitScreenController: WaitScreenController

    /**
     * Set only by startLandscape; dispose checks it so the lateinit screen and the size listener
     * are touched only after they exist.
     */
    private var initialized = false

    fun dispose() {
        // While the renderer runs, waitScreenController must already be assigned by
        // showWaitScreen, or the lateinit access throws.
        if (renderer.isRunning) {
            stage.ui.controlStyle?.clearInitializers()
            waitScreenController.dispose()
        }
        if (this.initialized) {
            screen.dispose()
            stage.sizeChangedEvent.removeListener(layoutListener)
        }

        renderer.stop()
    }

    private val layoutListener = ObjectEventListener<Any?> { this.updateScreenSize() }

    val stage: PixiStage
        get() = renderer.stage

    fun startLandscape(landscape: Landscape) {
        this.initialized = true

        val stage = this.stage

        screen = if (DeviceInfo.isReleaseMode) {
            WallpaperViewController(engine)
        } else {
            WallpaperViewController2(engine)
        }
        // Index 0 puts the view behind every child already on the stage.
        stage.addChildAt(screen, 0)

        screen.initLandscape(landscape)
        // Sized once before subscribing, so the first layout matches the current stage without
        // waiting for a size event.
        updateScreenSize()
        stage.sizeChangedEvent.addListener(layoutListener)
    }

    fun showWaitScreen() {
        val controller = WaitScreenController(renderer)
        controller.name = "Wallpaper"
        waitScreenController = controller
    }

    /**
     * The preload is over: the wait screen shown since the scene was built fades out over the
     * landscape.
     */
    fun onLoadFinish() {
        val waitScreen = waitScreenController.container
        // The fade is skipped when the wait screen is already disposed, hidden or detached from
        // any stage.
        if (waitScreen.isDisposed || !waitScreen.isVisible || waitScreen.stage == null) return
        waitScreen.hideAnimated(object : WaitScreen.FinishCallback {
            override fun onFinished(value: Boolean) {}
        })
    }

    private fun updateScreenSize() {
        val stage = checkNotNull(this.stage)
        screen.setSize(stage.width.toFloat(), stage.height.toFloat())
        screen.validateNow()
    }
}
