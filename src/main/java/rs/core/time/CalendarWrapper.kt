/*
 * Forwards field reads and writes, whole-date sets, clearing and epoch-millisecond get/set
 * straight to the one wrapped java.util.Calendar. The timeMs property is a view over getTimeMs and
 * setTimeMs.
 */
package rs.core.time

import java.util.Calendar

class CalendarWrapper(nativeCalendar: Calendar) {
  private var dirty = false
  private val calendar: Calendar = nativeCalendar

  fun clear() {
    calendar.clear()
  }

  fun getField(field: Int): Int {
    return calendar[field]
  }

  fun getTimeMs(): Long {
    return calendar.timeInMillis
  }

  fun isDirty(): Boolean {
    return dirty
  }

  fun setField(field: Int, value: Int) {
    calendar[field] = value
  }

  fun setFields(year: Int, month: Int, dayOfMonth: Int, hourOfDay: Int, minute: Int, second: Int, millisecond: Int) {
    // Calendar.set with six arguments leaves MILLISECOND unchanged, so the second call is what
    // applies it.
    calendar.set(year, month, dayOfMonth, hourOfDay, minute, second)
    calendar.set(Calendar.MILLISECOND, millisecond)
  }

  fun setTimeMs(timeMs: Long) {
    calendar.setTimeInMillis(timeMs)
  }

  @get:JvmName("timeMsValue") @set:JvmName("timeMsValue")
  var timeMs: Long
    get() = getTimeMs()
    set(value) = setTimeMs(value)
}
