package rs.core.time

import rs.core.event.FunctionSignal

/**
 * A state that begins at an hour of the local day, e.g. (7f, "on").
 */
class TimeOfDayEntry(val hour: Float, val name: String) {
    val value: String get() = name
    val tag: String get() = name

    override fun toString(): String = "$hour: $name"
}

/**
 * Follows the local time of a moment through a day schedule: the current entry is the one with
 * the latest hour not after the moment's hour of day, and before the first hour it is the last
 * entry of the day before. onChange fires with the new entry when the current name changes, as the
 * moment changes or, for a live moment, as the clock reaches the next hour in the schedule.
 */
class TimeOfDayMonitor(moment: Moment? = null) {
    val onChange = FunctionSignal<TimeOfDayEntry>()
    val onStateChange: FunctionSignal<TimeOfDayEntry> get() = onChange
    val listeners: FunctionSignal<TimeOfDayEntry> get() = onChange

    private var moment: Moment? = null
    private var entries: List<TimeOfDayEntry> = emptyList()
    private var current: TimeOfDayEntry? = null
    private val timer = RsTimer(1000L, 1)
    private val momentListener: (Moment) -> Unit = { update() }

    init {
        timer.tickEvent.add { update() }
        if (moment != null) setMoment(moment)
    }

    /** The name of the current entry; "" without a schedule or moment. */
    val currentName: String get() = current?.name ?: ""
    val stateName: String get() = currentName
    val value: String get() = currentName
    val currentTag: String get() = currentName

    fun getState(): String = currentName

    fun currentValue(): String = currentName

    var periods: List<TimeOfDayEntry?>
        get() = entries
        set(value) = setEvents(value)

    fun setMoment(value: Moment) {
        moment?.changeEvent?.remove(momentListener)
        moment = value
        value.changeEvent.add(momentListener)
        update()
    }

    fun setEvents(list: List<TimeOfDayEntry?>) {
        entries = list.filterNotNull().sortedBy { it.hour }
        update()
    }

    fun setEntries(list: List<TimeOfDayEntry?>) = setEvents(list)

    fun setSchedule(list: List<TimeOfDayEntry?>) = setEvents(list)

    fun dispose() {
        timer.stop()
        moment?.changeEvent?.remove(momentListener)
        moment = null
    }

    fun stop() = dispose()

    private fun update() {
        timer.stop()
        val m = moment ?: return
        if (entries.isEmpty()) { current = null; return }
        val hours = m.getHoursOfDay()
        val entry = entries.lastOrNull { it.hour <= hours } ?: entries.last()
        val changed = entry.name != current?.name
        current = entry
        if (m.isLive()) {
            val next = entries.firstOrNull { it.hour > hours }?.hour ?: (entries.first().hour + 24)
            timer.delay = ((next - hours) * TimeUtil.HOUR).toLong().coerceAtLeast(1L)
            timer.start()
        }
        if (changed) onChange.fire(entry)
    }
}

/**
 * Fires dateChanged with the moment when the moment's local day changes, as the moment changes
 * or, for a live moment, at local midnight.
 */
class DateChangeMonitor(private val moment: Moment) {
    val dateChanged = FunctionSignal<Moment>()
    val dayChangeEvent: FunctionSignal<Moment> get() = dateChanged

    private var day = TimeUtil.dayNumber(moment.getLocalTimeMs())
    private val timer = RsTimer(1000L, 1)
    private val momentListener: (Moment) -> Unit = { update() }

    init {
        timer.tickEvent.add { update() }
        moment.changeEvent.add(momentListener)
        schedule()
    }

    fun dispose() {
        timer.stop()
        moment.changeEvent.remove(momentListener)
    }

    fun stop() = dispose()

    private fun schedule() {
        timer.stop()
        if (!moment.isLive()) return
        val local = moment.getLocalTimeMs()
        timer.delay = TimeUtil.startOfDay(local) + TimeUtil.DAY - local
        timer.start()
    }

    private fun update() {
        val newDay = TimeUtil.dayNumber(moment.getLocalTimeMs())
        schedule()
        if (newDay == day) return
        day = newDay
        dateChanged.fire(moment)
    }
}

object CalendarUtil {
    /** A calendar in UTC, for local times as TimeUtil keeps them. */
    @JvmStatic fun createCalendar(): java.util.Calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
}

object CalendarFactory {
    @JvmStatic fun newCalendar(): CalendarWrapper = TimeUtil.newCalendar()
}

object TimeFormatOptions {
    @JvmStatic fun current(): TimeFormat = TimeFormats.getCurrent()
}
