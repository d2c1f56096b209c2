/*
 * Keeps the landscape panel's orientation lock in step with whether the panel controller reports
 * the panel as collapsed. Joining the stage subscribes, through the main thread, to the
 * controller's refresh-request and state-changed events and applies the current state at once.
 * Leaving the stage unsubscribes and forces the collapsed state. Each event reads isPanelCollapsed
 * and posts setCollapsed to the controller's thread, which locks orientation only while the panel
 * is expanded.
 */
package yo.lib.mp.gl.view.screen

import rs.core.App
import yo.lib.mp.gl.ui.LandscapePanel
import yo.lib.mp.gl.view.GlScreenView

class AppLandscapePanel(screen: LandscapeScreen) : LandscapePanel(screen.landscapeNest) {
    private var view: GlScreenView = screen.view
    /**
     * Starts true, so a first report of collapsed changes nothing; only a switch to expanded sets
     * the lock.
     */
    private var collapsed = true

    private val onRefreshRequest = {
        applyCollapsedState()
    }

    private val onStateChanged = {
        applyCollapsedState()
    }

    private var panelName = "AppLandscapePanel"

    override fun doStageAdded() {
        super.doStageAdded()
        App.getMainThreadController().postTask { subscribe(this) }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        App.getMainThreadController().postTask { unsubscribe(this) }
    }

    override val styleClass: String? get() = panelName

    private fun setCollapsed(value: Boolean) {
        // Repeated reports of the same state stop here, so the lock changes once per real
        // transition.
        if (collapsed == value) return
        collapsed = value
        lockOrientation()
    }

    private fun lockOrientation() {
        view.panelController.setOrientationLocked(!collapsed)
    }

    private fun applyCollapsedState() {
        // Only the value read here crosses to the controller's thread, not the read itself.
        val collapse = view.panelController.isPanelCollapsed()
        view.panelController.getThreadController().postTask { setCollapsed(collapse) }
    }

    companion object {
        private fun subscribe(o: AppLandscapePanel) {
            o.view.panelController.refreshRequestEvent.add(o.onRefreshRequest)
            o.view.panelController.stateChangedEvent.add(o.onStateChanged)
            o.applyCollapsedState()
        }

        private fun unsubscribe(o: AppLandscapePanel) {
            o.view.panelController.refreshRequestEvent.remove(o.onRefreshRequest)
            o.view.panelController.stateChangedEvent.remove(o.onStateChanged)
            // Releases the lock held while expanded; the next subscribe applies the state again.
            o.view.panelController.getThreadController().postTask { o.setCollapsed(true) }
        }

    }

}
