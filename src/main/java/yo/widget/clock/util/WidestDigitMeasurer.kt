package yo.widget.clock.util

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

/**
 * Finds the widest digit for a text view
 */
internal class WidestDigitMeasurer(private val context: Context) {
    /**
     * widestDigit measures again on every read and is not cached.
     */
    private val textView: TextView = TextView(context)

    /**
     * Widest digit between 0 and 9
     */
    val widestDigit: String
        get() = findWidestDigit(textView)


    init {
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    companion object {
        /**
         * Finds widest digit between 0 and 9. Size is scaled to some value as only relative values matter
         * @param textView
         * @return string symbol
         */
        fun findWidestDigit(textView: TextView): String {
            val widestSize = 10
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, widestSize.toFloat())
            var maxWidth = 0
            var widestDigit = "0"
            for (i in 0..9) {
                val digit = i.toString()
                textView.text = digit
                textView.measure(0, 0)
                val width = textView.measuredWidth
                // The strict comparison keeps the lowest digit on ties, so fonts whose digits all
                // have the same width return "0".
                if (width > maxWidth) {
                    maxWidth = width
                    widestDigit = digit
                }
            }
            return widestDigit
        }
    }
}
