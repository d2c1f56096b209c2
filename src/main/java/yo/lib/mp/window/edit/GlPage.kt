package yo.lib.mp.window.edit

import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView2
import yo.lib.mp.gl.view.screen.LandscapeScreen

/**
 * A page drawn on the window's landscape screen: it starts and ends on the GL thread, and lays its
 * widgets out again after each layout of the screen.
 */
abstract class GlPage(val title: String) : Page() {
    /**
     * True on the GL thread from doGlStart until doGlFinish.
     */
    var isGlRunning = false
        private set

    protected val screen: LandscapeScreen
        get() = host.screen

    protected val landscapeNest: LandscapeView2
        get() = screen.landscapeNest

    protected val landscape: Landscape
        get() = screen.landscape

    override fun doStart() {
        host.win.glThreadController.post {
            isGlRunning = true
            doGlStart()
        }
    }

    override fun doFinish() {
        host.win.glThreadController.post {
            if (isGlRunning) {
                isGlRunning = false
                doGlFinish()
            }
        }
    }

    fun onAfterScreenLayout() {
        doLayout()
    }

    protected open fun doGlStart() {
    }

    protected abstract fun doGlFinish()

    protected abstract fun doLayout()
}
