/*
 * Builds and caches localized day and month names for date display by running fixed English names
 * through LocalizedStrings.translate. All lists are filled together on the first read after
 * invalidate(), in a fixed order. Short month names come from the long month names, short day
 * names from the long day names, and two-letter names can fall back to the short day names.
 * formatWeekdayDay joins a calendar's day of month with a two-letter weekday name. A rebuild
 * assigns new lists rather than clearing the old ones, so a list a caller obtained earlier keeps
 * the previous locale's names.
 */
package rs.core.locale

import java.util.Calendar
import rs.core.time.TimeUtil

internal object LocaleDateNames {

    /**
     * English keys in java.util.Calendar DAY_OF_WEEK order, Sunday first, so a weekday's index is
     * DAY_OF_WEEK minus one.
     */
    private val dayNamesEnglish = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
    private val monthNamesEnglish =
        arrayOf(
            "January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"
        )
    private val twoLetterDayNamesEnglish = arrayOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")

    // Zero index!
    private val russianMonthFormats = arrayOf(
        "{0} января",
        "{0} февраля",
        "{0} марта",
        "{0} апреля",
        "{0} мая",
        "{0} июня",
        "{0} июля",
        "{0} августа",
        "{0} сентября",
        "{0} октября",
        "{0} ноября",
        "{0} декабря"
    )
    private var shortMonthList: MutableList<String> = ArrayList<String>()
    private var longMonthList: MutableList<String> = ArrayList<String>()

    private var shortDayList: MutableList<String> = ArrayList<String>()

    private var longDayList: MutableList<String> = ArrayList<String>()

    private var twoLetterDayList: MutableList<String> = ArrayList<String>()
    /**
     * True before the first read and again after each invalidate(); while it is set,
     * ensureInitialized rebuilds every list.
     */
    private var needsInit = true;

    /**
     * JvmName gives these getters JVM names that do not clash with the getLongDayNames-style
     * functions below; any read can trigger a rebuild.
     */
    @get:JvmName("longDayNamesValue") val longDayNames: MutableList<String> get() = getLongDayNames()
    @get:JvmName("longMonthNamesValue") val longMonthNames: MutableList<String> get() = getLongMonthNames()
    @get:JvmName("shortDayNamesValue") val shortDayNames: MutableList<String> get() = getShortDayNames()
    @get:JvmName("shortMonthNamesValue") val shortMonthNames: MutableList<String> get() = getShortMonthNames()

    /**
     * Only marks the lists stale; LocalizedStrings.setCurrentLocale calls this, and the rebuild
     * waits for the next getter call.
     */
    fun invalidate() {
        needsInit = true
    }

    fun getRussianMonthFormats(): Array<String> {
        return russianMonthFormats
    }

    fun getLongDayNames(): MutableList<String> {
        ensureInitialized()
        return longDayList
    }

    fun getLongMonthNames(): MutableList<String> {
        ensureInitialized()
        return longMonthList
    }

    fun getShortDayNames(): MutableList<String> {
        ensureInitialized()
        return shortDayList;
    }

    fun getShortMonthNames(): MutableList<String> {
        ensureInitialized()
        return shortMonthList
    }

    fun getTwoLetterDayNames(): MutableList<String> {
        ensureInitialized()
        return twoLetterDayList
    }

    fun formatWeekdayDay(time: Long, locale: String): String {
        var calendar = TimeUtil.newCalendar()
        calendar.setTimeMs(time)
        val day = "${calendar.getField(Calendar.DATE)}";
        // For "ja" the day number comes first, as in "5 Fr"; every other locale gets "Fr 5". A
        // DAY_OF_WEEK of 6 (Friday) selects index 5.
        if (locale == "ja") {
            return day + " " + getTwoLetterDayNames()[calendar.getField(Calendar.DAY_OF_WEEK)-1]
        }
        return getTwoLetterDayNames()[calendar.getField(Calendar.DAY_OF_WEEK)-1] + " " + day
    }

    private fun buildLongDayNames() {
        longDayList = ArrayList<String>()
        var i = 0
        val n = dayNamesEnglish.size
        while (i < n) {
            val day = dayNamesEnglish[i]
            val localizedName = LocalizedStrings.translate(day)
            longDayList.add(localizedName)
            i++
        }
    }

    private fun buildLongMonthNames() {
        longMonthList = ArrayList<String>()

        var i = 0
        val n = monthNamesEnglish.size
        while (i < n) {
            val day = monthNamesEnglish[i]
            val localizedName = LocalizedStrings.translate(day)
            longMonthList.add(localizedName)
            i++
        }
    }

    private fun buildShortDayNames() {
        shortDayList = ArrayList<String>()
        // Takes the first three characters of each translated long name, so "Monday" gives "Mon";
        // substring(0, 3) requires every long name to have at least three characters.
        for (day in longDayList) {
            shortDayList.add(day.substring(0, 3))
        }
    }

    private fun buildShortMonthNames() {
        shortMonthList = ArrayList<String>()
        // This call does not start a second rebuild, because ensureInitialized clears needsInit
        // before it calls the builders.
        val longMonthList = getLongMonthNames()
        for (monthName in longMonthList) {
            var shortName = monthName
            // Names of three characters or fewer stay whole, so "May" is unchanged and "September"
            // becomes "Sep".
            if (shortName.length > 3) {
                shortName = shortName.substring(0, 3)
            }
            shortMonthList.add(shortName)
        }
        // When no short names were produced, the message reports the long list's size and the
        // current locale.
        if (shortMonthList.size == 0) {
            val size = longMonthList.size
            throw RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=${size}, locale=${LocalizedStrings.getCurrentLocaleValue()}")
        }
    }

    private fun buildTwoLetterDayNames() {
        twoLetterDayList = ArrayList<String>()
        var i = 0
        val n = twoLetterDayNamesEnglish.size
        while (i < n) {
            val day = twoLetterDayNamesEnglish[i]
            val localizedName = LocalizedStrings.translate(day)
            twoLetterDayList.add(localizedName)
            i++
        }
        // Runs after buildShortDayNames, whose list supplies a two-character fallback for any
        // empty entry at the same index.
        i = 0
        val n2 = shortDayList.size
        while (i < n2) {
            val day = shortDayList[i]
            if (twoLetterDayList[i] == "") {
                twoLetterDayList[i] = day.substring(0, 2)
            }
            i++
        }
    }

    private fun ensureInitialized() {
        if (!needsInit) {
            return;
        }
        // Cleared before building so that getters called from inside the builders, such as
        // getLongMonthNames, return the lists instead of recursing.
        needsInit = false;
        // Order matters: each short list is derived from the long list built just before it, and
        // the two-letter names read the short day list.
        buildLongMonthNames();
        buildShortMonthNames();
        buildLongDayNames();
        buildShortDayNames();
        buildTwoLetterDayNames()
    }

}
