package yo.daydream

import android.service.dreams.DreamService
import android.widget.FrameLayout
import yo.host.HostApp
import yo.host.model.options.DreamOptions

/**
 * The screensaver: DaydreamWindow's landscape, full screen and dimmed as DreamOptions say.
 * The window is attached, started and preloaded as MainFragment does for the main window (the preload
 * once the host load is done, as the system may start the dream in a fresh process), started and
 * resumed while the dream runs once the preload is done (onAppReady, so the scene's model is first made
 * on the GL thread), and paused and stopped when it ends.
 */
class YoDreamService : DreamService() {
    private var window: DaydreamWindow? = null
    private var isWindowStarted = false
    private val appReadyCallback: () -> Unit = { startWindow() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isInteractive = false
        isFullscreen = DreamOptions.isFullScreen()
        isScreenBright = !DreamOptions.isNightMode()
        val view = FrameLayout(this)
        setContentView(view)
        window = DaydreamWindow(this, view)
        val window = checkNotNull(this.window)
        window.attachTo(view)
        window.start()
        HostApp.loadModelThen { if (this.window === window) checkNotNull(window.preloadTask).start() }
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        if (window?.preloadTask?.isFinished == true) startWindow() else window?.onAppReady?.add(appReadyCallback)
    }

    private fun startWindow() {
        window?.onAppReady?.remove(appReadyCallback)
        isWindowStarted = true
        window?.onStart()
        window?.onResume()
    }

    override fun onDreamingStopped() {
        window?.onAppReady?.remove(appReadyCallback)
        if (isWindowStarted) {
            window?.onPause()
            window?.onStop()
        }
        isWindowStarted = false
        super.onDreamingStopped()
    }

    override fun onDetachedFromWindow() {
        // As MainFragment's view: the GL thread's controller is disposed before the window.
        window?.takeIf { it.isGlActive }?.glThreadController?.dispose()
        window?.dispose()
        window = null
        super.onDetachedFromWindow()
    }
}
