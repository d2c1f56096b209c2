/*
 * Connects the window's banner controller to the window's lifecycle. start() copies the current
 * window state into the banner, starts it and subscribes to the window's start, stop and
 * native-window events. dispose() removes the same handlers and disposes the banner. Each event
 * updates one banner flag, and ad clicks fire the window's preload event.
 */
package yo.lib.mp.ad

import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.window.YoWindow

class BannerAdBinder(private val window: YoWindow) {

    private val banner: BannerController = window.bannerController
    private var extraHidden: Boolean = false
    private var disposed: Boolean = false
    private var active: Boolean = false

    /**
     * The handlers are kept as fields so that dispose() can remove the same lambda instances that
     * start() added.
     */
    private val onAdClickedAction: () -> Unit = {
        handleAdClicked()
    }

    private val onWindowStoppedAction: () -> Unit = {
        handleWindowStopped()
    }

    private val onWindowStartedAction: () -> Unit = {
        handleWindowStarted()
    }

    private val onLayoutPauseAction: () -> Unit = {
        handleScreenPauseChanged()
    }

    private val onScreenPauseAction: () -> Unit = {
        handlePauseChanged()
    }

    private val onOrientationAction: () -> Unit = {
        handleOrientationChanged()
    }

    private fun handleAdClicked() {
        window.preloadEvent.fire()
    }

    private fun handlePauseChanged() {
        updatePauseState()
    }

    private fun handleScreenPauseChanged() {
        updatePauseState()
    }

    private fun handleOrientationChanged() {
        banner.isPortraitOrientation = window.isInteractive
    }

    private fun handleWindowStarted() {
        banner.isWindowStopped = false
    }

    private fun handleWindowStopped() {
        banner.isWindowStopped = true
    }

    /**
     * Both native-window open and close events end here, so the banner counts as paused exactly
     * while hasOpenNativeWindows() returns true.
     */
    private fun updatePauseState() {
        banner.isWindowPaused = window.hasOpenNativeWindows()
    }

    fun dispose() {
        disposed = true
        // Calling dispose() before start() only sets the flag, because nothing has been subscribed
        // yet.
        if (!active) {
            return
        }
        active = false
        banner.onAdClicked.remove(onAdClickedAction)
        banner.dispose()
        window.startEvent.remove(onWindowStartedAction)
        window.stopEvent.remove(onWindowStoppedAction)
        window.nativeOpenedEvent.remove(onLayoutPauseAction)
        window.nativeClosedEvent.remove(onScreenPauseAction)
        window.nativeOpenEvent.remove(onOrientationAction)
        disposed = true
    }

    /**
     * extraHidden is read only in start(), so a change made after start() does not reach the
     * banner.
     */
    fun setExtraHidden(value: Boolean) {
        extraHidden = value
    }

    fun start() {
        active = true
        banner.isPortraitOrientation = window.isInteractive
        banner.onAdClicked.add(onAdClickedAction)
        banner.isWindowStopped = window.isStopped
        banner.canOpenWindow = window.role != 2
        banner.isVisibleExtra = !extraHidden
        banner.start()
        window.startEvent.add(onWindowStartedAction)
        window.stopEvent.add(onWindowStoppedAction)
        window.nativeOpenedEvent.add(onLayoutPauseAction)
        window.nativeClosedEvent.add(onScreenPauseAction)
        window.nativeOpenEvent.add(onOrientationAction)
        updatePauseState()
    }
}
