/*
 * Tracks a flag that is true when moment hour 1 is enabled and the context is validated. It calls
 * onActivate or onDeactivate only when that flag flips. The flag is checked on attach and on all
 * or day context changes.
 */
package yo.nativeland.town

import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class VisibilityPart : LandscapePart() {
    private var active = false
    override fun doDetach() {
        // On detach, only an active part is deactivated.
        if (!active) return
        active = false
        onDeactivate()
    }

    override fun doContextChange(delta: ContextDelta) {
        if (!delta.allChanged && !delta.dayChanged) return
        updateActive()
    }

    override fun doAttach() {
        updateActive()
    }

    private fun updateActive() {
        val context = context
        var active2 = context.momentEvent.isHourEnabled(1) && context.isValidated
        // Returning when nothing changed keeps activate and deactivate calls strictly alternating.
        if (active == active2) return
        active = active2
        if (active) {
            onActivate()
        } else {
            onDeactivate()
        }
    }

    private fun onActivate() {}
    private fun onDeactivate() {}
}
