/*
 * Models a point in time that is either live, reading the system or alternate clock on every
 * access, or fixed at a stored GMT millisecond value, together with a time zone offset in hours.
 * Setters adjust gmt, zone, live mode and the "day" part and clear canSkipNotify. notifyChanged
 * then fires changeEvent once for a batch of changes; setGmt, setDayStart, setTimeZone and
 * setLocalLock leave that call to their caller. Local time is gmt plus zone hours, and the
 * today/tomorrow checks and labels compare it with the clock's current local time. GMT values of
 * zero or under 365 days of milliseconds are reported to CrashReporter.
 */
package rs.core.time

import kotlin.math.floor
import rs.core.App
import rs.core.severe
import rs.core.event.FunctionSignal
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter

class Moment(initialGmt: Long = 0L, initialTimeZone: Float = 0f) {
  /**
   * Stored GMT ms, read only while live is false; while live, getGmt reads the clock instead.
   */
  private var gmt = 0L
  /**
   * Local start of the "day" part, which is TimeUtil.startOfDayLocal plus 15 hours; setTimeZone
   * re-derives gmt from it while dayPart is set.
   */
  private var dayModeStart = 0L
  /**
   * False means a change is pending; notifyChanged fires only then and sets it back to true, so
   * repeated calls fire once.
   */
  private var canSkipNotify = true
  var dayPart: String? = null
  /**
   * Offset from GMT in hours, fractions allowed; for a fixed moment local ms = gmt + zone * HOUR.
   */
  private var zone = 0f
  private var alternateClock = false
  private var live = true
  /**
   * When set on a fixed moment, a zone change shifts gmt so that the local wall time stays the
   * same.
   */
  private var localLock = false
  /**
   * Cached result of getDayEnd; 0 means it must be recomputed.
   */
  private var dayEnd = 0L
  /**
   * App.nowMs() time after which dayEnd is dropped, held as a Float.
   */
  private var cacheExpiry = 0f
  val changeEvent = FunctionSignal<Moment>()

  init {
    setGmt(initialGmt)
    setTimeZone(initialTimeZone)
  }

  private fun setGmtFromLocal(localMs: Long) {
    // live is cleared first so that getGmt below returns the stored value rather than the clock.
    live = false
    val gmtMs = TimeUtil.localToGmt(localMs, zone)
    if (gmtMs == 0L) CrashReporter.recordException(IllegalStateException("gmt is NaN"))
    if (getGmt() != gmtMs) {
      setGmt(gmtMs)
      // Set here as well, so a change counts as pending even when setGmt only reported the value.
      canSkipNotify = false
    }
  }

  fun setGmt(gmtMs: Long) {
    if (gmt != gmtMs) {
      gmt = gmtMs
      // 31536000000 ms is 365 days. Such values are still stored but only reported, and live,
      // dayPart and the pending flag stay as they were.
      if (gmtMs == 0L || gmtMs < 31536000000L) {
        CrashReporter.setLong("gmt", getGmt())
        CrashReporter.recordException(IllegalStateException("gmt is unexpected, skipped"))
      } else {
        live = false
        dayPart = null
        canSkipNotify = false
      }
    }
  }

  fun setDayStart(localMs: Long) {
    // Whatever time within a day is passed, the mode start becomes that day's start plus 15 hours.
    val newDayStart = TimeUtil.startOfDayLocal(localMs) + 15 * TimeUtil.HOUR
    // A fixed moment already in "day" mode at the same start is left untouched, so repeating the
    // call marks no change.
    if (live || dayPart != "day" || dayModeStart != newDayStart) {
      dayModeStart = newDayStart
      setGmtFromLocal(newDayStart)
      dayPart = "day"
      canSkipNotify = false
    }
  }

  fun setLocalLock(lock: Boolean) {
    if (localLock != lock) {
      canSkipNotify = false
      localLock = lock
    }
  }

  fun setTimeOfDayHours(hours: Float) {
    // A live moment is frozen at the current clock time first, so the day used below is the
    // current local day.
    if (live) setGmt(if (alternateClock) TimeUtil.alternateNow() else TimeUtil.systemNow())
    val localDayStart = TimeUtil.startOfDay(TimeUtil.gmtToLocal(getGmt(), zone))
    // Hours become ms via floor(hours * 3 600 000); for example 13.5 gives 48 600 000 ms, 13:30
    // local. 24 or more is clamped to the day's last millisecond.
    val offsetMs = floor(hours * 3.6E6).toLong()
    val newLocal = localDayStart + if (offsetMs < TimeUtil.DAY) offsetMs else TimeUtil.DAY - 1
    setGmt(TimeUtil.localToGmt(newLocal, zone))
    // Only a valid resulting gmt leaves live mode and fires changeEvent.
    if (getGmt() == 0L || getGmt() < 31536000000L) {
      CrashReporter.setLong("gmt", getGmt())
      CrashReporter.recordException(IllegalStateException("gmt is unexpected, skipped"))
    } else {
      live = false
      dayPart = null
      canSkipNotify = false
      notifyChanged()
    }
  }

  fun setLocalTime(localMs: Long) = setLocalTimeMs(localMs)

  fun setLocalTimeMs(localMs: Long) {
    // A value under one day carries no date part; it is reported but still applied.
    if (localMs < TimeUtil.DAY) {
      CrashReporter.setLong("localTimeMs", localMs)
      CrashReporter.recordException(IllegalStateException("localTimeMs less than a day"))
    }
    setGmtFromLocal(localMs)
    dayPart = null
    notifyChanged()
  }

  fun setTimeZone(newZone: Float) {
    // NaN is logged and ignored, so zone itself never becomes NaN.
    if (newZone.isNaN()) {
      severe("Moment.set-timeZone(), v=$newZone")
      return
    }
    val currentZone = zone
    if (currentZone != newZone) {
      clearDayEndCache()
      // Example: a locked moment moving from zone 2 to zone 3 has one hour taken off gmt, so gmt +
      // zone * HOUR gives the same local time as before.
      if (localLock && !live) setGmt(getGmt() + ((zone - newZone) * 60 * 60000L).toLong())
      zone = newZone
      // In "day" mode the day start is kept in local terms, so gmt is recomputed for the new zone.
      if (dayPart != null) setGmtFromLocal(dayModeStart)
    }
  }

  /**
   * Returns whether changeEvent actually fired.
   */
  fun notifyChanged(): Boolean {
    if (!canSkipNotify) {
      canSkipNotify = true
      changeEvent.fire(this)
      return true
    }
    return false
  }

  fun assign(other: Moment?) {
    if (other == null) {
      severe("Moment.assign(), moment missing")
      return
    }
    // equals is overridden, so a moment equal to this one, such as another live moment in the same
    // zone, is skipped even if its other flags differ.
    if (this == other) return
    // Zone is copied before gmt, so any local-lock shift that setTimeZone applies is replaced by
    // the copied gmt.
    setTimeZone(other.zone)
    // For a live source getGmt yields the current clock time; live itself is restored from the
    // source further down.
    setGmt(other.getGmt())
    if (!other.live && (getGmt() == 0L || getGmt() < 31536000000L)) {
      CrashReporter.setLong("gmt", getGmt())
      CrashReporter.recordException(IllegalStateException("gmt is unexpected, skipped"))
    }
    dayModeStart = other.dayModeStart
    live = other.live
    dayPart = other.dayPart
    alternateClock = other.alternateClock
    setLocalLock(other.localLock)
    // Forced so assign always fires changeEvent, even when setLocalLock saw no difference.
    canSkipNotify = false
    notifyChanged()
  }

  fun computeGmt(): Long {
    if (live) {
      val liveGmt = if (alternateClock) TimeUtil.alternateNow() else TimeUtil.systemNow()
      if (liveGmt == 0L) CrashReporter.recordException(IllegalStateException("gmt is NaN"))
      return liveGmt
    }
    if (getGmt() == 0L) {
      CrashReporter.setBoolean("isLive", live)
      CrashReporter.recordException(IllegalStateException("gmt is NaN"))
    }
    return getGmt()
  }

  fun getDayStart(): Long {
    val localMs = getLocalTime()
    if (localMs < 31536000000L) {
      CrashReporter.setBoolean("isLive", live)
      CrashReporter.setString("t", "$localMs")
      CrashReporter.recordException(IllegalStateException("t < year"))
    }
    // Local times below one day are raised to DAY before the day start is taken.
    val safeMs = if (localMs < TimeUtil.DAY) TimeUtil.DAY else localMs
    return TimeUtil.startOfDay(safeMs)
  }

  fun getLocalTime(): Long = TimeUtil.gmtToLocal(computeGmt(), zone)

  /**
   * The real current time (GMT ms) of this moment's clock, whatever time the moment is set to.
   */
  fun getRealTime(): Long = if (alternateClock) TimeUtil.alternateNow() else TimeUtil.systemNow()

  override fun equals(other: Any?): Boolean {
    // Two live moments are equal when their zones match, two fixed ones when gmt and zone match,
    // and a live and a fixed moment never are.
    val otherMoment = other as Moment? ?: return false
    if (live == otherMoment.live) {
      if (live && zone == otherMoment.zone) return true
      if (getGmt() != otherMoment.getGmt()) return false
      if (zone == otherMoment.zone) return true
    }
    return false
  }

  fun getZoneDayStart(): Long = TimeUtil.startOfDay(TimeUtil.zoneOffsetMs(zone))

  fun isAfterTomorrow(): Boolean {
    // todayStart holds the clock's current local time; the result is whether TimeUtil.compareMs
    // ranks this moment's local time after that time plus one day.
    val todayStart = TimeUtil.gmtToLocal(if (alternateClock) TimeUtil.alternateNow() else TimeUtil.systemNow(), zone)
    return TimeUtil.compareMs(getLocalTimeMs(), todayStart + TimeUtil.DAY) > 0
  }

  fun isBeforeToday(): Boolean {
    val todayStart = TimeUtil.gmtToLocal(if (alternateClock) TimeUtil.alternateNow() else TimeUtil.systemNow(), zone)
    // The current local time is cut to its day start here, so any earlier local time counts as
    // before today.
    return getLocalTimeMs() < TimeUtil.startOfDay(todayStart)
  }

  /**
   * Keeps to equals: gmt is left out of the hash for live moments because equals ignores it there.
   */
  override fun hashCode(): Int {
    var result = live.hashCode()
    result = result * 31 + zone.hashCode()
    return if (live) result else result * 31 + gmt.hashCode()
  }

  fun isToday(): Boolean {
    val todayStart = TimeUtil.gmtToLocal(if (alternateClock) TimeUtil.alternateNow() else TimeUtil.systemNow(), zone)
    // isToday and isTomorrow both compare with the clock's current local time, plus DAY for
    // tomorrow, and count a compareMs result of 0 as a match.
    return TimeUtil.compareMs(getLocalTimeMs(), todayStart) == 0L
  }

  fun isTomorrow(): Boolean {
    val todayStart = TimeUtil.gmtToLocal(if (alternateClock) TimeUtil.alternateNow() else TimeUtil.systemNow(), zone)
    return TimeUtil.compareMs(getLocalTimeMs(), todayStart + TimeUtil.DAY) == 0L
  }

  fun getDayLabel(): String {
    return when {
      isToday() -> LocalizedStrings.translate("Today")
      isTomorrow() -> LocalizedStrings.translate("Tomorrow")
      else -> TimeUtil.dayFormatter.formatDay(getLocalTimeMs())
    }
  }

  fun getDateTimeLabel(): String {
    val dayLabel = getDayLabel()
    val timeLabel = getTimeLabel()
    // The comma appears only when the day label is a formatted date rather than Today or Tomorrow.
    val combined = if (isToday() || isTomorrow()) "$dayLabel $timeLabel" else "$dayLabel, $timeLabel"
    return combined
  }

  fun getTimeLabel(): String = TimeUtil.formatTimeLabel(getLocalTimeMs()) ?: "?"

  fun getGmt(): Long = if (live) computeGmt() else gmt

  /**
   * Example: a local time whose remainder within the day is 45 000 000 ms gives 45 000 000 / 3 600
   * 000 = 12.5 hours.
   */
  fun getHoursOfDay(): Float = (getLocalTimeMs() % (24 * 3600000L)).toFloat() / 3600000f

  fun getLocalTimeMs(): Long {
    // Fixed moments add the zone hours directly; live ones go through TimeUtil.gmtToLocal with the
    // clock time.
    return if (live) getLocalTime() else getGmt() + (zone * TimeUtil.HOUR).toLong()
  }

  /**
   * Applies the same gmt + zone formula as a fixed getLocalTimeMs, in either mode.
   */
  fun getShiftedGmt(): Long = getGmt() + (zone * TimeUtil.HOUR).toLong()

  fun getTimeZone(): Float = zone

  /** The zone in hours; setting it is setTimeZone. */
  @get:JvmName("timeZoneValue") @set:JvmName("timeZoneValue")
  var timeZone: Float
    get() = zone
    set(value) = setTimeZone(value)

  fun isLive(): Boolean = live

  @get:JvmName("isLiveValue")
  val isLive: Boolean get() = live

  @get:JvmName("dayStartValue")
  val dayStart: Long get() = getDayStart()

  @get:JvmName("localTimeMsValue")
  val localTimeMs: Long get() = getLocalTimeMs()

  @get:JvmName("isAlternateClockValue")
  val isAlternateClock: Boolean get() = alternateClock

  fun setLive() {
    if (!live) {
      live = true
      // With dayPart dropped, a later setTimeZone no longer re-derives gmt from dayModeStart.
      dayPart = null
      canSkipNotify = false
      notifyChanged()
    }
  }

  fun clearDayEndCache() {
    canSkipNotify = false
    dayEnd = 0L
  }

  fun getDayEnd(): Long {
    // cacheExpiry starts at 0, so the first call always recomputes.
    if (!cacheExpiry.isNaN() && cacheExpiry <= App.nowMs()) dayEnd = 0L
    if (dayEnd == 0L) {
      val localNow = TimeUtil.gmtToLocal(if (alternateClock) TimeUtil.alternateNow() else TimeUtil.systemNow(), zone)
      // Milliseconds left until the next local day boundary; for example, a local 18:00 gives 6
      // hours, so the cache lasts until local midnight.
      val dayEndInterval = TimeUtil.DAY - (localNow % TimeUtil.DAY)
      dayEnd = localNow
      cacheExpiry = dayEndInterval.toFloat() + App.nowMs()
      TimeUtil.startOfDay(dayEnd)
    }
    return dayEnd
  }

  /**
   * True when compareMs of this moment's local time against the cached dayEnd returns 0.
   */
  fun isAtDayEnd(): Boolean = TimeUtil.compareMs(getLocalTimeMs(), getDayEnd()) == 0L

  fun isAlternateClock(): Boolean = alternateClock

  fun setAlternateClock(value: Boolean) {
    // Only switches which clock live mode and the "now" checks read; no change is marked and
    // changeEvent does not fire.
    alternateClock = value
  }

  override fun toString(): String {
    return buildString {
      if (live) append("live\n")
      append("gmt=${TimeUtil.formatTimestamp(computeGmt())}\n")
      append("local=${TimeUtil.formatTimestamp(getLocalTime())}\n")
      append("timeZone=${zone}\n")
      if (localLock) append("localLock\n")
      append("dayPart=$dayPart\n")
    }
  }
}
