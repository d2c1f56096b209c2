/*
 * Draws a horizontal slider for a value between minValue and maxValue: a line up to the value, a
 * faded line for the rest, a round thumb and an optional text label. The drawn parts are created
 * when the control joins a stage, so while it is off stage setValue and refreshLabel keep state
 * but skip layout and dispatch. Touch down jumps the value to the touched point, moves shift it by
 * the horizontal distance from that point, and up ends the drag. Each change goes through
 * setValue, which clamps the value, lays out the thumb, refreshes the label and dispatches
 * onChange. onDragStart and onDragFinish bracket a drag.
 */
package yo.lib.mp.gl.ui

import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.severe
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.math.Point2
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.pixi.font.FontStyle
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory

open class Slider() : UiControl() {
    private lateinit var valueLine: Quad
    private lateinit var outsideLine: Quad
    private lateinit var thumb: CircleShape
    private var fontStyle: FontStyle? = null
    private var labelField: TextField? = null
    var minValue = 0f
    /**
     * Holds the touch-down point in local coordinates, because callBeginDrag converts it in place.
     */
    private var dragStartPoint: Point2? = null
    /**
     * The value at touch down before clamping; dragTo adds the drag distance to it.
     */
    private var dragStartValue = 0f
    var formatter: ValueFormatter? = null
        set(value) {
            field = value
            refreshLabel()
        }
    var prefix: String? = null
        set(value) {
            if (field == value) return
            field = value
            refreshLabel()
        }
    private var topPadding = 0f
    private var bottomPadding = 0f
    private var leftPadding = 0f
    private var rightPadding = 0f
    private var currentValue = 0f
    @JvmField
    var onChange = FunctionSignal<Slider>()
    @JvmField
    var onDragStart = FunctionSignal<Slider>()
    @JvmField
    var onDragFinish = FunctionSignal<Slider>()
    private val tempPoint = Point2()
    // Setting max or min neither re-clamps the current value nor lays it out again.
    var maxValue = 1f

    /**
     * Set to 2 while a drag is under way and 1 otherwise; getDragState exposes it.
     */
    private var dragState = 1
    private var showValue = true

    init {
        setSize(200f, 20f)
        isInteractive = true
        color = 15658734
    }

    private val motionListener = object : ObjectEventListener<TouchEvent> {
        override fun onEvent(value: TouchEvent) {
            // Down and up events are marked consumed; moves are not.
            if (!isEnabled) return
            when {
                value.isDown -> {
                    value.consumed = true
                    callBeginDrag(value)
                }
                value.isMove -> {
                    callOnMove(value)
                }
                value.isUp -> {
                    value.consumed = true
                    callEndDrag(value)
                }
            }
        }
    }

    private fun layoutThumb() {
        val uiScale = requireStage().ui.scale
        // The lines sit 8 scaled units below the top padding, and the thumb is centered on them
        // vertically.
        val baseY = (topPadding + 8f * uiScale)
        // percent is the value's share of the range. With min 0, max 10, value 2.5 and a track
        // width of 200, percent is 0.25: the thumb sits 50 past leftPadding, the value line is 50
        // wide and the faded line fills the other 150.
        val percent = (currentValue - minValue) / (maxValue - minValue)
        thumb.x = leftPadding + trackWidth * percent
        thumb.y = valueLine.getHeight() / 2 + baseY
        valueLine.x = leftPadding
        valueLine.y = baseY
        valueLine.setWidth(trackWidth * percent)

        val outsideX = leftPadding + trackWidth * percent
        outsideLine.x = outsideX
        outsideLine.setWidth(leftPadding + trackWidth - outsideX)
        outsideLine.y = baseY
    }

    private fun callBeginDrag(event: TouchEvent) {
        dragState = 2
        val p = Point2(event.pointerX, event.pointerY)
        dragStartPoint = p
        globalToLocal(p, p)
        // k is the touch's share of the track. With width 200, no padding and a local x of 50, k
        // is 0.25, so a 0 to 1 range gives 0.25. Touches in the padding give values outside the
        // range, which setValue clamps.
        val k = (p.data[0] - leftPadding) / (this.width - leftPadding - rightPadding)
        dragStartValue = minValue + k * (maxValue - minValue)
        setValue(dragStartValue)
        onDragStart.dispatch(this)
    }

    private fun callEndDrag(event: TouchEvent) {
        // A release without a matching touch down does not dispatch onDragFinish.
        if (dragState != 2) return
        dragState = 1
        onDragFinish.dispatch(this)
    }

    private fun callOnMove(event: TouchEvent) {
        if (dragState != 2) return
        dragTo(event)
    }

    private fun dragTo(event: TouchEvent) {
        tempPoint.data[0] = event.pointerX
        tempPoint.data[1] = event.pointerY
        globalToLocal(tempPoint, tempPoint)
        val startPoint = dragStartPoint ?: throw IllegalStateException("Required value was null.")
        // leftPadding cancels out, so k is the horizontal move since touch down divided by the
        // track width. Starting at 50 with value 0.25 and moving to 150 on a 200 track gives k 0.5
        // and a value of 0.75.
        val k = (tempPoint.data[0] - leftPadding - (startPoint.data[0] - leftPadding)) / (this.width - leftPadding - rightPadding)
        setValue(dragStartValue + k * (maxValue - minValue))
    }

    private fun updateLabel(text: String?) {
        val fontStyle = this.fontStyle
        if (fontStyle == null) {
            // Without a font style no label is ever created, so the text is only logged.
            severe("fontStyle missing, label text skipped, text=$text")
            return
        }
        var textField = labelField
        if (textField == null) {
            // The text field is created on first use and reused afterwards.
            textField = TextFieldFactory.create(fontStyle)
            addChild(textField)
            labelField = textField
        }
        textField.text = text ?: ""
        requestRedraw()
    }

    private fun refreshLabel() {
        // The label is the prefix followed, when showValue is set, by the formatted value; a
        // missing prefix or formatter adds nothing.
        val formattedValue = formatter?.format(currentValue)
        var s = prefix
        if (s == null) {
            s = ""
        }
        if (showValue) {
            s += formattedValue ?: ""
        }
        if (stage == null) {
            return
        }
        updateLabel(s)
    }

    private fun updateThumbAlpha() {
        thumb.alpha = if (isEnabled) 1f else 0.5f
    }

    val trackWidth: Float
        get() = width - (leftPadding + rightPadding)


    fun getDragState(): Int {
        return dragState
    }

    fun getValue(): Float {
        return currentValue
    }

    /**
     * New lines and a new thumb are created on every stage add and removed in doStageRemoved, so
     * the lateinit fields are usable only from here on.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        val uiScale = requireStage().ui.scale

        valueLine = Quad()
        valueLine.setSize(4f, 2f * uiScale)
        addChild(valueLine)

        outsideLine = Quad()
        outsideLine.setSize(4f, 2f * uiScale)
        outsideLine.alpha = 0.4f
        addChild(outsideLine)

        thumb = CircleShape()
        updateThumbAlpha()
        thumb.radius = 6f * uiScale

        addChild(thumb)

        // Brings the label and thumb up to date with any value set while off stage.
        refreshLabel()
        layoutThumb()

        onMotion.add(motionListener)
    }

    override fun doStageRemoved() {
        if (valueLine.parent != null) {
            removeChild(valueLine)
        }
        if (outsideLine.parent != null) {
            removeChild(outsideLine)
        }
        if (thumb.parent != null) {
            removeChild(thumb)
        }
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }


    fun setFontStyle(fontStyle: FontStyle?) {
        this.fontStyle = fontStyle
    }

    fun setBottomPadding(padding: Float) {
        if (bottomPadding == padding) return
        bottomPadding = padding
        requestRedraw()
    }

    override fun doLayout() {
        val uiScale = requireStage().ui.scale
        layoutThumb()

        val label = labelField
        if (label != null) {
            label.x = leftPadding
            label.y = valueLine.y + valueLine.getHeight() + 8f * uiScale
        }

        // Height adds the line's bottom edge, the label height (or 16 scaled units with no label)
        // and bottomPadding. At scale 1 with no top padding and no label that is 8 + 2 + 16 = 26.
        val height = valueLine.y + valueLine.getHeight() + (label?.getHeight() ?: (uiScale * 16)) + bottomPadding
        this.height = height

    }

    fun setLeftPadding(padding: Float) {
        if (leftPadding == padding) return
        leftPadding = padding
        requestRedraw()
    }

    fun setRightPadding(padding: Float) {
        if (rightPadding == padding) return
        rightPadding = padding
        requestRedraw()
    }

    fun setTopPadding(padding: Float) {
        if (topPadding == padding) return
        topPadding = padding
        requestRedraw()
    }

    fun setShowValue(showValue: Boolean) {
        this.showValue = showValue
    }

    override var isEnabled: Boolean
        get() = super.isEnabled
        set(value) {
            if (super.isEnabled == value) return
            super.isEnabled = value
            // The thumb exists only on stage, so its alpha is updated only then; doStageAdded sets
            // it on the next add.
            if (stage != null) {
                updateThumbAlpha()
            }
            requestRedraw()
        }

    fun setValue(value: Float) {
        // This test runs before clamping, so passing the same out-of-range value again, such as
        // 1.4 with max 1, still reaches layout and onChange.
        if (currentValue == value) {
            return
        }
        // NaN is logged and ignored, so the value stays unchanged.
        if (value.isNaN()) {
            severe("RsSlider.setValue(), value is Float.NaN")
            return
        }
        currentValue = value
        if (value < minValue) {
            currentValue = minValue
        }
        if (value > maxValue) {
            currentValue = maxValue
        }
        // Off stage, the clamped value is kept without layout or onChange, and doStageAdded lays
        // it out later.
        if (stage == null) {
            return
        }
        layoutThumb()
        refreshLabel()
        onChange.dispatch(this)
    }

    companion object {}

    /**
     * Turns the current value into label text; a null result leaves only the prefix.
     */
    abstract class ValueFormatter {
        abstract fun format(value: Float): String?
    }
}
