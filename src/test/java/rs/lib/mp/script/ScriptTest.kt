/*
 * Checks the script lifecycle under Robolectric: a script is started, advanced by tick calls
 * carrying a delta in milliseconds, and ends either by finishing, which counts as success, or by
 * cancel. The tests drive timers, series of scripts, sub-scripts, task-backed scripts and a
 * looper-timed script. They read the outcome through isRunning, isSuccess and isCancelled, and
 * through logs that the test doubles append to. Each assertion sits right after a particular
 * start, tick or cancel step, so the order of those calls is what each test measures.
 */
package rs.lib.mp.script

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import rs.core.time.RsTimer
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScriptTest {

    /**
     * Records "start" and "finish" with its label in a shared log, and finishes itself on the tick
     * that brings count up to ticks. The cancel test shows that doFinish also runs when the script
     * is cancelled, so a "finish" entry does not by itself mean success.
     */
    private class Counter(private val ticks: Int, private val log: MutableList<String>, private val label: String) : Script() {
        var count = 0
        override fun doStart() { log.add("start $label") }
        override fun doTick(delta: Long) {
            // The pre-increment compares the new count, so with ticks 1 the script finishes on the
            // first tick and with ticks 2 on the second.
            if (++count == ticks) finish()
        }
        override fun doFinish() { log.add("finish $label") }
    }

    @Test
    fun timerFinishesAfterItsDelayOfPlayedTicksAndReportsOnce() {
        val t = TimerScript(100L)
        val finished = mutableListOf<Script>()
        t.onFinishCallback = { finished.add(it) }
        t.onFinishSignal.add { finished.add(it) }
        t.start()
        t.tick(60L)
        // While play is false the tick does not count: only 60 of the 120 ms so far apply.
        t.play = false
        t.tick(60L)
        assertTrue(t.isRunning)
        t.play = true
        // 60 + 40 = 100 played ms, which reaches the delay and finishes the timer.
        t.tick(40L)
        assertTrue(t.isSuccess)
        // A tick and a cancel after success change nothing. The callback and the signal each
        // report once, giving exactly two entries, and the script stays successful rather than
        // cancelled.
        t.tick(40L)
        t.cancel()
        assertEquals(listOf<Script>(t, t), finished)
        assertFalse(t.isCancelled)
    }

    @Test
    fun seriesRunsItsScriptsOneAfterAnother() {
        val log = mutableListOf<String>()
        val series = SeriesScript()
        series.add(Counter(2, log, "a"))
        series.add(Counter(1, log, "b"))
        series.start()
        // Starting a series starts only its first child.
        assertEquals(listOf("start a"), log)
        series.tick(16L)
        series.tick(16L)
        // The second tick finishes a, and b starts within that same tick call.
        assertEquals(listOf("start a", "finish a", "start b"), log)
        // b has ticks 1, so one more tick finishes it, and with it the series.
        series.tick(16L)
        assertTrue(series.isSuccess)
        assertEquals("finish b", log.last())
    }

    @Test
    fun cancellingASequenceCancelsItsRunningChildAndSkipsTheRest() {
        val log = mutableListOf<String>()
        val sequence: SeriesScript = SeriesScript()
        val first = Counter(5, log, "a")
        sequence.add(first)
        sequence.add(Counter(1, log, "b"))
        sequence.start()
        // After one tick a is at 1 of 5. Cancelling the sequence cancels a, whose doFinish still
        // logs, and b never starts.
        sequence.tick(16L)
        sequence.cancel()
        assertTrue(first.isCancelled)
        assertTrue(sequence.isCancelled)
        assertEquals(listOf("start a", "finish a"), log)
    }

    @Test
    fun aCancelledChildCancelsTheSeries() {
        val log = mutableListOf<String>()
        val series = SeriesScript()
        val first = Counter(5, log, "a")
        series.add(first)
        series.add(Counter(1, log, "b"))
        series.start()
        // Cancelling the running child directly carries up to the series, which does not go on to
        // b.
        first.cancel()
        assertTrue(series.isCancelled)
        assertFalse(log.contains("start b"))
    }

    @Test
    fun subScriptGetsTheSubjectAndItsCallback() {
        // A plain Script with no overrides. The subject bound before start is handed to the
        // sub-script.
        val parent = Script()
        parent.bind("horse")
        parent.start()
        val sub = TimerScript(10L)
        var done: Script? = null
        parent.runSubScript(sub) { done = it }
        assertEquals("horse", sub.getSubject())
        // A 10 ms parent tick carries the 10 ms sub-timer to its end and fires the callback, while
        // the parent itself keeps running.
        parent.tick(10L)
        assertEquals(sub, done)
        assertTrue(parent.isRunning)
    }

    @Test
    fun aTaskScriptEndsWithItsTaskAndCancelsItWhenCancelledFirst() {
        // The test expects a CallbackTask with an empty body to complete during start, so the
        // script is already successful when start returns.
        val quick = TaskScript(rs.core.task.CallbackTask {})
        quick.start()
        assertTrue(quick.isSuccess)

        // Its doStart does nothing, so the task never completes and the script stays running until
        // it is cancelled.
        val slow = object : rs.core.task.Task2() {
            override fun doStart() {}
        }
        val s = TaskScript(slow)
        s.start()
        assertTrue(s.isRunning)
        s.cancel()
        assertTrue(slow.isCancelled())
    }

    /** The promo video: its timer reaches onTick only once the content is ready, and stops when the video is cancelled. */
    @Test
    fun aTimedScriptTicksOnlyWhileReadyAndStopsWhenCancelled() {
        var ticks = 0
        val script = object : TimedScript() {
            override fun onTick(event: RsTimer) {
                ticks++
            }
        }
        // Runs the paused main looper forward by ms so that the timer callbacks due in that span
        // fire.
        fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        script.onShow()
        advance(100)
        // Shown but not yet ready: no tick reaches onTick.
        assertEquals(0, ticks)
        script.ready = true
        advance(100)
        assertTrue(ticks > 0)
        script.cancel()
        val seen = ticks
        advance(100)
        // After cancel the count stays frozen; a later onShow starts ticking again.
        assertEquals(seen, ticks)
        script.onShow()
        advance(100)
        assertTrue(ticks > seen)
    }
}
