/*
 * A "Set as Home" button on the screen view that hides itself while the moment window's location
 * selector is selecting. Visibility is re-checked when the button joins the stage and on every
 * window location change. It subscribes in doStageAdded and unsubscribes in doStageRemoved.
 */
package yo.lib.mp.gl.view.screen

import rs.core.locale.LocalizedStrings
import rs.lib.mp.gl.ui.ButtonWidget
import yo.core.location.LocationSelector
import yo.lib.mp.gl.view.GlScreenView

class TvButton(
    private val view: GlScreenView
) : ButtonWidget() {
    init {
        isInteractive = true
        setFocusRequested(true)
        handlesMotion = true
        name = "tv-button"
        init()
        ensureLabel().text = LocalizedStrings.translate("Set as Home")
    }

    fun getLocation(): LocationSelector {
        return view.momentWindow.location
    }

    private fun onLocationChange() {
        updateVisibility()
    }

    private fun updateVisibility() {
        isVisible = !getLocation().isSelectingNow()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateVisibility()
        // Removal in doStageRemoved works because bound references to the same function on the
        // same receiver compare equal.
        view.window.locationChangeEvent.add(::onLocationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        view.window.locationChangeEvent.remove(::onLocationChange)
    }
}
