/*
 * Builds a horizontal row with a "Moon Phase" text and an arrow. Each refresh fills in the phase
 * percentage and tilts the arrow by day or night. The built flag means the views are created only
 * once, so attaching again reuses the same container. release has nothing to undo because no
 * listeners are added.
 */
package yo.lib.mp.gl.ui.inspector.classic

import rs.core.locale.LocalizedStrings
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.ArrowWidget
import kotlin.math.PI
import kotlin.math.roundToInt

/**
 * Moon phase inspector item
 */
class MoonPhaseItem : InspectorItem() {
    private var built = false

    private lateinit var container: LayoutBox
    private lateinit var txt: TextField
    private lateinit var arrow: ArrowWidget

    private fun applyContainerColors() {
        container.setColorLight(inspector.color2)
        container.alpha = inspector.alpha2
    }

    override fun build() {
        if (built) return
        built = true

        val layout = HorizontalLayout()
        layout.verticalAlign = 2
        container = LayoutBox(layout)
        container.name = "moonPhase"

        txt = TextFieldFactory.create(inspector.fontStyle)
        txt.alignment = 0
        container.addChild(txt)

        val arrowImage = YoStage.instance.textStyle.createBitmap("arrow1")
        arrowImage.setSourceIndex(2)
        arrow = ArrowWidget(arrowImage)
        container.addChild(arrow)
    }

    override val view: DisplayObject
        get() = container

    override fun release() {}
    override fun updateColors() {
        applyContainerColors()
    }

    override fun refresh() {
        var prefix = LocalizedStrings.translate("Moon Phase")
        // The phase fraction is scaled to a rounded percent, so 0.456 gives "46%".
        var value = "${(inspector.momentModel.weatherMoment.sunMoonState.moonPhase * 100).roundToInt()}%"
        txt.text = prefix + " " + value
        // Degrees are converted to radians: night uses -155 (about -2.705) and day uses -25 (about
        // -0.436).
        var angle = ((if (!inspector.momentModel.moment.isDay) -155f else -25f) * PI / 180f).toFloat()
        arrow.setAngle(angle)
        container.requestRedraw()
        applyContainerColors()
    }

    companion object
}
