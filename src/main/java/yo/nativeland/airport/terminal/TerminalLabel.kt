/*
 * Shows the name from the location's current info as a text label in the terminal landscape part.
 * doInit builds the label from the context's small font and adds it to the container, then places
 * it. doContextChange places it again after a full change or a location change. The label is
 * assigned only in doInit, so no update may run before it.
 */
package yo.nativeland.airport.terminal

import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import yo.lib.mp.gl.landscape.context.ContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class TerminalLabel : LandscapePart() {

    private lateinit var label: TextField

    private fun updateLabel() {
        if (!isVisible) return
        val moment = context.locationState
        val info = moment.getCurrentInfo() ?: return
        var name = info.name ?: ""
        val uiScale = context.renderer.stage.ui.scale
        label.text = name
        // Centres the scaled label on 403 UI-scaled units and puts its bottom edge at 70; e.g.
        // width 100 at scaleX 0.5 gives x = 403 * uiScale - 25.
        label.x = 403f * uiScale - label.width * label.scaleX / 2
        label.y = 70f * uiScale - label.height * label.scaleY
        hideLabel()
    }

    private fun hideLabel() {
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.allChanged || delta.momentDelta?.locationDelta != null) {
            updateLabel()
            return
        }
        if (delta.lightChanged) {
            hideLabel()
        }
    }

    override fun onDispose() {
    }

    override fun doInit() {
        val font = context.smallFont
        checkNotNull(font) { "Required value was null." }
        label = TextFieldFactory.create(font).apply {
            name = "label_mc"
            // Sizes the glyphs to 18 UI-scaled pixels; e.g. uiScale 2 with a 36-pixel font gives
            // scale 1.
            val scale = 18 * context.renderer.stage.ui.scale / font.fontSize
            alignment = 2
            scaleX = scale
            scaleY = scale
            container.addChild(this)
        }
        updateLabel()
    }
}
