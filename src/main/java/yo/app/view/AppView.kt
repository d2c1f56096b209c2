package yo.app.view

import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.StageRenderer
import yo.app.AndroidWindow
import yo.lib.gl.AppGlSurface
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.window.WindowPreloadTask
import rs.core.event.EventListener
import yo.activity.MainFragment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class AppView(awin: AndroidWindow, val glSurfaceView: AppGlSurface, clientItem: String) : GlScreenView(awin, clientItem) {
    override val renderer: StageRenderer
        get() = glSurfaceView.renderer
    val androidRenderer: AndroidPixiRenderer
        get() = renderer as AndroidPixiRenderer

    override fun onPreload(preloadTask: WindowPreloadTask) {
    }

    override fun doDispose() {
        // Ticks the stage one last time, and only while the renderer is still running.
        if (androidRenderer.isRunning) {
            renderer.tick()
        }
        // Removes the touch handler added in init before the surface itself is disposed.
        glSurfaceView.onTouch.remove(::onTouch)
        glSurfaceView.dispose()
    }

    init {
        glSurfaceView.onTouch.add(::onTouch)
    }

    private fun onTouch(e: Any?) {
        // A null event makes this cast throw.
        handleTouchEvent(e as TouchEvent)
    }
}

/**
 * The main screen's frame-rate readout: the screen's nano monitor shows while the debug option
 * DebugOptions.isNanoMonitorVisible is on. When the option is switched (from the debug menu), the
 * screen is laid out again on the GL thread, which adds or hides the monitor.
 */
class FpsViewController(private val fragment: MainFragment) {
    private var visible = false
    private var started = false

    private val optionsListener = object : EventListener<Any?> {
        override fun onEvent() {
            update()
        }
    }

    fun start() {
        if (started) return
        started = true
        visible = DebugOptions.isNanoMonitorVisible
        YoModel.options.onChange.add(optionsListener)
    }

    fun dispose() {
        if (!started) return
        started = false
        YoModel.options.onChange.remove(optionsListener)
    }

    private fun update() {
        val value = DebugOptions.isNanoMonitorVisible
        if (visible == value) return
        visible = value
        val win = fragment.win
        win.glThreadController.post {
            if (!win.isDestroyed) win.androidGlView.screen.invalidate()
        }
    }
}
