/*
 * Builds ClockViewParams for the larger clock widget: time and AM/PM text metrics, GMT offset
 * text, next-alarm text, date text size and date pattern. Callers must assign momentModel and call
 * setSize before buildParams. shortDate must also be set whenever no alarm is scheduled, since
 * fitDatePattern reads it with !!. buildParams fills the time zone, alarm and date fields first.
 * fillBaseParams then picks size and padding ranges by bigView and has buildTimeParams interpolate
 * them by height and measure them with TextSizeCalculator. Last, fitDatePattern switches to the
 * short date pattern when the date row is too wide.
 */
package yo.widget.clock.util

import android.content.Context
import android.text.TextUtils
import android.text.format.DateFormat
import rs.core.log
import rs.core.time.TimeFormats
import rs.core.time.TimeText
import rs.core.time.TimeUtil
import rs.lib.AppLog
import rs.lib.android.util.DimenUtil
import yo.app.R
import yo.core.location.moment.MomentModel
import yo.os.resources.DimenIds
import java.util.Locale
import kotlin.math.min

class ClockViewParamsBuilder(private val context: Context) {
    private val timeDigitsMeasurer: WidestDigitMeasurer
    private val dateMeasurer: TextWidthMeasurer
    private val dateLayout: ClockTextMeasurer
    /**
     * Written only by setSize; width and height are pixels, and zero height skips interpolation in
     * buildTimeParams.
     */
    private var width = 0
    private var height = 0
    private var bigView = false

    /**
     * Text measured in the date row when there is no next alarm; must be non-null by then.
     */
    var shortDate: String? = null
    lateinit var momentModel: MomentModel

    init {
        timeDigitsMeasurer = WidestDigitMeasurer(context)
        dateMeasurer = TextWidthMeasurer(context)
        // Both date measurers start at the big-view date size; fitDatePattern sets the real size
        // before each measurement.
        dateMeasurer.textSize = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)

        dateLayout = ClockTextMeasurer(context)
        dateLayout.setTextSize(context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size))

        dateLayout.setFormat(longDatePattern)
    }

    /**
     * Computes best suited parameters for time string like '13:29' or '01:53 PM' and stores in params.baseClockParams
     */
    private fun fillBaseParams(params: ClockViewParams, amPm: Boolean) {
        // minHeight and maxHeight are passed to buildTimeParams as its minPadding and maxPadding,
        // while the text-size pair caps the time text height.
        var minHeight = DimenUtil.dpToPxRounded(context, 4)
        var maxHeight = DimenUtil.dpToPxRounded(context, 8)
        var minTextSize = DimenUtil.dpToPxRounded(context, 44)
        var maxTextSize = DimenUtil.dpToPxRounded(context, 60)
        // Subtracted from width in buildTimeParams to give the width cap for the time string.
        val marginRight = context.resources.getDimensionPixelSize(DimenIds.clockTimeMarginRight)
        // another dimension for big view
        if (bigView) {
            minHeight = DimenUtil.dpToPxRounded(context, 8)
            maxHeight = DimenUtil.dpToPxRounded(context, 14)
            minTextSize = DimenUtil.dpToPxRounded(context, 72)
            maxTextSize = DimenUtil.dpToPxRounded(context, 104)
        }
        params.baseClockParams = buildTimeParams(amPm, minTextSize, maxTextSize, minHeight, maxHeight, marginRight)
        if (AppLog.logInfo) AppLog.logFormattedTagged("ClockViewParamsBuilder", "build: clockParams %s", params.baseClockParams)

    }

    /**
     * Adds the date width at the current pattern, then either an alarm slot plus the alarm text or
     * the short date text, plus one padding. It switches patterns if that plus four paddings
     * reaches width. Example: date 180, short date 60, padding 8 gives 248, plus 32 is 280, so
     * width 300 keeps the long pattern. Only one fallback exists, and the short pattern is not
     * measured.
     */
    private fun fitDatePattern(params: ClockViewParams) {
        // The padding between different elements
        val padding = context.resources.getDimensionPixelSize(DimenIds.clockItemPadding)
        var datePartWidth = 0
        dateLayout.setFormat(params.datePattern)
        dateLayout.setTextSize(params.dateTextSize)
        dateLayout.setTimeZone(params.gmtString)
        datePartWidth += dateLayout.measureWidth()
        if (params.hasNextAlarm) {
            // The alarm slot is as wide as the big-view date text size dimension plus padding,
            // whatever bigView is.
            datePartWidth += context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + padding

            dateMeasurer.textSize = params.dateTextSize

            // Non-null here because hasNextAlarm is true only when the text is non-empty.
            datePartWidth += dateMeasurer.measureWidth(params.nextAlarmText!!)

        } else {
            dateMeasurer.textSize = params.dateTextSize
            datePartWidth += dateMeasurer.measureWidth(shortDate!!)
        }
        datePartWidth += padding
        // extra padding around and between the row parts
        val rowPadding = padding * 4
        if (datePartWidth + rowPadding >= width) {
            params.datePattern = shortDatePattern
        }
    }

    /**
     * Asks the locale for its best order of full weekday, full month and day; it is computed again
     * on each read.
     */
    private val longDatePattern: String
        get() {
            val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE MMMM dd")

            val sb = StringBuilder()
            sb.append(pattern)
            return sb.toString()
        }

    private val shortDatePattern: String
        get() {
            val sb = StringBuilder()
            sb.append(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd"))
            return sb.toString()
        }

    /**
     * Without a known height, the text height cap is minTime and the padding is minPadding.
     */
    private fun buildTimeParams(amPm: Boolean, minTime: Int, maxTime: Int, minPadding: Int, maxPadding: Int, timeMarginRight: Int): TimeAndAmPmParams {
        var maxHeight2 = minTime
        var minPadding2 = minPadding
        if (height > 0) {
            val minHeight2 = DimenUtil.dpToPxRounded(context, 145)
            val maxHeight = DimenUtil.dpToPxRounded(context, 205)
            // Heights above 205dp are cut to 205, so f never goes above 1 in the upper band.
            val cutHeight = min(height, maxHeight)
            var adjustedMaxHeight = maxHeight
            var adjustedMinHeight = minHeight2
            var adjustedCutHeight = cutHeight
            // Below 145dp, which is exactly when bigView is false, the 110–144dp band is used
            // without cutting, and heights under 110dp give a negative f.
            if (height < minHeight2) {
                adjustedMinHeight = DimenUtil.dpToPxRounded(context, 110)
                adjustedMaxHeight = DimenUtil.dpToPxRounded(context, 144)
                adjustedCutHeight = height
            }
            val f = (adjustedCutHeight - adjustedMinHeight).toFloat() / (adjustedMaxHeight - adjustedMinHeight)
            maxHeight2 = (minTime + (maxTime - minTime) * f).toInt()
            // Example at density 1, small view with height 127: f = 17 / 34 = 0.5, the cap is 44 +
            // 16 * 0.5 = 52 and the padding is 4 + 4 * 0.5 = 6.
            minPadding2 = (minPadding + (maxPadding - minPadding) * f).toInt()
        }

        val widestDigit = timeDigitsMeasurer.widestDigit
        val pattern = StringBuilder()
        pattern.append(widestDigit).append(widestDigit).append(":").append(widestDigit).append(widestDigit)
        if (amPm) pattern.append("AM")
        val sizeCalculator = TextSizeCalculator(context)
        // If width is at most timeMarginRight the cap is non-positive, which TextSizeCalculator
        // treats as no width limit.
        val timeParams = sizeCalculator.measureText(width - timeMarginRight, maxHeight2, pattern.toString(), minPadding2)
        val minHeight2 = 0
        val maxHeight3 = timeParams.textSize / 3 + minPadding2 * 2
        // minHeight2 goes in the maxWidth position, so the AM/PM text has no width cap; its height
        // follows a third of the time size.
        val timeAndAmPmParams = TimeAndAmPmParams(timeParams, sizeCalculator.measureText(minHeight2, maxHeight3, "AM", minPadding2))
        return timeAndAmPmParams
    }

    /**
     * Builds clock view parameters for the current size and moment.
     */
    fun buildParams(): ClockViewParams {
        val params = ClockViewParams()
        // AM/PM is shown whenever the current time format is not 24-hour.
        val showAmPm = !TimeFormats.getCurrent().isTwentyFourHour()
        params.showAmPm = showAmPm

        var timeIntervalGmt = momentModel.clock.getTimeZone()
        if (!momentModel.clock.isAlternateClock()) {
            // Minutes become fractional hours; for example a 30-minute correction adds 0.5 to the
            // zone offset.
            timeIntervalGmt += TimeUtil.getLocalGmtCorrectionMinutes() / 60f
        }
        params.gmtString = TimeText.formatGmt(timeIntervalGmt)
        log("ClockViewParamsBuilder, gmtString=" + params.gmtString + ", timeZone=" + timeIntervalGmt + ", isDeviceTimeZone=" + momentModel.clock.isAlternateClock() + ", localGmtCorrectionMinutes=" + TimeUtil.getLocalGmtCorrectionMinutes())
        // Starts with the long pattern; fitDatePattern may replace it.
        params.datePattern = longDatePattern
        params.nextAlarmText = NextAlarmFormatter.getNextAlarmText(context)
        params.hasNextAlarm = !TextUtils.isEmpty(params.nextAlarmText)
        if (bigView) params.dateTextSize = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
        else params.dateTextSize = context.resources.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size)

        // Order matters: fitDatePattern reads datePattern, dateTextSize, gmtString and the alarm
        // fields set above.
        fillBaseParams(params, showAmPm)
        fitDatePattern(params)
        return params
    }

    fun setSize(width: Int, height: Int) {
        // The same 145dp threshold splits the height bands in buildTimeParams.
        bigView = height >= DimenUtil.dpToPxRounded(context, 145)
        this.width = width
        this.height = height
    }

    companion object
}
