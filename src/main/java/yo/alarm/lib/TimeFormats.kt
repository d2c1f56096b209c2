package yo.alarm.lib

import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan

object TimeFormats {
    /**
     * amPmFontSize 0 or less leaves the AM/PM marker out; otherwise it is drawn at that size (px).
     */
    @JvmStatic
    fun get12HourFormat(amPmFontSize: Int): CharSequence {
        if (amPmFontSize <= 0) return "h:mm"
        val format = SpannableString("h:mm a")
        format.setSpan(AbsoluteSizeSpan(amPmFontSize), 4, 6, Spanned.SPAN_POINT_MARK)
        return format
    }

    @JvmStatic
    fun get24HourFormat(): CharSequence = "H:mm"
}
