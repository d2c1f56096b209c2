package yo.daydream

import android.service.dreams.DreamService
import android.widget.FrameLayout
import yo.host.model.options.DreamOptions

/**
 * The screensaver: DaydreamWindow's landscape, full screen and dimmed as DreamOptions say.
 */
class YoDreamService : DreamService() {
    private var window: DaydreamWindow? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isInteractive = false
        isFullscreen = DreamOptions.isFullScreen()
        isScreenBright = !DreamOptions.isNightMode()
        val view = FrameLayout(this)
        setContentView(view)
        window = DaydreamWindow(this, view)
    }

    override fun onDetachedFromWindow() {
        window?.dispose()
        window = null
        super.onDetachedFromWindow()
    }
}
