/*
 * Shows a sunset icon beside the formatted sunset time of the inspector's moment, or a lowercase
 * translated "absent". The row is built on first access with a gap of 4 times the UI scale.
 * onAttach calls onUpdate, which reformats the time and reapplies the inspector's secondary color
 * and alpha.
 */
package yo.lib.mp.gl.ui.inspector.phone

import rs.core.locale.translate
import rs.core.time.TimeFormats
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LabeledTextItem
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.lib.mp.gl.core.YoStage

class SunsetItem : InspectorPart() {
    private val row: LabeledTextItem by lazy { createRow() }

    private fun createRow(): LabeledTextItem {
        val stage = inspector.requireStage() as YoStage
        // For example, a UI scale of 2 gives an 8-pixel gap.
        val gap = 4f * stage.ui.scale
        val label = inspector.createText("[sunset]")
        val icon = stage.textStyle.createBitmap("sunset")
        val item = LabeledTextItem(icon, label)
        item.setSpacing(gap)
        // The cast assumes LabeledTextItem uses a HorizontalLayout; any other layout would throw
        // ClassCastException.
        val layout = item.layout as HorizontalLayout
        layout.setVerticalAlign(2)
        return item
    }

    override fun onAttach() {
        onUpdate()
    }

    override fun onDispose() {
    }

    override val view: DisplayObject get() {
        return row
    }

    private fun onConfigChanged() {
        updateColors()
    }

    override fun onUpdate() {
        val sunsetMoment = inspector.momentModel.moment.getSunRiseSet().setTime()
        val text: String?
        // 0 means there is no sunset
        if (sunsetMoment != 0L) {
            text = TimeFormats.current.formatTimeParts(sunsetMoment, false, true, false)
        } else {
            text = "Absent".translate().lowercase()
        }
        // An empty string covers a null text, so the label is never set to null.
        row.label.text = text ?: ""
        updateColors()
    }

    private fun updateColors() {
        val color = inspector.color2
        row.setColorLight(color)
        val alpha = inspector.alpha2
        row.alpha = alpha
    }
}
