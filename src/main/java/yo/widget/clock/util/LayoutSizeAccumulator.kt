/*
 * Adds up the pixel size of widget parts laid out in a row or a column. Each add call records a
 * WidgetSize and adds its width to the total when packing horizontally, or else its height. The
 * other dimension is not tracked. clear resets the totals for reuse.
 */
package yo.widget.clock.util

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import rs.lib.android.util.DimenUtil
import kotlin.math.ceil
import kotlin.math.roundToInt

class LayoutSizeAccumulator(private val context: Context) {

    private val items = mutableListOf<WidgetSize>()
    private var width = 0
    private var height = 0
    private val textView = TextView(context)

    init {
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.gravity = Gravity.CENTER
    }

    fun addSize(width: Int, height: Int, packingHorizontal: Boolean) {
        items.add(WidgetSize(width, height))
        if (packingHorizontal) {
            this.width += width
        } else {
            this.height += height
        }
    }

    /**
     * measure(0, 0) leaves the text unconstrained, so the recorded size is its natural size at
     * textSize pixels.
     */
    fun addText(textSize: Int, text: CharSequence, packingHorizontal: Boolean) {
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textView.measure(0, 0)
        items.add(WidgetSize(textView.measuredWidth, textView.measuredHeight))
        if (packingHorizontal) {
            width += items.last().width
        } else {
            height += items.last().height
        }
    }

    fun addDpSize(width: Int, height: Int, packingHorizontal: Boolean) {
        val w = DimenUtil.dpToPx(context, width.toFloat())
        val h = DimenUtil.dpToPx(context, height.toFloat())
        // Fractional pixels round up, so 10.2px counts as 11.
        items.add(WidgetSize(ceil(w.toDouble()).roundToInt(), ceil(h.toDouble()).roundToInt()))
        if (packingHorizontal) {
            this.width += items.last().width
        } else {
            this.height += items.last().height
        }
    }

    /**
     * Only the horizontal total has a getter.
     */
    fun getWidth(): Int {
        return width
    }

    fun clear() {
        items.clear()
        width = 0
        height = 0
    }
}
