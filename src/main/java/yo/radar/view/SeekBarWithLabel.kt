package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.SeekBar

/**
 * The radar timeline's seek bar with the time slots it stands for. Positions on the axis are 0 to
 * 1 from the first slot to the last; progress counts slots.
 */
class SeekBarWithLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), SeekBar.OnSeekBarChangeListener {
    val seekBar = SeekBar(context)
    private var values: List<CellLabel> = emptyList()
    private var extListener: SeekBar.OnSeekBarChangeListener? = null

    init {
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(this)
    }

    var progress: Int
        get() = seekBar.progress
        set(value) {
            seekBar.progress = value
        }

    /**
     * Where the axis starts inside this view, and its length: the seek bar less its padding.
     */
    val axisStart: Int get() = seekBar.left + seekBar.paddingStart
    val axisWidth: Int get() = seekBar.width - seekBar.paddingStart - seekBar.paddingEnd

    /**
     * The label of the slot the progress stands at, empty before the slots are set.
     */
    val labelForProgress: String get() = values.getOrNull(progress)?.label ?: ""

    fun setMax(max: Int) {
        seekBar.max = max
    }

    fun setValues(labels: List<CellLabel>) {
        values = labels
    }

    fun setExtSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener?) {
        extListener = listener
    }

    /**
     * The progress nearest to a distance along the axis.
     */
    fun positionToProgress(x: Int): Int {
        val width = axisWidth
        if (width <= 0) return 0
        return Math.round(x.coerceIn(0, width).toFloat() / width * seekBar.max)
    }

    /**
     * The time at an axis position, interpolated between the slots around it.
     */
    fun valueToTime(value: Float): Long {
        if (values.isEmpty()) return 0
        val i = values.indexOfLast { it.value <= value }.coerceAtLeast(0)
        val a = values[i]
        val b = values.getOrNull(i + 1) ?: return a.timestamp
        val f = (value - a.value) / (b.value - a.value)
        return a.timestamp + Math.round((b.timestamp - a.timestamp) * f.toDouble())
    }

    /**
     * The axis position of a time, interpolated between the slots around it.
     */
    fun timeToValue(time: Long): Float {
        if (values.isEmpty()) return 0f
        val i = values.indexOfLast { it.timestamp <= time }.coerceAtLeast(0)
        val a = values[i]
        val b = values.getOrNull(i + 1) ?: return a.value
        val f = (time - a.timestamp).toFloat() / (b.timestamp - a.timestamp)
        return a.value + (b.value - a.value) * f
    }

    /**
     * Stops taking touches once the timeline is done with.
     */
    fun finish() {
        seekBar.isEnabled = false
    }

    fun clear() {
        values = emptyList()
        seekBar.progress = 0
        seekBar.isEnabled = true
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        extListener?.onProgressChanged(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        extListener?.onStartTrackingTouch(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        extListener?.onStopTrackingTouch(seekBar)
    }
}
