package rs.core.locale

import java.util.Calendar
import rs.core.time.TimeUtil

/**
 * Name lists are built from translations on first use and rebuilt after invalidate(), which runs
 * on every locale change.
 */
internal object LocaleDateNames {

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
    private var shortMonthNames: MutableList<String> = ArrayList<String>()
    private var longMonthNames: MutableList<String> = ArrayList<String>()

    private var shortDayNames: MutableList<String> = ArrayList<String>()

    private var longDayNames: MutableList<String> = ArrayList<String>()

    private var twoLetterDayNames: MutableList<String> = ArrayList<String>()
    private var needsInit = true;

    fun invalidate() {
        needsInit = true
    }

    fun getRussianMonthFormats(): Array<String> {
        return russianMonthFormats
    }

    /**
     * The returned list is replaced, not cleared, on rebuild, so a held reference keeps the old
     * names.
     */
    fun getLongDayNames(): MutableList<String> {
        ensureInitialized()
        return longDayNames
    }

    fun getLongMonthNames(): MutableList<String> {
        ensureInitialized()
        return longMonthNames
    }

    fun getShortDayNames(): MutableList<String> {
        ensureInitialized()
        return shortDayNames;
    }

    fun getShortMonthNames(): MutableList<String> {
        ensureInitialized()
        return shortMonthNames
    }

    fun getTwoLetterDayNames(): MutableList<String> {
        ensureInitialized()
        return twoLetterDayNames
    }

    fun formatWeekdayDay(time: Long, locale: String): String {
        var calendar = TimeUtil.newCalendar()
        calendar.setTimeMs(time)
        val day = "${calendar.getField(Calendar.DATE)}";
        if (locale == "ja") {
            // DAY_OF_WEEK is 1 for Sunday, so minus one indexes the Sunday-first arrays. Japanese
            // puts the day number first.
            return day + " " + getTwoLetterDayNames()[calendar.getField(Calendar.DAY_OF_WEEK)-1]
        }
        return getTwoLetterDayNames()[calendar.getField(Calendar.DAY_OF_WEEK)-1] + " " + day
    }

    private fun buildLongDayNames() {
        longDayNames = ArrayList<String>()
        var i = 0
        val n = dayNamesEnglish.size
        while (i < n) {
            val day = dayNamesEnglish[i]
            val localizedName = LocalizedStrings.translate(day)
            longDayNames.add(localizedName)
            i++
        }
    }

    private fun buildLongMonthNames() {
        longMonthNames = ArrayList<String>()

        var i = 0
        val n = monthNamesEnglish.size
        while (i < n) {
            val day = monthNamesEnglish[i]
            val localizedName = LocalizedStrings.translate(day)
            longMonthNames.add(localizedName)
            i++
        }
    }

    private fun buildShortDayNames() {
        shortDayNames = ArrayList<String>()
        for (day in longDayNames) {
            // Expects every translated day name to have at least three characters; shorter ones
            // make substring throw.
            shortDayNames.add(day.substring(0, 3))
        }
    }

    private fun buildShortMonthNames() {
        shortMonthNames = ArrayList<String>()
        // needsInit is already false here, so this call returns the lists just built without
        // rebuilding.
        val longMonthNames = getLongMonthNames()
        for (monthName in longMonthNames) {
            var shortName = monthName
            if (shortName.length > 3) {
                shortName = shortName.substring(0, 3)
            }
            shortMonthNames.add(shortName)
        }
        if (shortMonthNames.size == 0) {
            val size = longMonthNames.size
            throw RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()=${size}, locale=${LocalizedStrings.getCurrentLocaleValue()}")
        }
    }

    private fun buildTwoLetterDayNames() {
        twoLetterDayNames = ArrayList<String>()
        var i = 0
        val n = twoLetterDayNamesEnglish.size
        while (i < n) {
            val day = twoLetterDayNamesEnglish[i]
            val localizedName = LocalizedStrings.translate(day)
            twoLetterDayNames.add(localizedName)
            i++
        }
        i = 0
        val n2 = shortDayNames.size
        while (i < n2) {
            val day = shortDayNames[i]
            // Two-letter names fall back to the short names, so buildShortDayNames must run first.
            if (twoLetterDayNames[i] == "") {
                twoLetterDayNames[i] = day.substring(0, 2)
            }
            i++
        }
    }

    private fun ensureInitialized() {
        if (!needsInit) {
            return;
        }
        // Cleared before building, so getLongMonthNames inside buildShortMonthNames does not start
        // a rebuild.
        needsInit = false;
        // Order matters: long names feed the short ones, and short day names feed the two-letter
        // ones.
        buildLongMonthNames();
        buildShortMonthNames();
        buildLongDayNames();
        buildShortDayNames();
        buildTwoLetterDayNames()
    }

}
