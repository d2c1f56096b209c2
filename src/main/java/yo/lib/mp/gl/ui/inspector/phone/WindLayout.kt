/*
 * A control holding a speed value, direction text, unit text and direction arrow, packed against
 * its right edge. The four children are created once in init using the inspector's font styles.
 * WindItem changes their text and visibility and then invalidates the layout. doLayout measures
 * only the visible children, places speed, arrow and direction on the first line, puts the unit
 * text below the direction column, and fixes the height at 24 times the UI scale.
 */
package yo.lib.mp.gl.ui.inspector.phone

import kotlin.math.floor
import kotlin.math.max
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.ArrowWidget

internal class WindLayout(inspector: PhoneInspector) : UiControl() {
    val speedValue: TextField
    val directionText: TextField
    val unitText: TextField
    val arrow: ArrowWidget

    init {
        val speedValue = TextFieldFactory.create(inspector.windFontStyle)
        this.speedValue = speedValue
        addChild(speedValue)

        val directionText = TextFieldFactory.create(inspector.smallFontStyle)
        directionText.alignment = 0
        this.directionText = directionText
        addChild(directionText)

        val unitText = TextFieldFactory.create(inspector.smallFontStyle)
        unitText.alignment = 0
        this.unitText = unitText
        addChild(unitText)

        val r = YoStage.instance.textStyle.createBitmap("arrow1")
        r.setSourceIndex(2)
        arrow = ArrowWidget(r)
        arrow.setAngle((Math.PI/6f).toFloat()) // 30 degrees
        addChild(arrow)
    }

    override fun doLayout() {
        val stage = requireStage()
        val dpi = stage.ui.scale

        val speedWidth = if (speedValue.isVisible) speedValue.getWidth() else 0f
        var directionWidth = 0f
        if (directionText.isVisible) {
            // The direction column is at least 24 times the scale wide. A visible arrow adds its
            // width plus 3 times the scale.
            directionWidth = max(directionText.getWidth(), 24f * dpi)
            if (arrow.isVisible) {
                directionWidth += DisplayUtils.getWidth(arrow) + 3f * dpi
            }
        }

        val unitWidth = if (unitText.isVisible) unitText.getWidth() else 0f

        val panelWidth = getWidth()
        val gap = 3f * dpi

        // This is the starting x, which right-aligns the block. For example, with scale 1, panel
        // 200, speed 30 and direction 40 plus a 10-wide arrow (53), and unit 20: 200 - (30 + 3 +
        // 53) = 114.
        var pos = panelWidth - (speedWidth + gap + max(directionWidth, unitWidth))

        if (speedValue.isVisible) {
            // to draw pixel perfect, round x and y values
            speedValue.x = floor(pos.toDouble()).toFloat()
            speedValue.y = floor(dpi.toDouble()).toFloat()
            pos += speedValue.getWidth() + 2f * dpi
        }

        // The arrow gets one scale unit before it and two after it.
        if (arrow.isVisible) {
            pos += dpi
            arrow.x = floor(pos.toDouble()).toFloat()
            pos += DisplayUtils.getWidth(arrow) +dpi + dpi
            arrow.y = floor(dpi.toDouble()).toFloat()
        }

        // Lines start one scale unit down. Once the direction text is placed, y moves below it so
        // the unit text stacks underneath.
        var y = dpi
        if (directionText.isVisible) {
            directionText.x = floor(pos.toDouble()).toFloat()
            directionText.y = floor(y.toDouble()).toFloat()
            y = directionText.getHeight() + dpi
        }

        // With a speed value shown, the unit text starts one gap after the speed. Without one, pos
        // stays where the direction text starts.
        if (speedValue.isVisible) {
            pos = speedValue.x + speedValue.getWidth() + gap
        }
        if (unitText.isVisible) {
            unitText.x = floor(pos.toDouble()).toFloat()
            unitText.y = floor(y.toDouble()).toFloat()
            y += unitText.getHeight()
        }

        // The height is fixed regardless of how tall the stacked texts are.
        setHeight(24f * dpi)
    }
}
