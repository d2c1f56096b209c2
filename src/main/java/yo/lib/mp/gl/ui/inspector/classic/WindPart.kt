/*
 * Shows the wind line of the classic inspector: a horizontal row of speed text, a direction arrow
 * and a compass-direction text. build creates the row once, refresh fills it from the inspector's
 * current weather and decides which parts are shown, and applyColors tints it with the inspector's
 * secondary color and alpha. build must run before refresh or view, because the fields are
 * lateinit.
 */
package yo.lib.mp.gl.ui.inspector.classic

import kotlin.math.PI
import kotlin.math.abs
import rs.core.locale.LocalizedStrings
import rs.core.unit.UnitSystems
import rs.core.unit.UnitSymbols
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory
import rs.lib.mp.ui.LayoutBox
import rs.lib.mp.ui.layout.HorizontalLayout
import yo.core.weather.WeatherText
import yo.core.weather.CurrentWeather
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.gl.ui.ArrowWidget

class WindPart : InspectorItem() {
    private lateinit var txt: TextField
    private lateinit var stateTxt: TextField
    private lateinit var arrow: ArrowWidget
    private lateinit var container: LayoutBox
    private var initialized = false

    override fun build() {
        // Repeated build calls keep the existing views instead of building a second row.
        if (initialized) return
        initialized = true

        val u = PixiStage.getCurrent().ui
        val scale = u.scale

        val layout = HorizontalLayout()
        layout.gap = 7.5F * scale
        layout.setVerticalAlign(2)
        container = LayoutBox(layout)

        txt = TextFieldFactory.create(inspector.fontStyle)
        txt.alignment = 0
        container.addChild(txt)

        val bitmap = YoStage.instance.textStyle.createBitmap("arrow1")
        bitmap.setSourceIndex(2)
        arrow = ArrowWidget(bitmap)
        // 30 degrees in radians
        arrow.setAngle(0.5235988F)
        container.addChild(arrow)

        stateTxt = TextFieldFactory.create(inspector.fontStyle)
        stateTxt.alignment = 0
        container.addChild(stateTxt)
    }

    override val view: DisplayObject
        get() = container

    override fun release() {
    }

    override fun updateColors() {
        applyColors()
    }

    /**
     * Builds the text from the current wind and shows the arrow only when there is a direction and
     * no source message.
     */
    override fun refresh() {
        val wui = YoStage.instance.weatherUi
        val t: String = LocalizedStrings.translate("Wind")
        val w: CurrentWeather = inspector.momentModel.weather
        val wind = w.wind
        val speed: Float = wind.speed.value
        var visible = w.hasWeather
        var arrowVisible = false
        var parts = ""
        var source: String? = null
        // the arrow may only be turned when there is no source message to show
        var rotate = false
        // If there is no weather, the whole row is hidden. If the speed carries an error source,
        // the row is hidden when that source counts as missing; otherwise it shows the source
        // message and no arrow.
        if (visible) {
            source = wind.speed.error
            if (source != null) {
                if (wui.isMissing(source)) {
                    visible = false
                } else {
                    parts = wui.formatWithSource(t, source)
                }
            } else {
                rotate = true
            }
        }
        container.isVisible = visible
        if (!visible) return
        stateTxt.isVisible = false
        // A speed of exactly 0 reads as the label followed by the translated word for calm, with
        // no arrow.
        if (source == null) {
            if (speed == 0f) {
                parts = t + ":  " + LocalizedStrings.translate("Calm")
            } else {
                // Speed and gust are formatted as absolute values; a gust is shown as a range only
                // when it differs from the speed by more than 0.01, so speed 5 and gust 9 give
                // "5-9".
                var s = UnitSystems.formatAspect("wind_speed", abs(speed), false)
                val gust = wind.gust.value
                if (!gust.isNaN() && abs(abs(speed) - abs(gust)) > 0.01) {
                    s += "-" + UnitSystems.formatAspect("wind_speed", abs(gust), false)
                }
                val speedUnit = checkNotNull(UnitSystems.getCurrentSystem().unitFor("wind_speed"))
                val label = t + "  " + s + " " + UnitSymbols.symbolOf(speedUnit)
                stateTxt.isVisible = false
                // With no direction set, the text ends with the translated word for variable in
                // lowercase. Otherwise the label is dropped and the direction moves to stateTxt
                // and the arrow.
                if (wind.direction.isUnset()) {
                    parts = label + " " + LocalizedStrings.translate("Variable").lowercase()
                } else {
                    stateTxt.isVisible = true
                    val deg = wind.direction.value
                    if (rotate) {
                        // Degrees are converted to radians, so 90 becomes about 1.5708.
                        val rad = (deg * PI / 180f).toFloat()
                        arrow.setAngle(rad)
                    }
                    parts = s + " " + UnitSymbols.symbolOf(speedUnit)
                    stateTxt.text = WeatherText.compassDirection(deg, true, false)
                    arrowVisible = rotate
                }
            }
        }
        txt.text = parts
        container.invalidateLayout()
        arrow.isVisible = arrowVisible
        applyColors()
    }

    /**
     * The arrow keeps a white tint and only follows the alpha, while both texts are multiplied by
     * the inspector's secondary color.
     */
    private fun applyColors() {
        val inspector = this.inspector
        val color = inspector.color2
        val alpha = inspector.alpha2
        arrow.image.color = 0xFFFFFF
        arrow.image.alpha = alpha
        txt.multColor = color
        txt.alpha = alpha
        stateTxt.multColor = color
        stateTxt.alpha = alpha
    }
}
