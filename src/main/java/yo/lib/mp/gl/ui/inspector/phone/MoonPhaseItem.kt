/*
 * Shows a row with the translated "Moon Phase" label, the phase as a percentage, and an arrow
 * tilted by hemisphere. The row, text and arrow are created on demand, and building the row pulls
 * in the other two. onAttach only calls onUpdate, which rewrites the text, sets the arrow angle,
 * invalidates the row layout and reapplies the inspector's secondary color and alpha.
 */
package yo.lib.mp.gl.ui.inspector.phone

import kotlin.math.PI
import kotlin.math.roundToInt
import rs.core.locale.translate
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.ArrowWidget

class MoonPhaseItem : InspectorPart() {
    /**
     * Creating the row adds moonPhaseText and arrow as children, which triggers their own lazy
     * creation.
     */
    private val moonPhaseRow: LayoutBox by lazy { createRow() }
    private val moonPhaseText: TextField by lazy { createText() }
    private val arrow: ArrowWidget by lazy { createArrow() }

    private fun createArrow(): ArrowWidget {
        val r = YoStage.instance.textStyle.createBitmap("arrow1")
        r.setSourceIndex(2)
        return ArrowWidget(r)
    }

    private fun createRow(): LayoutBox {
        val layout = HorizontalLayout()
        layout.setVerticalAlign(2)
        val row = LayoutBox(layout)
        row.name = "moonPhase"
        row.addChild(moonPhaseText)
        row.addChild(arrow)
        return row
    }

    private fun createText(): TextField {
        return inspector.createText("[moonPhase]")
    }

    override fun onAttach() {
        onUpdate()
    }

    override fun onDispose() {
    }

    override val view: DisplayObject get() {
        return moonPhaseRow
    }

    private fun onConfigChanged() {
        updateColors()
    }

    override fun onUpdate() {
        val value = "Moon Phase".translate()
        // The phase is treated as a fraction; for example, 0.456 becomes 45.6, which rounds to
        // "46", giving "Moon Phase 46%".
        val percent = (inspector.momentModel.weatherMoment.sunMoonState.moonPhase * 100).roundToInt().toString()
        val string = "$value $percent%"
        moonPhaseText.text = string

        // the arrow is mirrored horizontally between the two cases
        val latitude = inspector.momentModel.location.requireCurrentInfo().coordinates?.latitude ?: 0.0
        // Missing coordinates count as latitude 0, which falls in the -25 degree case, so only a
        // strictly negative latitude gives -155.
        val angle = if (latitude < 0) -155f else -25f
        // Degrees convert to radians; -25 degrees is about -0.436.
        val radian = (angle * PI / 180)
        arrow.setAngle(radian.toFloat())

        // The text width can change, so the row is re-laid out.
        moonPhaseRow.invalidateLayout()
        updateColors()
    }

    private fun updateColors() {
        val color = inspector.color2
        moonPhaseRow.setColorLight(color)
        val alpha = inspector.alpha2
        moonPhaseRow.alpha = alpha
    }

    companion object
}
