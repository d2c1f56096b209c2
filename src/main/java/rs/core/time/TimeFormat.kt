/*
 * Formats a local millisecond time of day as hours, minutes and optional seconds with an optional
 * am suffix. The output follows hour, minute and second patterns and a separator that parse reads
 * from a string such as "h:mm:ss". An "H" or "HH" hour pattern gives 24-hour output, and any other
 * hour pattern gives 12-hour output. Doubled letters pad to two digits through TimeText.twoDigits.
 * forceStart replaces the hour, minute and second with fixed values, and forceAm makes getAmPm
 * return am.
 */
package rs.core.time

import rs.core.severe

class TimeFormat {
  private var hourPattern: String = "HH"
  private var minutePattern: String = "mm"
  private var secondPattern: String = "ss"
  private var separator: String = ":"

  fun formatTime(startMs: Long): String {
    return getAmPm(startMs)
  }

  fun getAmPm(localMs: Long, forceAm: Boolean = false): String {
    if (!isTwentyFourHour()) {
      // Only 12-hour formats get a suffix: hours 0 to 11 give "am" and afternoon hours give "", so
      // 15:00 gives hour 15 and an empty suffix.
      val hour = (localMs / 3600000L % 24).toInt()
      val suffix = if (hour in 0..11 || hour == 24) "am" else ""
      return if (forceAm) "am" else suffix
    }
    return ""
  }

  fun formatTimeFull(localMs: Long, withSeconds: Boolean, withAmPm: Boolean): String = formatTimeParts(localMs, withSeconds, withAmPm)

  fun formatTimeParts(startMs: Long, withSeconds: Boolean, withAmPm: Boolean, forceStart: Boolean = false): String {
    return buildString {
      append(formatHourField(startMs, forceStart))
      append(separator)
      // This return leaves formatTimeParts itself, so a minute pattern other than m or mm yields
      // an empty string rather than a partial one.
      if (minutePattern != "m" && minutePattern != "mm") return ""

      append(formatMinutes(startMs, forceStart))
      // Seconds appear only when requested and the pattern is s or ss.
      if (withSeconds && (secondPattern == "s" || secondPattern == "ss")) {
        append(separator)
        val seconds = ((startMs / 1000).toInt()) % 60
        val secondStr = if (forceStart) 58 else seconds
        append(if (secondPattern == "ss") TimeText.twoDigits(secondStr) else secondStr.toString())
      }

      if (withAmPm) {
        val suffix = getAmPm(startMs, forceStart)
        // The space is added only for a non-empty suffix, so 12-hour afternoon times end at the
        // minutes or seconds.
        if (suffix != "") {
          append(" ")
          append(suffix)
        }
      }
    }
  }

  fun formatHourLabel(localMs: Long): String {
    val hour = formatHourField(localMs, false)
    if (isTwentyFourHour()) {
      // Examples: 9:00 with "H" gives "9:00"; a 12-hour morning gives "9 am"; a 12-hour 15:00
      // gives "3:00" because its suffix is empty.
      return "$hour:00"
    } else {
      val amPm = getAmPm(localMs, false)
      return if (amPm != "") "$hour $amPm" else "$hour:00"
    }
  }

  fun getSeparator(): String = separator

  fun isTwentyFourHour(): Boolean = hourPattern == "H" || hourPattern == "HH"

  fun formatHour(localMs: Long): String = formatHourField(localMs)

  fun formatHourField(startMs: Long, forceStart: Boolean = false): String {
    if (isTwentyFourHour()) {
      // Example: 49 500 000 ms / 3 600 000 = 13 after integer division, so the hour is 13.
      val hour24 = (startMs / 3600000L).toInt() % 24
      val displayHour = if (forceStart) 23 else hour24
      return "" + (if (hourPattern == "HH") TimeText.twoDigits(displayHour) else displayHour.toString())
    } else {
      // 12-hour representation: map 0->12, 1..11 -> 1..11, 12->12, 13..23 -> 1..11
      val base24 = (if (forceStart) 12 else (startMs / 3600000L).toInt() % 24)
      val displayHour = base24 % 12
      val finalHour = if (displayHour == 0) 12 else displayHour
      return "" + (if (hourPattern == "hh") TimeText.twoDigits(finalHour) else finalHour.toString())
    }
  }

  private fun formatMinutes(startMs: Long, forceStart: Boolean): String {
    val minutes = ((startMs / 60000L).toInt()) % 60
    val displayMinutes = if (forceStart) 58 else minutes
    return "" + (if (minutePattern == "mm") TimeText.twoDigits(displayMinutes) else displayMinutes.toString())
  }

  fun setHourPattern(value: String) { hourPattern = value }
  fun setMinutePattern(value: String) { minutePattern = value }
  fun setSeparator(value: String) { separator = value }
  fun setSecondPattern(value: String) { secondPattern = value }

  companion object {
    fun parse(s: String?): TimeFormat? { return parseFast(s) }
    private fun parseFast(s: String?): TimeFormat? {
      val result = TimeFormat()
      // A null string yields the default format, with patterns HH, mm and ss and separator ":",
      // rather than null.
      if (s == null) { severe("TimeFormat.parseFast(), string missing"); return result }
      // Trace for "h:mm:ss": hour "h", separator ":", minutes "mm", the next ":" matches the
      // separator, and the seconds pattern is "ss".
      var idx = 0
      var c = s[idx]
      var fieldIndex = 0
      // Only the first six characters are searched for an h or H; if none is found the result is
      // null.
      while (fieldIndex < 5 && Character.toLowerCase(c) != 'h') { c = s[++idx]; fieldIndex++ }
      if (Character.toLowerCase(c) != 'h') return null
      var hourPatternBuilder = "$c"
      c = s[++idx]
      if (Character.toLowerCase(c) == 'h') {
        hourPatternBuilder += "$c"
        c = s[++idx]
      }
      result.setHourPattern(hourPatternBuilder)
      // Whatever single character follows the hour letters becomes the separator.
      result.setSeparator("$c")
      c = s[++idx]
      if (Character.toLowerCase(c) != 'm') return null
      var minutePatternBuilder = "$c"
      c = s[++idx]
      // idx moves past a second m; after a single m it already points at the following character.
      if (Character.toLowerCase(c) == 'm') { minutePatternBuilder += "$c"; idx++ }
      result.setMinutePattern(minutePatternBuilder)
      // idx now points just past the minute field
      if (idx == s.length) return result
      // Input that ends after the minutes, or continues with a different character, keeps the
      // default second pattern "ss".
      if ("${s[idx]}" != result.getSeparator()) return result
      c = s[++idx]
      if (Character.toLowerCase(c) != 's') return null
      var secondPatternBuilder = "$c"
      c = s[++idx]
      // A second s is taken into the pattern when present.
      if (Character.toLowerCase(c) == 's') { secondPatternBuilder += "$c" }
      result.setSecondPattern(secondPatternBuilder)
      return result
    }
  }
}
