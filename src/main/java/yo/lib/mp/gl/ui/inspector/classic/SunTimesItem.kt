/*
 * Shows the sunrise and sunset times side by side, each as an icon-labeled text item inside a
 * horizontal container. The built flag stops build from creating the views twice, so attaching
 * again reuses them. release has nothing to undo because nothing is subscribed. refresh reads the
 * rise and set times from the moment model's current moment, then applies the inspector colors to
 * both labels.
 */
package yo.lib.mp.gl.ui.inspector.classic

import java.util.Locale
import rs.core.locale.LocalizedStrings
import rs.core.time.TimeFormats
import rs.core.time.formatTimeFull
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.ui.LabeledTextItem
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.lib.mp.gl.core.YoStage

/**
 * Sunrise, sunset labeled items
 */
class SunTimesItem : InspectorItem() {

    private var built = false
    private lateinit var container: LayoutBox
    private lateinit var sunriseLabel: LabeledTextItem
    private lateinit var sunsetLabel: LabeledTextItem

    /**
     * Applies the same inspector color and alpha to both items. It is called at the end of refresh
     * and from updateColors.
     */
    private fun applyColors() {
        val color = inspector.color2
        val alpha = inspector.alpha2
        sunriseLabel.setColorLight(color)
        sunriseLabel.alpha = alpha
        sunsetLabel.setColorLight(color)
        sunsetLabel.alpha = alpha
    }

    override fun build() {
        if (built) return
        built = true

        val scale = PixiStage.getCurrent().ui.scale

        val layout = HorizontalLayout()
        layout.gap = 10 * scale
        container = LayoutBox(layout)

        // labelHeight is passed to setSpacing on each item. Every text field gets the fixed
        // labelWidth, so both items have the same text width whatever time they show.
        val labelHeight = 4 * scale
        val labelWidth = 75 * scale

        run {
            var textField = TextFieldFactory.create(inspector.fontStyle)
            textField.alignment = 0
            textField.setWidth(labelWidth)
            val iconBitmap = YoStage.instance.textStyle.createBitmap("sunrise")
            val sunLabel = LabeledTextItem(iconBitmap, textField)
            container.addChild(sunLabel)
            sunLabel.setSpacing(labelHeight)
            sunriseLabel = sunLabel
            // The cast throws ClassCastException if the item's layout is not a HorizontalLayout.
            val sunTextItemLayout = sunLabel.layout as HorizontalLayout
            sunTextItemLayout.verticalAlign = 2
        }
        run {
            var textField = TextFieldFactory.create(inspector.fontStyle)
            textField.alignment = 0
            textField.setWidth(labelWidth)
            val iconBitmap = YoStage.instance.textStyle.createBitmap("sunset")
            var sunLabel = LabeledTextItem(iconBitmap, textField)
            container.addChild(sunLabel)
            sunLabel.setSpacing(labelHeight)
            sunsetLabel = sunLabel
            val sunTextItemLayout = sunLabel.layout as HorizontalLayout
            sunTextItemLayout.verticalAlign = 2
        }
    }

    override val view: DisplayObject
        get() = container

    override fun release() {

    }

    override fun updateColors() {
        applyColors()
    }

    override fun refresh() {
        val inspector = inspector
        val mm = inspector.momentModel
        val moment = mm.moment
        val sunTimes = moment.getSunRiseSet()

        // A time of 0 is treated as no event and shows the translated "Absent" in lower case.
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        sunriseLabel.setText(if (sunTimes.riseTime() != 0L) TimeFormats.current.formatTimeFull(sunTimes.riseTime(), false, true) else LocalizedStrings.translate("Absent").lowercase(Locale.ROOT))
        sunsetLabel.setText(if (sunTimes.setTime() != 0L) TimeFormats.current.formatTimeFull(sunTimes.setTime(), false, true) else LocalizedStrings.translate("Absent").lowercase(Locale.ROOT))
        container.requestRedraw()

        applyColors()
    }
}
