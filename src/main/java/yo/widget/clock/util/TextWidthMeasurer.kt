/*
 * Measures the natural pixel width of text at textSize with one reused TextView. Set textSize
 * before calling measureWidth.
 */
package yo.widget.clock.util

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

internal class TextWidthMeasurer(context: Context) {
    private val textView: TextView = TextView(context)
    var textSize = 0

    init {
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textView.gravity = Gravity.CENTER
    }

    private fun measureView(text: CharSequence): TextView {
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        // measure(0, 0) uses UNSPECIFIED specs, so the width is not clipped.
        textView.measure(0, 0)
        return textView
    }

    fun measureWidth(text: CharSequence): Int {
        return measureView(text).measuredWidth
    }
}
