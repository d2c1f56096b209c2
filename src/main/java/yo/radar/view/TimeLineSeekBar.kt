/*
 * Combines a seek bar, a row of clickable time labels above it and a weather cells bar into one
 * radar timeline, and switches their visibility by loading state. setValues stores the time slots
 * and flags a rebuild, so the next onLayout computes fixed labels for the first, active and last
 * slots. It then fills the gaps between them with rounded intermediate times. refreshLabels
 * redraws the row on every progress change and adds a floating label for the current progress.
 * Progress from drags, taps on labels or setProgressFromTouch is forwarded to one
 * ProgressListener, and retry taps fire retrySignal or weatherRetrySignal.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import rs.core.CoreConfig
import rs.core.android.assertState
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.time.TimeFormats
import rs.core.time.TimeUtil
import rs.lib.android.extensions.view.isVisible
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.extensions.view.setVisibleOrInvisible
import rs.lib.android.extensions.view.tintProgressBar
import rs.lib.android.util.DimenUtil
import rs.weather.radar.utils.RadarLog
import yo.app.R
import yo.os.resources.DimenIds
import yo.os.resources.StringIds
import yo.os.resources.TextIds
import yo.widget.clock.util.TextSizeCalculator

class TimeLineSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    /**
     * Single receiver for progress and tracking events; set through progressChangeListener, and
     * every forwarding site skips the call when it is null.
     */
    private var progressListener: ProgressListener? = null
    @JvmField
    val retrySignal = UnitSignal()
    @JvmField
    val weatherRetrySignal = UnitSignal()

    private var labelView: TextView? = null
    private var highlightLabelView: TextView? = null
    private var state: State? = null
    @JvmField
    var timeOffset = 0f
    /**
     * 1 - default mode, intermediate labels are rounded to the nearest hour;
     * any other value - intermediate labels are rounded up to the next half hour
     */
    private var roundingMode = 1

    /**
     * Slots from setValues; a progress value is used directly as an index into this list.
     */
    private var myValues = emptyList<CellLabel>()
    /**
     * Labels from the last rebuild, in left-to-right axis order; the index of each matches
     * myPlacements and becomes the tag of its caption view.
     */
    private var myLabels = emptyList<Label>()
    private var myPlacements = emptyList<Placement>()
    private var progressLabel: Label? = null
    /**
     * Index of the first active slot, filled by rebuildTimeline; updateProgressLabel skips a
     * floating label there because a fixed label already sits at that slot.
     */
    private var currentIndex = 0
    private var selectedIndex = 0
    /**
     * Set by setValues and cleared in onLayout after rebuildTimeline, so label layout runs only
     * once the seek bar has its size.
     */
    private var needsRebuild = false
    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_time_line_seekbar, this, true)

        myRetryButton.text = LocalizedStrings.translate("Retry")
        myRetryButton.setOnClickListener { onRetryClicked(it) }

        myProgressBar.tintProgressBar(TextIds.progressTint)

        seekBarWithLabel.setExtSeekBarChangeListener(this)

        // invisible placeholder label
        val placeholderView = inflater.inflate(StringIds.timeLabel, this, false) as TextView
        // The placeholder is INVISIBLE, not GONE, so it keeps the row at one label's height until
        // refreshLabels clears the row with removeAllViews.
        placeholderView.text = "00:00"
        placeholderView.visibility = INVISIBLE
        myTimeLine.addView(placeholderView)

        weatherCellsBar.setPadding(seekBarWithLabel.paddingLeft, 0, seekBarWithLabel.paddingRight, 0)
        myWeatherCellsBarProgress.tintProgressBar(TextIds.progressTint)
        myWeatherCellsBarProgress.visibility = View.GONE

        myWeatherRetryButton.text = LocalizedStrings.translate("Retry")
        myWeatherRetryButton.setOnClickListener { onWeatherRetryClicked(it) }

        // Detached views used only to measure label text in layoutLabel and rebuildTimeline; they
        // are never added to the hierarchy.
        labelView = inflater.inflate(StringIds.timeLabel, this, false) as TextView
        highlightLabelView = inflater.inflate(StringIds.timeLabelSelected, this, false) as TextView

        // Starts in LOADING, so onRetryClicked's assertState fails until setState(ERROR) has been
        // called.
        setState(State.LOADING)
    }

    /**
     * Converts a raw screen touch into seek bar progress, sets it and reports it as a user change,
     * without start or stop tracking events.
     */
    fun setProgressFromTouch(ev: MotionEvent) {

        val location = IntArray(2)
        seekBarWithLabel.seekBar.getLocationOnScreen(location)
        var p: Int
        // Touches left of the axis start clamp to one end and touches past the axis width clamp to
        // the other; in RTL the ends swap.
        if (ev.rawX <= location[0] + seekBarWithLabel.seekBar.paddingLeft) {

            p = if (isRtl) seekBarWithLabel.axisWidth else 0
        } else if (ev.rawX >= location[0] + seekBarWithLabel.axisWidth) {

            p = if (isRtl) 0 else seekBarWithLabel.axisWidth
        } else {

            if (isRtl) {
                // In RTL the origin moves to the right edge, so the offset is negative and
                // Math.abs below turns it into a distance, e.g. right edge 500, rawX 400 gives p =
                // -100, then 100.
                location[0] = location[0] + seekBarWithLabel.seekBar.width
            }
            p = Math.round(ev.rawX) - location[0]
        }

        val progress = seekBarWithLabel.positionToProgress(Math.abs(p))
        seekBarWithLabel.progress = progress
        val l = progressListener
        l?.onProgressChanged(seekBarWithLabel.seekBar, progress, true)
    }

    /**
     * Each of these properties runs findViewById on every access instead of caching the view.
     */
    private val myProgressBar: ProgressBar
        get() = findViewById<View>(R.id.progress_bar) as ProgressBar

    private val myRetryButton: Button
        get() = findViewById<View>(R.id.retry) as Button

    val seekBarWithLabel: SeekBarWithLabel
        get() = findViewById<View>(R.id.seek_bar) as SeekBarWithLabel

    private val myTimeLine: ViewGroup
        get() = findViewById<View>(R.id.time_line) as ViewGroup

    val weatherCellsBar: WeatherCellsBar
        get() = findViewById<View>(R.id.icons) as WeatherCellsBar

    private val myWeatherCellsBarProgress: ProgressBar
        get() = findViewById<View>(R.id.weather_progress_bar) as ProgressBar

    private val myWeatherRetryButton: Button
        get() = findViewById<View>(R.id.weather_retry) as Button

    var progressChangeListener: ProgressListener?
        get() = progressListener
        set(l) {
            progressListener = l
        }

    private fun onRetryClicked(v: View) {
        // Only valid in ERROR; the button stays disabled until the next setState re-enables it, so
        // repeated taps fire the signal once.
        assertState(state == State.ERROR, "Invalid state")
        myRetryButton.isEnabled = false
        retrySignal.fire()
    }

    private fun onWeatherRetryClicked(v: View) {
        assertState(state == State.ERROR_LOADING_WEATHER, "Invalid state")
        myWeatherRetryButton.isEnabled = false
        weatherRetrySignal.fire()
    }

    fun setMax(max: Int) {
        seekBarWithLabel.setMax(max)
    }

    /**
     * Negative progress throws; the value is posted so it is applied after pending layout work on
     * the seek bar.
     */
    fun setProgress(progress: Int) {
        if (progress < 0) {
            throw RuntimeException("Invalid progress value $progress")
        }

        seekBarWithLabel.post { seekBarWithLabel.progress = progress }
    }

    /**
     * @param cellLabels time slots for the scale
     */
    fun setValues(cellLabels: List<CellLabel>) {
        val seekBar = seekBarWithLabel
        seekBar.setValues(cellLabels)
        myValues = cellLabels
        // Label positions depend on measured widths, so the rebuild waits for the layout requested
        // below.
        needsRebuild = true
        requestLayout()
    }

    fun setState(state: State) {
        RadarLog.log("YoRadar::TimeLineSeekBar", "setState: %s", state)
        // Every part is first hidden and both retry buttons re-enabled, then the branch below
        // shows only what the new state needs.
        myProgressBar.visibility = View.INVISIBLE
        seekBarWithLabel.visibility = View.INVISIBLE
        myTimeLine.visibility = View.INVISIBLE
        weatherCellsBar.visibility = View.INVISIBLE
        myWeatherCellsBarProgress.visibility = View.GONE
        myRetryButton.isEnabled = true
        myRetryButton.visibility = View.GONE
        myWeatherRetryButton.isEnabled = true
        myWeatherRetryButton.visibility = View.GONE

        when (state) {
            // ERROR shows only the retry button; seek bar, labels and weather cells stay
            // invisible.
            TimeLineSeekBar.State.ERROR -> myRetryButton.visibility = View.VISIBLE
            TimeLineSeekBar.State.LOADING -> {
                myProgressBar.visibility = View.VISIBLE
                weatherCellsBar.showPlaceholders()
            }
            else -> {
                // LOADING_WEATHER, ERROR_LOADING_WEATHER and LOADED all show the seek bar and
                // labels; the weather cells bar is only shown for LOADED and keeps its space
                // otherwise.
                myProgressBar.visibility = View.GONE
                seekBarWithLabel.visibility = View.VISIBLE
                myTimeLine.visibility = View.VISIBLE

                weatherCellsBar.setVisibleOrInvisible(state == TimeLineSeekBar.State.LOADED)
                if (state == TimeLineSeekBar.State.ERROR_LOADING_WEATHER) {
                    val c = context
                    // The weather retry text size is measured for a third of the cells bar height,
                    // and the button takes the full bar height, so it fills the bar's slot.
                    val measure = TextSizeCalculator(c).measureText(0, weatherCellsBar.height / 3, myWeatherRetryButton.text.toString(), 0)
                    val pp = myWeatherRetryButton.layoutParams
                    pp.height = weatherCellsBar.height
                    myWeatherRetryButton.layoutParams = pp

                    myWeatherRetryButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, measure.textSize.toFloat())
                    myWeatherRetryButton.includeFontPadding = false
                }
                // Placeholders are shown in the cells bar in every non-LOADED branch.
                if (state != TimeLineSeekBar.State.LOADED) {
                    weatherCellsBar.showPlaceholders()
                }

                myWeatherRetryButton.setVisibleOrGone(state == TimeLineSeekBar.State.ERROR_LOADING_WEATHER)
                myWeatherCellsBarProgress.setVisibleOrGone(state == TimeLineSeekBar.State.LOADING_WEATHER)
            }
        }
        this.state = state
    }

    fun hasValues(): Boolean {
        return myValues.isNotEmpty()
    }

    /**
     * Called for drags and programmatic changes; the floating label is refreshed before the
     * listener hears about it.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

        updateProgressLabel(progress)

        val l = progressListener
        l?.onProgressChanged(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        RadarLog.log("YoRadar::TimeLineSeekBar", "onStartTrackingTouch: progress=%d", seekBar.progress)
        val l = progressListener
        l?.onStartTracking(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        RadarLog.log("YoRadar::TimeLineSeekBar", "onStopTrackingTouch: progress=%d", seekBar.progress)
        val l = progressListener
        l?.onStopTrackingTouch(seekBar)
    }

    /**
     * The condition only matters when needsRebuild is set; the rebuild runs once and the flag is
     * cleared afterwards.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if ((needsRebuild or (myTimeLine.childCount != 0))) {
            if (needsRebuild) {
                rebuildTimeline()
                needsRebuild = false
            }

        }
    }

    /**
     * Only caption views from refreshLabels get this listener; their tag is the label index, used
     * here only for logging.
     */
    override fun onClick(v: View) {
        if (v is TextView) {
            val id = v.getTag() as Int
            // The caption's centre is used, and v.x includes the translationX set from its
            // placement, so the picked progress is the axis point under the label.
            val x = v.x.toInt() + v.getWidth() / 2
            val seekBarWithLabel = seekBarWithLabel
            val progress = seekBarWithLabel.positionToProgress(x)
            RadarLog.log("YoRadar::TimeLineSeekBar", "onClick: picked progress %d for timeline position %d", progress, id)
            seekBarWithLabel.progress = progress
            val l = progressListener
            // A tap is reported as a user change followed by a stop-tracking event, with no
            // start-tracking event before it.
            l?.onProgressChanged(seekBarWithLabel.seekBar, progress, true)

            val l2 = progressListener
            l2?.onStopTrackingTouch(seekBarWithLabel.seekBar)
        }
    }

    override fun onDetachedFromWindow() {
        // All subscribers are removed on detach, so they must subscribe again if the view is
        // attached once more.
        retrySignal.clear()
        weatherRetrySignal.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Value 1 rounds intermediate labels to the nearest hour; any other value rounds them up to
     * the next half hour.
     */
    fun setRoundingMode(value: Int) {
        roundingMode = value
    }

    fun finishSeekBar() {
        seekBarWithLabel.finish()
    }

    fun clearSeekBar() {
        seekBarWithLabel.clear()
    }

    /**
     * Hit-tests raw screen coordinates against the weather retry button's visible on-screen
     * rectangle; false when the button is hidden or fully clipped.
     */
    fun isTouchOnWeatherRetry(ev: MotionEvent): Boolean {
        if (!myWeatherRetryButton.isVisible()) {
            return false
        }
        val rect = Rect()
        if (!myWeatherRetryButton.getGlobalVisibleRect(rect)) {
            return false
        }
        return rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }


    private val isRtl: Boolean
        get() = DimenUtil.isRtl(this)

    /**
     * Builds the floating label for the current progress; with no slots it only reports the
     * problem and returns without redrawing.
     */
    private fun updateProgressLabel(progress: Int) {
        if (myValues.isEmpty()) {
            CrashReporter.logException(IllegalStateException("myValues are empty, while reflecting the progress"))
            return
        }
        var label: Label? = null
        // No floating label at the first or last slot, nor at the active slot, since fixed labels
        // mark those; a null label removes any previous one.
        if (!(progress == 0 || progress == myValues.size - 1 || progress == currentIndex)) {
            val cellLabel = myValues[progress]
            // The position is the slot's share of the axis, e.g. 13 slots and progress 3 give 3 /
            // 12 = 0.25.
            val p = progress.toFloat() / (myValues.size - 1)
            label = Label(p, seekBarWithLabel.labelForProgress, cellLabel, TimeUtil.applyTimeOffset(cellLabel.timestamp, timeOffset))

        }

        progressLabel = label
        refreshLabels()
    }

    /**
     * Inserts evenly spaced time labels between two labels already in the list; nothing is added
     * if either has no CellLabel.
     */
    private fun addIntermediateLabels(labels: MutableList<Label>, intermediateLabelCount: Int, startLabel: Label, endLabel: Label) {
        val value1 = startLabel.value?.value ?: return
        val value2 = endLabel.value?.value ?: return
        // For example values 0 and 0.4 with 3 labels give delta 0.1, so labels sit at 0.1, 0.2 and
        // 0.3.
        val delta = (value2 - value1) / (intermediateLabelCount + 1)
        var t: Long
        var p: Float
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        for (i in 1..intermediateLabelCount) {
            p = value1 + i * delta
            t = seekBarWithLabel.valueToTime(p)
            var m: Int
            // Mode 1 drops the minutes and adds an hour when minutes exceed 30, so 10:45 becomes
            // 11:00 and 10:30 becomes 10:00; the position p is left unchanged.
            if (roundingMode == 1) {
                c.timeInMillis = t
                m = c.get(Calendar.MINUTE)
                c.set(Calendar.MINUTE, 0)
                if (m > 30) {
                    c.add(Calendar.HOUR, +1)
                }
                t = TimeUtil.applyTimeOffset(c.timeInMillis, timeOffset)
            } else {
                m = TimeUtil.getMinute(t)
                // Other modes round up: 10:10 becomes 10:30 and 10:40 becomes 11:00, while :00 and
                // :30 stay; p is then recomputed from the rounded time.
                if (m in 1..29) {
                    t += TimeUnit.MINUTES.toMillis(30 - m.toLong())
                    p = seekBarWithLabel.timeToValue(t)
                } else if (m in 31..59) {
                    t += TimeUnit.MINUTES.toMillis(60 - m.toLong())
                    p = seekBarWithLabel.timeToValue(t)
                }
                t = TimeUtil.applyTimeOffset(t, timeOffset)
            }
            val label = formatTime(t)
            // Inserting just before endLabel keeps the list in axis order, with each new label
            // after the one added before it.
            labels.add(labels.indexOf(endLabel), Label(p, label, t))
        }
    }

    /**
     * Requires a non-empty slot list with at least one active slot; the first, active and last
     * slots become fixed labels at positions 0, the active value and 1.
     */
    private fun rebuildTimeline() {
        val values = myValues
        val labelMargin = context.resources.getDimensionPixelSize(DimenIds.labelMargin)

        val labels = ArrayList<Label>()

        val placements = ArrayList<Placement>()
        val firstValue: CellLabel = values[0]
        labels.add(Label(0f, firstValue.label, firstValue, TimeUtil.applyTimeOffset(firstValue.timestamp, timeOffset)))

        currentIndex = values.indexOfFirst { it.active }

        val activeValue = values[currentIndex]
        val lastValue = values[values.size - 1]

        labels.add(Label(activeValue.value, activeValue.label, activeValue, TimeUtil.applyTimeOffset(activeValue.timestamp, timeOffset)))
        labels.add(Label(1f, lastValue.label, lastValue, TimeUtil.applyTimeOffset(lastValue.timestamp, timeOffset)))
        val label1 = labels[0]
        val label2 = labels[1]
        val label3 = labels[2]

        myLabels = labels

        val labelView = checkNotNull(this.labelView)
        // A wide sample string gives a worst-case label width, so gaps are filled with labels that
        // should not collide.
        labelView.text = "99:99 AM"
        labelView.measure(0, 0)

        val labelWidth = labelView.measuredWidth + labelMargin

        val labelFor1 = label1
        val placement1 = layoutLabel(labelFor1)

        val labelFor2 = label2
        val placement2 = layoutLabel(labelFor2)

        val freePixels1 = Math.round(Math.abs(placement2.left - placement1.right))
        // Integer division counts how many labels fit, e.g. 250 free pixels and a label width of
        // 80 give 3.
        val intermediateLabelCount1 = freePixels1 / labelWidth
        if (intermediateLabelCount1 > 0) {
            addIntermediateLabels(labels, intermediateLabelCount1, label1, label2)
        }

        val labelFor3 = label3
        val placement3 = layoutLabel(labelFor3)
        // The second gap is measured after the first gap's labels are inserted, but label2 and
        // label3 are still the same objects, so both gaps are computed independently.
        val freePixels2 = Math.abs(placement3.left - placement2.right).roundToInt()
        val intermediateLabelCount2 = freePixels2 / labelWidth
        if (intermediateLabelCount2 > 0) {
            addIntermediateLabels(labels, intermediateLabelCount2, label2, label3)
        }

        // Placements are recomputed for the full list so their indexes line up with myLabels.
        placements.clear()
        for (l in labels) {
            placements.add(layoutLabel(l))
        }

        myPlacements = placements

        selectedIndex = myLabels.indexOfFirst { it.value?.active == true }

        refreshLabels()
    }


    private fun overlaps(first: Placement, second: Placement, gap: Int): Boolean {
        // Two placements count as overlapping when they are closer than the gap; in LTR, 100–150
        // and 155–200 with gap 10 overlap because 160 is not less than 155.
        return if (isRtl) !(first.left + gap < second.right) && !(first.right - gap > second.left) else !(first.right + gap < second.left) && !(first.left - gap > second.right)

    }

    /**
     * Recreates every caption on each call; the floating progress label is added first, and fixed
     * labels colliding with it are skipped for this pass only.
     */
    private fun  refreshLabels() {
        val timeLine = myTimeLine
        timeLine.removeAllViews()

        if (myPlacements.isEmpty()) {
            return
        }

        val inflater = LayoutInflater.from(getContext())
        val progressLabel = this.progressLabel

        var progressLabelPlacement: Placement? = null
        if (progressLabel != null) {
            val placement = layoutLabel(progressLabel)

            progressLabelPlacement = placement

            val captionView = inflater.inflate(StringIds.timeLabel, this, false) as TextView
            captionView.text = progressLabel.text
            captionView.translationX = placement.left
            if (CoreConfig.debug) {
                captionView.setBackgroundColor(0x55FF0000)
            }
            myTimeLine.addView(captionView)
        }
        val labelMargin = context.resources.getDimensionPixelSize(DimenIds.labelMargin)

        for (i in 0 until myPlacements.size) {
            val placement = myPlacements[i]
            // Skipped labels are not removed from myLabels, so the next refresh with a different
            // progress shows them again.
            if (progressLabelPlacement != null && overlaps(progressLabelPlacement, placement, labelMargin)) {
                continue
            }
            val captionView = inflater.inflate(placement.layoutRes, this, false) as TextView
            captionView.text = myLabels[i].text
            captionView.tag = i
            captionView.setOnClickListener(this)
            captionView.translationX = placement.left
            myTimeLine.addView(captionView)
        }
    }

    /**
     * Measures the label with the shared helper view, then centres it on its axis position;
     * positions 0 and 1 are pinned to the axis start and end.
     */
    private fun layoutLabel(label: Label): Placement {
        var labelView = checkNotNull(this.labelView)
        if (label.isSelected) {
            labelView = checkNotNull(this.highlightLabelView)
        }

        labelView.text = label.text

        labelView.measure(0, 0)

        val width = labelView.measuredWidth

        var labelLeft: Int
        var halfWidth = width / 2

        val start = seekBarWithLabel.axisStart
        val axisWidth = seekBarWithLabel.axisWidth
        // Exact 0 and 1 are the first and last slot labels; other positions scale the axis width,
        // e.g. 0.25 of 400 pixels is 100.
        if (label.position == 0f) {
            labelLeft = DimenUtil.sumInts(isRtl, start, -halfWidth)
        } else if (label.position == 1f) {
            labelLeft = DimenUtil.sumInts(isRtl, start, axisWidth, -halfWidth)
        } else {
            labelLeft = DimenUtil.sumInts(isRtl, start, Math.round(label.position * axisWidth), -halfWidth)
        }

        val placement = Placement()
        placement.left = labelLeft.toFloat()
        // The right edge is computed from the absolute left edge plus the width, combined in the
        // layout direction.
        placement.right = (DimenUtil.sumFloats(isRtl, Math.abs(placement.left), width.toFloat())).toFloat()

        if (label.isSelected) {
            placement.layoutRes = StringIds.timeLabelSelected
        } else {
            placement.layoutRes = StringIds.timeLabel
        }
        return placement
    }

    /**
     * position is a fraction of the axis from 0 to 1; value is null for intermediate labels, which
     * rebuildTimeline then treats as not active.
     */
    private class Label(val position: Float, val text: String, val value: CellLabel?, private val time: Long) {

        var isSelected = false
            private set

        constructor(position: Float, text: String, time: Long) : this(position, text, null, time)
    }

    /**
     * Horizontal extent of a caption relative to the time line row, plus the layout inflated to
     * draw it.
     */
    private class Placement {

        var layoutRes: Int = 0
        var right: Float = 0.toFloat()
        var left: Float = 0.toFloat()
    }

    /**
     * Receives progress changes and touch tracking events of the timeline
     */
    interface ProgressListener {
        fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
        fun onStartTracking(seekBar: SeekBar)
        fun onStopTrackingTouch(seekBar: SeekBar)
    }

    /**
     * LOADING and ERROR hide the timeline; the remaining three show it and differ only in the
     * weather cells area.
     */
    enum class State {
        LOADING,
        ERROR,
        LOADING_WEATHER,
        ERROR_LOADING_WEATHER,
        LOADED
    }

    companion object {
        /**
         * In 12-hour format, times exactly on the hour use the shorter hour label; all others use
         * the full time parts.
         */
        fun formatTime(time: Long): String {
            val format = TimeFormats.getCurrent()
            val clockLabel: String
            if (!format.isTwentyFourHour() && TimeUtil.getMinute(time) == 0) {
                clockLabel = format.formatHourLabel(time)
            } else {
                clockLabel = format.formatTimeParts(time, false, false)
            }
            return clockLabel
        }
    }
}
