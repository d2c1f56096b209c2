/*
 * Works out text sizes and paddings for the small clock widget from its pixel width and height.
 * Callers set width, height, bigView and controlsVisible, then call configure. configure picks a
 * height band, gets time-string metrics from TextSizeCalculator, and derives AM/PM metrics at a
 * third of the time text size. If measureFitScale finds the time and AM/PM pair wider than
 * computeAvailableWidth, both are measured again at a smaller size. Last, it sizes the temperature
 * text. One TextView is reused by every measurement in measureFitScale, so its padding, text and
 * size are whatever the last measurement set.
 */
package yo.widget.clock.util

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import rs.lib.AppLog
import rs.lib.android.util.DimenUtil
import yo.app.R
import yo.widget.clock.view.ClockSmallWidgetView
import kotlin.math.roundToInt

class ClockSmallViewConfigurator(private val context: Context) {
    private val textView = TextView(context)
    private val widestDigitMeasurer = WidestDigitMeasurer(context)
    /**
     * Widget size in pixels; zero or less means unknown, which skips height interpolation and
     * width fitting and makes computeAvailableWidth return 0.
     */
    var width = 0
    var height = 0
    /**
     * When true and height is known, configure uses a fixed 72dp height band with a 37dp top and
     * 5dp padding instead of the 40–71dp band.
     */
    var bigView = false
    /**
     * When true, the config button's touch width is taken out of the width available for the time
     * text.
     */
    var controlsVisible = false

    init {
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /*
    Computes the scale factor (at most 1) so that the time string and the AM/PM string
    together fit into the available width.
    */
    private fun measureFitScale(timeParams: ClockLayoutMetrics, amPm: ClockLayoutMetrics?): Float {
        textView.setPadding(0, timeParams.top, 0, timeParams.bottom)
        textView.text = "99:99"
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeParams.textSize.toFloat())
        // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth is the natural width of "99:99"
        // at the time text size.
        textView.measure(0, 0)

        var timePartWidth = textView.measuredWidth
        if (amPm != null) {
            textView.setPadding(0, amPm.top, 0, amPm.bottom)
            textView.text = "AM"
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPm.textSize.toFloat())
            textView.measure(0, 0)
            timePartWidth += textView.measuredWidth
        }

        // Example: available 150px, time 200px plus AM 50px gives 250px, so the scale is 150 / 250
        // = 0.6; when the text fits the scale stays 1.
        val actualWidth = computeAvailableWidth()
        return if (actualWidth >= timePartWidth) {
            1f
        } else {
            actualWidth.toFloat() / timePartWidth
        }
    }

    /**
     * Example at density 1: width 400, button 48, (400 - 48) / 2 = 176 with integer division,
     * minus the 4dp gap gives 172; a small width can give zero or a negative result.
     */
    private fun computeAvailableWidth(): Int {
        // 0 reaches TextSizeCalculator as maxWidth, where a non-positive value means no width
        // limit.
        if (width <= 0) return 0

        val buttonWidth = if (controlsVisible) {
            context.resources.getDimensionPixelSize(R.dimen.widget_config_button_touch_width)
        } else {
            0
        }
        val actualWidth = width - buttonWidth
        val workWidth = actualWidth / 2
        // widget does not work as view. it does not have layout borders even if w and h are given.
        // we should make gap between sides of widget view for it.
        val widgetHorizontalSideGap = DimenUtil.dpToPxRounded(context, 4)
        return workWidth - widgetHorizontalSideGap
    }

    fun configure(view: ClockSmallWidgetView) {
        if (AppLog.logInfo)
            AppLog.logTagged("ClockSmallViewConfigurator", "configure: w=$width, h=$height, big=$bigView, ctrl=$controlsVisible")

        val sizeCalculator = TextSizeCalculator(context)
        val widestDigit = widestDigitMeasurer.widestDigit
        // The widest digit repeated four times, plus "AM" when shown, gives the widest time string
        // the clock can show.
        val timeString = "$widestDigit$widestDigit:$widestDigit$widestDigit" + if(view.isShowAmPm()) "AM" else ""
        var minHeight = DimenUtil.dpToPxRounded(context, 40)
        var maxHeight = DimenUtil.dpToPxRounded(context, 71)
        var minPadding = DimenUtil.dpToPxRounded(context, 1)
        var minTop = DimenUtil.dpToPxRounded(context, 16)
        var maxTop = DimenUtil.dpToPxRounded(context, 20)
        if (height > 0) {
            if (bigView) {
                minHeight = DimenUtil.dpToPxRounded(context, 72)
                maxHeight = DimenUtil.dpToPxRounded(context, 72)
                minTop = DimenUtil.dpToPxRounded(context, 37)
                maxTop = DimenUtil.dpToPxRounded(context, 37)
                minPadding = DimenUtil.dpToPxRounded(context, 5)
            }
            // Height is mapped linearly into the band, with no clamping. At density 1, height 55
            // gives f = 15 / 31 ≈ 0.48 and minTop = 16 + (4 * 0.48).toInt() = 17. In bigView the
            // band has zero width, so f is NaN or infinite; times 0 it is NaN, toInt gives 0, and
            // minTop stays 37dp.
            val f = (height - minHeight).toFloat() / (maxHeight - minHeight)
            minTop += ((maxTop - minTop) * f).toInt()
        }

        // The time text height is capped at minTop plus padding on both sides, and its width at
        // the space computeAvailableWidth reports.
        view.setTimeViewParams(sizeCalculator.measureText(
                maxWidth = computeAvailableWidth(),
                maxHeight = minTop + minPadding * 2,
                text = timeString,
                padding = minPadding))

        if(view.isShowAmPm()) {
            val timeViewParams = view.getTimeViewParams()
            if (timeViewParams != null) {
                val amPmPadding = minPadding
                // maxWidth 0 removes the width cap; the AM/PM height is a third of the time text
                // size plus padding on both sides.
                view.setAmPmViewParams(sizeCalculator.measureText(
                        maxWidth = 0,
                        maxHeight = timeViewParams.textSize / 3 + amPmPadding * 2,
                        text = "AM",
                        padding = amPmPadding))
            }
        }

        // Throws IllegalStateException if the view holds no time metrics after the calls above.
        val timeParams = checkNotNull(view.getTimeViewParams())
        if (width > 0) {
            val widthCorrection = measureFitScale(timeParams, view.getAmPmViewParams())
            if (AppLog.logInfo)
                AppLog.logFormattedTagged("ClockTextSizeCalculator", "configure: width correction %f factor", widthCorrection)

            if(widthCorrection < 1) {
                // Example: text size 60 and correction 0.5 give 30, and the padding grows by (60 -
                // 30) / 2 = 15, so the smaller text stays centred in the same height.
                val timeTextSize = (widthCorrection * timeParams.textSize).roundToInt()
                // correct padding to center vertically
                val timePadding = minPadding + (timeParams.textSize - timeTextSize) / 2
                // The same height cap with the larger padding leaves less room for glyphs, so the
                // size comes out smaller; there is no width cap here.
                val timeViewParams = sizeCalculator.measureText(
                        maxWidth = 0,
                        maxHeight = minTop + minPadding * 2,
                        text = "99:99",
                        padding = timePadding)

                // The AM/PM metrics are rebuilt from the new time size before the time metrics are
                // replaced.
                view.setAmPmViewParams(sizeCalculator.measureText(0, timePadding * 2 + timeViewParams.textSize / 3, "AM", timePadding))
                view.setTimeViewParams(timeViewParams)
            }
        }

        val leftMargin = context.resources.getDimensionPixelSize(R.dimen.small_clock_widget_temperature_left_margin)
        // The temperature width is the available width minus a square as wide as the time height,
        // minus the left margin; with unknown width there is no cap.
        val temperatureViewParams = sizeCalculator.measureText(
                maxWidth = if(width > 0) computeAvailableWidth() - (minTop + minPadding * 2) - leftMargin else 0,
                maxHeight = minTop + minPadding * 2,
                text = "+00",
                padding = (minTop + minPadding * 2) / 8 // ~ proportional to time height so that look is aligned with time string at any size
        )
        view.setTemperatureViewParams(temperatureViewParams)
        // left is set on the same metrics object after it has been handed to the view.
        temperatureViewParams.left = leftMargin
    }
}
