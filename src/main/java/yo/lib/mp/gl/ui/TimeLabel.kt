/*
 * A UI control that shows a moment's local time as hour, colon and two-digit minute text fields,
 * with an optional am/pm marker and a date line below them. Adding it to a stage subscribes it to
 * style changes, both timers, the moment, time-format changes and, when the minute ticker is
 * configured, debug time changes. Removing it stops the timers and drops the same subscriptions.
 * tick() decides from the moment, preview mode and the running flag whether the label is live,
 * sets the colon state and restarts the one-second timer only when live. updateText() rewrites the
 * fields and restyles them, and doLayout() places the hour and minute on either side of the colon.
 */
package yo.lib.mp.gl.ui

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.floor
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.ObjectEventListener
import rs.core.locale.LocaleDateNames
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.core.time.Moment
import rs.core.time.RsTimer
import rs.core.time.TimeFormats
import rs.core.time.TimeText
import rs.core.time.TimeUtil
import rs.lib.mp.gl.ui.UiControl
import rs.lib.mp.pixi.font.TextField
import rs.lib.mp.pixi.font.TextFieldFactory

class TimeLabel(private val moment: Moment) : UiControl() {
    /**
     * Set on the first stage add, so the text fields are created once; later adds only reapply
     * font styles to the existing fields.
     */
    private var fontsCreated = false
    private lateinit var leftTxt: TextField
    private lateinit var rightTxt: TextField
    private lateinit var columnTxt: TextField
    private lateinit var ampmTxt: TextField
    private lateinit var dateTxt: TextField
    /**
     * Time the current colon spin began; rotationListener measures elapsed time from it.
     */
    private var colonStartTime: Long = 0
    private var running: Boolean
    /**
     * Fired by minuteTimer, whose period is 1000 ms, so while live the text and colon state are
     * refreshed every second.
     */
    private val secondListener = ObjectEventListener<RsTimer> {
        updateText()
        tick()
    }
    /**
     * Turns the colon one full turn per second since colonStartTime: after 250 ms the rotation is
     * 0.25 * 2π ≈ 1.57 radians.
     */
    private val rotationListener = ObjectEventListener<RsTimer> {
        val f = ((App.currentTimeMs - colonStartTime) / 1000f * PI * 2).toFloat()
        columnTxt.rotation = f
    }
    private var showAmPm = true
    private var showDate = false
    private var useAltFont = false
    private var alignment = 0
    private var styleName = "TimeLabel"
    /**
     * Runs updateText as a task posted through threadController instead of inside the event
     * dispatch; minuteAction does the same for debug time changes.
     */
    private val timeAction: () -> Unit = {
        threadController.postTask {
            updateText()
        }
    }
    private val minuteAction: () -> Unit = {
        threadController.postTask {
            updateText()
        }
    }

    /**
     * Started only by tick, and only while the label is live.
     */
    private val minuteTimer: RsTimer = RsTimer(1000L)
    /**
     * A 16 ms period drives the colon spin; it runs from the second-59 case in updateColon until
     * the next updateColon call or stage removal.
     */
    private val colonTimer: RsTimer = RsTimer(16L)
    /**
     * A moment change can alter both the shown time and whether the label is live, so both text
     * and colon/timer state are refreshed.
     */
    private val momentListener = ObjectEventListener<Moment> {
        updateText()
        tick()
    }
    /**
     * Style changes only touch colour and alpha, not fonts or layout.
     */
    private val styleListener = ObjectEventListener<Any?> {
        applyColorAndAlpha()
    }

    init {
        this.running = true
    }

    override val styleClass: String?
        get() = this.styleName

    override protected fun doInit() {}

    override protected fun doStageAdded() {
        super.doStageAdded()
        val uiManager = requireStage().ui
        uiManager.onChange.addListener(this.styleListener)
        this.colonTimer.tickEvent.addListener(this.rotationListener)
        this.minuteTimer.tickEvent.addListener(this.secondListener)
        this.moment.changeEvent.addListener(this.momentListener)
        TimeFormats.changeEvent.add(this.timeAction)
        if (CoreConfig.useMinuteTicker) {
            TimeUtil.onDebugTimeChange.add(this.minuteAction)
        }
        // TV devices get the huge style only here; applyFonts, used on later adds, picks the large
        // style without this check.
        if (!this.fontsCreated) {
            this.fontsCreated = true
            val style = uiManager.controlStyle
            var largeFontStyle = style.largeFontStyle
            if (DeviceInfo.isTv()) {
                largeFontStyle = style.hugeFontStyle
            }
            var ampmFontStyle = style.ampmFontStyle
            // A date with the alt font puts the time and the am/pm marker in the same medium
            // style.
            if (this.showDate && this.useAltFont) {
                largeFontStyle = style.mediumFontStyle
                ampmFontStyle = largeFontStyle
            }
            val factory = TextFieldFactory
            val leftTxt = factory.create(largeFontStyle)
            this.addChild(leftTxt)
            this.leftTxt = leftTxt
            val columnTxt = factory.create(largeFontStyle)
            this.addChild(columnTxt)
            this.columnTxt = columnTxt
            // The colon text is set once; afterwards only its visibility and rotation change.
            columnTxt.text = ":"
            val rightTxt = factory.create(largeFontStyle)
            this.addChild(rightTxt)
            this.rightTxt = rightTxt
            val ampmTxt = factory.create(ampmFontStyle)
            this.addChild(ampmTxt)
            this.ampmTxt = ampmTxt
            val dateTxt = factory.create(style.smallFontStyle)
            this.dateTxt = dateTxt
            this.addChild(dateTxt)
        } else {
            applyFonts()
        }
        // Both calls read the lateinit text fields, so they must follow field creation or
        // applyFonts.
        tick()
        updateText()
    }

    /**
     * Each registration made in doStageAdded is undone here, and both timers are stopped so no
     * ticks arrive while off stage.
     */
    override protected fun doStageRemoved() {
        requireStage().ui.onChange.removeListener(this.styleListener)
        minuteTimer.stop()
        colonTimer.stop()
        colonTimer.tickEvent.removeListener(this.rotationListener)
        minuteTimer.tickEvent.removeListener(this.secondListener)
        moment.changeEvent.removeListener(this.momentListener)
        TimeFormats.changeEvent.remove(this.timeAction)
        if (CoreConfig.useMinuteTicker) {
            TimeUtil.onDebugTimeChange.remove(this.minuteAction)
        }
        super.doStageRemoved()
    }

    /**
     * Setting false makes tick treat the label as not live, which stops the second timer and
     * leaves the colon steady.
     */
    fun setRunning(value: Boolean) {
        if (this.running == value) {
            return
        }
        this.running = value
        tick()
    }

    /**
     * Fonts and text are only touched while staged, because applyFonts needs the stage and the
     * fields exist only after the first add.
     */
    fun setShowDate(value: Boolean) {
        if (this.showDate != value) {
            this.showDate = value
            if (stage != null) {
                applyFonts()
                updateText()
            }
        }
    }

    fun setUseAltFont(value: Boolean) {
        if (this.useAltFont == value) {
            return
        }
        this.useAltFont = value
        applyFonts()
        updateText()
    }

    // While live the colon blinks each second; at second 59 it spins instead of hiding.
    private fun updateColon(second: Int, live: Boolean) {
        // Even seconds show the colon, and a label that is not live always shows it. Examples:
        // second 37 live hides it, second 59 live keeps it but spins it, second 37 not live shows
        // it.
        var visible = (second % 2) == 0
        if (!visible && !live) {
            visible = true
        }
        // The colon is reset and any spin stopped before the new state applies, so a spin begun at
        // second 59 ends at the next call.
        columnTxt.isVisible = true
        columnTxt.rotation = 0f
        colonTimer.stop()
        if (!visible) {
            if (second == 59) {
                this.colonStartTime = App.currentTimeMs
                colonTimer.start()
            } else {
                columnTxt.isVisible = false
            }
        }
    }

    /**
     * Repeats the font choice made at creation for the hour, colon, minute and am/pm fields; the
     * date field keeps its small style.
     */
    private fun applyFonts() {
        val style = requireStage().ui.controlStyle
        var largeFontStyle = style.largeFontStyle
        var ampmFontStyle = style.ampmFontStyle
        if (this.showDate && this.useAltFont) {
            largeFontStyle = style.mediumFontStyle
            ampmFontStyle = largeFontStyle
        }
        leftTxt.fontStyle = largeFontStyle
        columnTxt.fontStyle = largeFontStyle
        rightTxt.fontStyle = largeFontStyle
        ampmTxt.fontStyle = ampmFontStyle
    }

    /**
     * A colour of -1 or a NaN alpha leaves that property unchanged. With the world disabled the
     * alpha is halved: 0.8 becomes 0.4. The date field is only restyled while shown.
     */
    private fun applyColorAndAlpha() {
        val uiManager = requireStage().ui
        val color = uiManager.getColor("color")
        if (color != -1) {
            leftTxt.multColor = color
            columnTxt.multColor = color
            rightTxt.multColor = color
            ampmTxt.multColor = color
            if (dateTxt.isVisible) {
                dateTxt.multColor = color
            }
        }
        val styleAlpha = uiManager.getAlpha("alpha")
        if (!styleAlpha.isNaN()) {
            val alpha = if (isWorldEnabled) styleAlpha else styleAlpha * 0.5f
            leftTxt.alpha = alpha
            columnTxt.alpha = alpha
            rightTxt.alpha = alpha
            ampmTxt.alpha = alpha
            if (dateTxt.isVisible) {
                dateTxt.alpha = alpha
            }
        }
    }

    private fun tick() {
        minuteTimer.stop()
        val live = moment.isLive && !CoreConfig.isPreview && this.running
        // Second within the minute: 125430 ms gives 125430 % 60000 = 5430, then 5430 / 1000 = 5.
        val sec = ((moment.localTimeMs % 60000).toInt() / 1000)
        updateColon(sec, live)
        // The second timer is left stopped unless live, so a paused or preview label is refreshed
        // only by events.
        if (!live) {
            return
        }
        minuteTimer.start()
    }

    fun updateText() {
        val format = TimeFormats.getCurrent()
        val t: Long = moment.getLocalTime()
        leftTxt.text = format.formatHour(t)
        // Minute within the hour: 3723000 ms gives 62 whole minutes, and 62 % 60 = 2, shown as
        // "02".
        val m = (floor((t / 60000).toDouble()).toInt() % 60)
        rightTxt.text = TimeText.twoDigits(m)
        var ampmVisible = false
        if (this.showAmPm) {
            val txt = format.getAmPm(t)
            // A format whose am/pm text is empty hides the marker.
            ampmVisible = !("" == txt)
            if (ampmVisible) {
                ampmTxt.text = txt.lowercase()
            }
        }
        ampmTxt.isVisible = ampmVisible
        if (this.showDate) {
            val languageCode = LocalizedStrings.toLanguageCode(LocalizedStrings.getCurrentLocaleValue())
            val dayOfMonth = "" + TimeUtil.getDayOfMonth(t)
            val shortMonthNames: List<String> = LocaleDateNames.getShortMonthNames()
            val shortMonthNames2 = shortMonthNames[TimeUtil.getMonthIndex(t)]
            val twoLetterDayNames: List<String> = LocaleDateNames.getTwoLetterDayNames()
            val dateText = TimeText.formatDayMonthDate(
                twoLetterDayNames[TimeUtil.getDayOfWeek(t) - 1], shortMonthNames2, dayOfMonth, languageCode)
            dateTxt.text = dateText
        }
        // Date visibility follows showDate on every update, even when the date text was not
        // rewritten.
        dateTxt.isVisible = this.showDate
        applyColorAndAlpha()
        requestRedraw()
        validate()
    }

    override protected fun doLayout() {
        if (this.stage == null) {
            return
        }
        // Natural height is the hour field's height, plus the date field's height when the date is
        // shown.
        var height = (this.leftTxt.getHeight() + 0f).toInt()
        if (this.showDate) {
            height += this.dateTxt.getHeight().toInt()
        }
        var targetHeight = height
        if (!this.explicitHeight.isNaN()) {
            targetHeight = this.explicitHeight.toInt()
        }
        val ampmWidth = if (this.ampmTxt.isVisible && this.alignment == 0) this.ampmTxt.getWidth() else 0f
        // All gaps scale with the colon's height: a height of 102 gives a gap of 2, a spacing gap
        // of 12 and a column width of the colon width plus 10.
        val columnGap = this.columnTxt.getHeight() / 51f
        val spacingGap = 6 * columnGap
        val columnWidth = this.columnTxt.getWidth() + 5 * columnGap
        val fieldGap = 0 * columnGap
        // The colon pivots at its horizontal centre and 4 gaps below its half height, so the spin
        // turns about that point and its position is set through that pivot.
        this.columnTxt.pivotX = floor((columnTxt.getWidth() / 2f).toDouble()).toFloat()
        val columnHalfHeight = this.columnTxt.getHeight() / 2f
        this.columnTxt.pivotY = floor((columnHalfHeight + (4 * columnGap)).toDouble()).toFloat()
        // Alignment 0 reserves the am/pm width and spacing at the right, centring hour:minute in
        // the remaining width; other alignments centre in the full width.
        val useWidth = if (this.alignment == 0) (this.currentWidth - ampmWidth - spacingGap) else this.currentWidth
        val centerX = useWidth / 2f
        // height / 2 is integer division: with no explicit height and a height of 51, centerY is
        // 25.5 - 25 = 0.5.
        val centerY = (targetHeight / 2f) - (height / 2)
        val baselineY = centerY + this.leftTxt.getHeight() / 2
        this.columnTxt.x = floor(centerX.toDouble()).toFloat()
        this.columnTxt.y = floor(baselineY.toDouble()).toFloat()
        // The hour's right edge ends half a column width left of centre, and the minute starts
        // half a column width right of it.
        val leftX = (centerX - this.leftTxt.getWidth()) - (columnWidth / 2f) - fieldGap
        this.leftTxt.x = floor(leftX.toDouble()).toFloat()
        this.leftTxt.y = floor(baselineY.toDouble()).toFloat()
        this.leftTxt.pivotY = floor(columnHalfHeight.toDouble()).toFloat()
        val rightX = centerX + columnWidth / 2f + fieldGap
        this.rightTxt.x = floor(rightX.toDouble()).toFloat()
        this.rightTxt.y = floor(baselineY.toDouble()).toFloat()
        this.rightTxt.pivotY = floor(columnHalfHeight.toDouble()).toFloat()
        this.ampmTxt.x = floor((this.rightTxt.x + this.rightTxt.getWidth() + spacingGap).toDouble())
            .toFloat()
        // The am/pm field's bottom sits 4.5 gaps above the minute field's y plus half its height;
        // ceil rounds the top down the screen.
        val ampmTop = this.rightTxt.y + (this.rightTxt.getHeight() / 2) - 4.5f * columnGap - ampmTxt.getHeight()
        this.ampmTxt.y = ceil(ampmTop.toDouble()).toFloat()
        if (showDate) {
            // The date is centred horizontally and its bottom aligned with the bottom of the
            // measured block.
            this.dateTxt.x = (getWidth() / 2) - (this.dateTxt.getWidth() / 2)
            this.dateTxt.y = ((targetHeight / 2) + (height / 2)) - this.dateTxt.getHeight()
        }
        // Without an explicit height the control takes its measured height and keeps its current
        // width.
        if (explicitHeight.isNaN()) {
            applySize(this.currentWidth, height.toFloat(), false)
        }
        applyColorAndAlpha()
    }
}
