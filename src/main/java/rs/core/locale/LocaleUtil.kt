package rs.core.locale

/**
 * Date labels in the app's language for Java callers (the widgets).
 */
object LocaleUtil {
    /**
     * The day as its two-letter weekday and day number, e.g. "Mo 12" (day first in Japanese).
     */
    @JvmStatic
    fun formatWeekdayDay(time: Long, languageCode: String): String = LocaleDateNames.formatWeekdayDay(time, languageCode)
}
