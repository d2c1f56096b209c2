/*
 * Formats localized day-length, sunrise and sunset labels from the MomentDay in a MomentModel.
 * Each label starts with its translated caption, and a missing time falls back to a lowercase
 * translated Absent.
 */
package yo.core.location.moment

import java.util.Locale
import rs.core.locale.LocalizedStrings
import rs.core.time.TimeFormats
import rs.core.time.TimeText
import rs.core.time.TimeUtil

object MomentLabels {
    @JvmStatic
    fun getDayLengthText(momentModel: MomentModel): String {
        var text = LocalizedStrings.translate("Day Length")
        val moment = momentModel.moment
        val sunRiseSet = checkNotNull(moment.getSunRiseSet())
        val sunriseTime = sunRiseSet.riseTime()
        val sunsetTime = sunRiseSet.setTime()
        // Either time being NaN means the day has no sunrise or no sunset.
        if (TimeUtil.isNaNTime(sunriseTime) || TimeUtil.isNaNTime(sunsetTime)) {
            text += " " + LocalizedStrings.translate("Absent").lowercase(Locale.ROOT)
            return text
        }
        val sunriseMinutes = (TimeUtil.hourOf(sunriseTime) * 60).toFloat() + TimeUtil.minuteOf(sunriseTime)
        val sunsetMinutes = (TimeUtil.hourOf(sunsetTime) * 60).toFloat() + TimeUtil.minuteOf(sunsetTime)
        val minutesInDay = 1440F
        // Only hours and minutes count, and adding a day before the modulo handles a sunset after
        // midnight. Rise 22:00 (1320) and set 04:30 (270) give (270 + 1440 - 1320) % 1440 = 390
        // minutes, which is 6.5 hours; rise 06:15 and set 18:45 give 12.5.
        val dayLengthHours = ((sunsetMinutes + minutesInDay - sunriseMinutes) % minutesInDay) / 60f
        text += " " + TimeText.formatDuration(dayLengthHours)
        return text
    }

    @JvmStatic
    fun getSunriseText(momentModel: MomentModel): String {
        val sunRiseSet = checkNotNull(momentModel.moment.getSunRiseSet())
        val timeValue = sunRiseSet.riseTime()
        // Here a time of 0, rather than a NaN check, selects the Absent label; getSunsetText does
        // the same.
        val text = if (timeValue != 0L) TimeFormats.getCurrent().formatTimeParts(timeValue, false, true) else LocalizedStrings.translate("Absent").lowercase(Locale.ROOT)
        return LocalizedStrings.translate("Sunrise") + " " + text
    }

    @JvmStatic
    fun getSunsetText(momentModel: MomentModel): String {
        val sunRiseSet = checkNotNull(momentModel.moment.getSunRiseSet())
        val timeValue = sunRiseSet.setTime()
        val text = if (timeValue != 0L) TimeFormats.getCurrent().formatTimeParts(timeValue, false, true) else LocalizedStrings.translate("Absent").lowercase(Locale.ROOT)
        return LocalizedStrings.translate("Sunset") + " " + text
    }
}
