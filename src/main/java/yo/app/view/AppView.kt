package yo.app.view

import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.StageRenderer
import yo.app.AndroidWindow
import yo.lib.gl.AppGlSurface
import yo.lib.mp.gl.view.GlScreenView
import yo.lib.mp.window.WindowPreloadTask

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
