/*
 * Holds the app-wide TimeFormat. The default is parsed on first access from "H:mm:ss" or "h:mm:ss"
 * according to the platform's 24-hour setting, and an override set through setCurrent takes
 * precedence in getCurrent. setCurrent fires changeEvent only when the new value differs from the
 * stored one, and the top-level formatTimeFull formats through whichever format is current.
 */
package rs.core.time

import android.text.format.DateFormat
import rs.core.Platform
import rs.core.event.UnitSignal

object TimeFormats {
  private val defaultFormat: TimeFormat = createDefault()
  private var currentFormat: TimeFormat? = null
  val changeEvent = UnitSignal()

  fun createDefault(): TimeFormat {
    val use24 = DateFormat.is24HourFormat(Platform.AppContext.getContext())
    val pattern = if (use24) "H:mm:ss" else "h:mm:ss"
    val parsed = TimeFormat.parse(pattern)
    return checkNotNull(parsed)
  }

  fun getCurrent(): TimeFormat {
    return currentFormat ?: defaultFormat
  }

  @get:JvmName("currentValue")
  val current: TimeFormat get() = getCurrent()

  fun formatTime(format: TimeFormat, localMs: Long, withSeconds: Boolean, withAmPm: Boolean): String =
    format.formatTimeFull(localMs, withSeconds, withAmPm)

  fun setCurrent(value: TimeFormat) {
    if (currentFormat != value) {
      currentFormat = value
      changeEvent.fire()
    }
  }
}

/** The time of day in the current format. */
fun formatTimeFull(localMs: Long, withSeconds: Boolean, withAmPm: Boolean): String =
  TimeFormats.getCurrent().formatTimeFull(localMs, withSeconds, withAmPm)
