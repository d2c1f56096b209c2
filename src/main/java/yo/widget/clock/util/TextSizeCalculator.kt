/*
 * Finds the text size at which a string's drawn glyphs fill a height limit of maxHeight minus
 * twice padding. It starts at half of maxHeight and steps by one pixel, up or down, comparing
 * Paint text bounds to the limit. Then it keeps shrinking while the glyph height inside a measured
 * TextView is over the limit, and while the view is wider than maxWidth. It returns the size plus
 * top and bottom offsets that cancel the font's blank space above and below the glyphs and add the
 * requested padding. measureText sets the public fields and runs the calculation, so they hold the
 * last request.
 */
package yo.widget.clock.util

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import rs.lib.AppLog

/*
Measures font size which should be used to fill height of given String in given boundaries.
 */
class TextSizeCalculator(context: Context) {
    private val textView = TextView(context)
    var maxWidth = 0
    var maxHeight = 0
    var padding = 0
    var text = ""

    init {
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun computeTextSize(): ClockLayoutMetrics {
        val textPaint = Paint()
        val newBounds = Rect()

        val maxHeight = maxHeight
        val oldPadding = padding
        // Throws IllegalStateException unless maxHeight exceeds padding and is positive.
        check(maxHeight > oldPadding) { "Padding $oldPadding is greater than height $maxHeight" }
        check(maxHeight > 0) { "Height holds incorrect value $maxHeight" }

        // scale is padding on both sides, so the glyph limit is maxHeight - scale, floored at 0.
        var probeSize = maxHeight / 2
        val scale = oldPadding * 2
        textPaint.textSize = probeSize.toFloat()
        textPaint.getTextBounds(text, 0, text.length, newBounds)

        // bounds of the text drawn at the chosen size
        val newBounds2 = Rect()
        var textSize: Int
        if (newBounds.height() <= maxOf(maxHeight - scale, 0)) {
            // grow while the text still fits
            textSize = probeSize
            // Ends with textSize one below the first size whose glyphs reach the limit; newBounds2
            // holds the bounds at textSize.
            while (newBounds.height() < maxOf(maxHeight - scale, 0)) {
                newBounds2.set(newBounds)
                val nextSize = probeSize + 1
                textPaint.textSize = nextSize.toFloat()
                textPaint.getTextBounds(text, 0, text.length, newBounds)
                check(probeSize < 100000)
                textSize = probeSize
                probeSize = nextSize
            }
        } else {
            // shrink while the text is too high
            textSize = probeSize
            // Stops once the probe fits; textSize keeps the size measured just before it, so the
            // glyph-height check below may reduce it further.
            while (newBounds.height() > maxOf(maxHeight - scale, 0)) {
                newBounds2.set(newBounds)
                val nextSize = probeSize - 1
                textPaint.textSize = nextSize.toFloat()
                textPaint.getTextBounds(text, 0, text.length, newBounds)
                if (probeSize <= 0) {
                    AppLog.logSevere("error")
                }
                check(probeSize > 0)
                textSize = probeSize
                probeSize = nextSize
            }
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textView.text = text
        textView.measure(0, 0)

        // gaps between the view edges and the drawn text
        var top = textView.baseline - (-newBounds2.top)
        var bottom = textView.measuredHeight - (textView.baseline + newBounds2.bottom)
        // cargo is the glyph height inside the measured view.
        var cargo = textView.measuredHeight - top - bottom
        if (cargo > maxHeight - scale) {
            while (cargo > maxHeight - scale) {
                textSize--
                textPaint.textSize = textSize.toFloat()
                textPaint.getTextBounds(text, 0, text.length, newBounds2)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                textView.measure(0, 0)

                top = textView.baseline - (-newBounds2.top)
                bottom = textView.measuredHeight - (textView.baseline + newBounds2.bottom)
                cargo = textView.measuredHeight - top - bottom - scale
                check(textSize > 0)
            }
        }
        var measuredWidth = textView.measuredWidth
        // A maxWidth of zero or less turns off width fitting.
        if (maxWidth > 0 && measuredWidth > maxWidth) {
            while (measuredWidth > maxWidth) {
                textSize--
                textPaint.textSize = textSize.toFloat()
                textPaint.getTextBounds(text, 0, text.length, newBounds2)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                textView.measure(0, 0)

                top = textView.baseline - (-newBounds2.top)
                bottom = textView.measuredHeight - (textView.baseline + newBounds2.bottom)
                measuredWidth = textView.measuredWidth
                check(textSize > 0)
            }
        }
        val params = ClockLayoutMetrics()
        // Example: top gap 14 and padding 4 give top -10, trimming the font's blank space down to
        // the requested padding.
        params.top = -top + oldPadding
        params.textSize = textSize
        params.bottom = -bottom + oldPadding
        return params
    }

    fun measureText(maxWidth: Int, maxHeight: Int, text: String, padding: Int): ClockLayoutMetrics {
        this.maxWidth = maxWidth
        this.maxHeight = maxHeight
        this.text = text
        this.padding = padding
        return computeTextSize()
    }
}
