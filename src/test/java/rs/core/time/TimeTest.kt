/*
 * Exercises the time package under Robolectric: RsTimer and TimerQueue run on the main looper,
 * which advance moves forward by a given number of milliseconds, while TimeUtil, TimeText and
 * Moment are checked against fixed timestamps built by toTimestamp. The action helper wraps a
 * lambda as a TimedAction with a given delay.
 */
package rs.core.time

import android.app.Application
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TimeTest {
    private fun action(delay: Long, run: (Boolean) -> Unit) = object : TimedAction(delay) {
        override fun run(flag: Boolean) = run(flag)
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    @Test
    fun timerTicksAfterEachDelayAndStopsAfterItsRepeats() {
        val timer = RsTimer(100L, 3)
        var ticks = 0
        timer.tickEvent.add { ticks++ }
        timer.start()

        // A 100 ms timer does not tick at 99 ms and ticks at 100; with 3 repeats, 500 ms more
        // bring only two more ticks, and then the timer stops.
        advance(99)
        assertEquals(0, ticks)
        advance(1)
        assertEquals(1, ticks)
        advance(500)

        assertEquals(3, ticks)
        assertFalse(timer.isRunning)
    }

    @Test
    fun theLastTickOfARepeatingTimerCarriesItsNumber() {
        val timer = RsTimer(100L, 3)
        val counts = mutableListOf<Int>()
        // tickCount numbers the ticks from 1, so the third and last tick carries 3.
        timer.tickEvent.add { counts.add(it.tickCount) }
        timer.start()
        advance(500)
        assertEquals(listOf(1, 2, 3), counts)
    }

    @Test
    fun stoppedTimerDoesNotTickAndANewDelayRestartsTheWait() {
        val timer = RsTimer(100L)
        var ticks = 0
        timer.tickEvent.add { ticks++ }
        timer.start()
        advance(60)
        timer.delay = 100L
        // Changing the delay 60 ms into the wait restarts it from the change: 150 ms later there
        // is no tick, and 50 more reach the new 200 ms.
        timer.setDelay(200L)
        advance(150)
        assertEquals(0, ticks)
        advance(50)
        assertEquals(1, ticks)

        timer.stop()
        advance(1000)
        assertEquals(1, ticks)
    }

    @Test
    fun timerQueueRunsActionsInDueOrder() {
        val queue = TimerQueue()
        val done = mutableListOf<String>()
        queue.setPlaying(true)
        // The later action is added first, yet the queue runs the 100 ms action before the 300 ms
        // one. Only runs whose flag is false are logged.
        queue.addEvent(action(300L) { if (!it) done.add("late") })
        queue.addEvent(action(100L) { if (!it) done.add("early") })

        advance(1500)

        assertEquals(listOf("early", "late"), done)
    }

    @Test
    fun localAndGmtTimesConvertByTheZoneInHours() {
        val gmt = TimeUtil.toTimestamp(2024, 3, 10, 22, 30, 0, 0, null)
        // 5.5 hours is 5.5 × 3,600,000 = 19,800,000 ms; 22:30 on March 10 plus that is 04:00 on
        // March 11, whose month reads 2, with January counted as 0.
        val local = TimeUtil.gmtToLocal(gmt, 5.5f)

        assertEquals(gmt + 19800000L, local)
        assertEquals(gmt, TimeUtil.localToGmt(local, 5.5f))
        assertEquals(4, TimeUtil.getHour(local))
        assertEquals(4f, TimeUtil.getHours(local), 0f)
        assertEquals(11, TimeUtil.getDayOfMonth(local))
        assertEquals(2, TimeUtil.getMonth(local))
        assertEquals(TimeUtil.toTimestamp(2024, 3, 11, 0, 0, 0, 0, null), TimeUtil.startOfDay(local))
    }

    @Test
    fun gmtTextOfANegativeHalfHourZone() {
        // The half hour shows as 30 minutes, the sign is kept for a negative zone, and the hours
        // are padded to two digits.
        assertEquals("GMT-0330", TimeText.formatGmt(-3.5f))
        assertEquals("GMT+0530", TimeText.formatGmt(5.5f))
    }

    @Test
    fun daysCompareByCalendarDayUnlessExact() {
        val evening = TimeUtil.toTimestamp(2024, 1, 1, 23, 0, 0, 0, null)
        val morning = TimeUtil.toTimestamp(2024, 1, 2, 1, 0, 0, 0, null)

        // 23:00 and 01:00 the next day are two hours apart but one calendar day apart; compare
        // gives 0 within a day unless exact, and then the difference in ms.
        assertEquals(1L, TimeUtil.daysBetween(morning, evening))
        assertEquals(0L, TimeUtil.compare(evening, evening + 1000L))
        assertEquals(-1000L, TimeUtil.compare(evening, evening + 1000L, true))
        assertTrue(TimeUtil.isNaN(0L))
    }

    @Test
    fun timestampTextReadsBack() {
        val t = TimeUtil.toTimestamp(2023, 12, 31, 23, 59, 58, 123, null)

        assertEquals("2023-12-31T23:59:58.123Z", TimeUtil.formatTimestamp(t))
        assertEquals(t, TimeUtil.parseTimestamp(TimeUtil.formatTimestamp(t)))
        // formatTime keeps whole seconds, so reading it back loses the 123 ms; unreadable text
        // parses to 0.
        assertEquals(t - 123, TimeUtil.parseTime(TimeUtil.formatTime(t)))
        assertEquals(0L, TimeUtil.parseTimestamp("garbage"))
    }

    @Test
    fun momentInDayModeStaysAtFifteenHoursLocalAcrossZones() {
        val moment = Moment(TimeUtil.toTimestamp(2024, 6, 1, 12, 0, 0, 0, null), 2f)
        moment.setDayStart(TimeUtil.toTimestamp(2024, 6, 1, 0, 0, 0, 0, null))
        moment.setTimeZone(-3f)

        assertEquals(15f, moment.getHoursOfDay(), 0f)
        assertFalse(moment.isLive)
    }

    @Test
    fun assignedMomentTakesTheOtherTimeAndZone() {
        val moment = Moment(TimeUtil.toTimestamp(2024, 6, 1, 12, 0, 0, 0, null), 2f)
        moment.setLocalLock(true)
        val other = Moment(TimeUtil.toTimestamp(2024, 6, 2, 8, 0, 0, 0, null), 5f)

        // assign copies the other moment's GMT time and zone even though this moment has its local
        // lock set.
        moment.assign(other)

        assertEquals(other.getGmt(), moment.getGmt())
        assertEquals(5f, moment.getTimeZone(), 0f)
    }

    @Test
    fun earlierTodayIsNotBeforeToday() {
        val todayStart = TimeUtil.startOfDay(TimeUtil.gmtToLocal(TimeUtil.systemNow(), 0f))
        val moment = Moment(TimeUtil.systemNow(), 0f)
        // The start of today in zone 0 is not before today; one millisecond earlier is.
        moment.setLocalTimeMs(todayStart)
        assertFalse(moment.isBeforeToday())
        moment.setLocalTimeMs(todayStart - 1)
        assertTrue(moment.isBeforeToday())
    }
}
