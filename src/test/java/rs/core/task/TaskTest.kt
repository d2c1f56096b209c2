/*
 * Drives Task2 and CompositeTask through ManualTask, a task that logs its start and cancel hooks
 * and finishes only when a test calls finishNow or fail. Each test checks the shared log list and
 * the task's flags after a fixed order of calls: start, progress, finish; start then cancel; start
 * then an error, with or without a retry from the error listener. The composite tests add children
 * in successive or parallel mode, finish them by hand, and check which children start, get
 * cancelled or are removed, and how a child's error reaches the parent.
 */
package rs.core.task

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.RsError

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaskTest {
    /** Finishes when told; records what happens to it. */
    private class ManualTask(val tag: String, val log: MutableList<String>) : Task2() {
        /**
         * Counts doRetry calls, so a test can tell that a retry reached the task.
         */
        var retries = 0

        init {
            name = tag
        }

        override fun doStart() {
            log.add("$tag.start")
        }

        override fun doCancel() {
            log.add("$tag.cancel")
        }

        /**
         * A retry finishes the task at once, so a retried task ends in success.
         */
        override fun doRetry(isImmediate: Boolean) {
            retries++
            done()
        }

        fun finishNow() = done()

        fun fail(error: RsError) = errorFinish(error)
    }

    @Test
    fun startProgressAndFinishFireInOrder() {
        val log = mutableListOf<String>()
        val task = ManualTask("t", log)
        task.onStartSignal.add { log.add("started") }
        task.onProgressSignal.add { log.add("progress ${it.units}/${it.totalUnits}") }
        task.onFinishSignal.add { log.add("finished, target=${it.target === task}") }

        task.start()
        task.progress(1, 4)
        task.finishNow()

        // doStart's log entry comes before the start signal's; progress shows units as the float
        // 1.0 against an integer total of 4; after done the units read 1 and the finish event's
        // target is the task itself.
        assertEquals(listOf("t.start", "started", "progress 1.0/4", "finished, target=true"), log)
        assertTrue(task.isSuccess)
        assertFalse(task.isRunning)
        assertEquals(1f, task.units)
    }

    @Test
    fun cancelFinishesARunningTask() {
        val log = mutableListOf<String>()
        val task = ManualTask("t", log)
        var finished = false
        task.onFinishSignal.once { finished = true }

        task.start()
        task.cancel()

        assertTrue(finished)
        assertTrue(task.isCancelled)
        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        assertEquals(listOf("t.start", "t.cancel"), log)
    }

    @Test
    fun errorFinishEndsTheTaskWithTheError() {
        val task = ManualTask("t", mutableListOf())
        val error = RsError("loadError", "Update error", "details")
        task.start()
        task.fail(error)

        assertTrue(task.isFinished)
        assertFalse(task.isSuccess)
        assertSame(error, task.error)
    }

    @Test
    fun errorListenerCanRetryTheTask() {
        val task = ManualTask("t", mutableListOf())
        task.userCanRetryAfterError = true
        var errors = 0
        // The listener marks the event skipped and calls its retry callback; checkNotNull fails
        // the test if the event carries no callback. The test expects one error event, one retry,
        // success and a cleared error.
        task.onErrorSignal.add { event ->
            errors++
            event.markSkipped()
            checkNotNull(event.errorCallback).onRetry(true, false)
        }

        task.start()
        task.fail(RsError("loadError", "Update error"))

        assertEquals(1, errors)
        assertEquals(1, task.retries)
        assertTrue(task.isSuccess)
        assertNull(task.error)
    }

    @Test
    fun successiveChildrenRunOneAfterAnother() {
        val log = mutableListOf<String>()
        val first = ManualTask("a", log)
        val second = ManualTask("b", log)
        val composite = CompositeTask()
        composite.add(first, false, "successive")
        composite.add(second, false, "successive")

        // In successive mode only the first child starts; the second starts when the first
        // finishes, and the composite finishes only after the last child.
        composite.start()
        assertEquals(listOf("a.start"), log)
        first.finishNow()
        assertEquals(listOf("a.start", "b.start"), log)
        assertFalse(composite.isFinished)
        second.finishNow()

        assertTrue(composite.isSuccess)
    }

    @Test
    fun childErrorFailsTheCompositeAndCancelsTheOthers() {
        val log = mutableListOf<String>()
        val failing = ManualTask("a", log)
        val other = ManualTask("b", log)
        val composite = CompositeTask()
        composite.add(failing, false, "parallel")
        composite.add(other, false, "parallel")
        composite.start()
        // Lets anything the start posted to the main looper run before the child fails.
        shadowOf(Looper.getMainLooper()).idle()

        val error = RsError("loadError", "Update error")
        // The failing child's error becomes the composite's own error, the same instance, and the
        // other child is cancelled through its doCancel.
        failing.fail(error)

        assertTrue(composite.isFinished)
        assertSame(error, composite.error)
        assertTrue(other.isCancelled)
        assertEquals(listOf("a.start", "b.start", "b.cancel"), log)
    }

    @Test
    fun skippedChildErrorLetsTheCompositeSucceed() {
        val failing = ManualTask("a", mutableListOf())
        val composite = CompositeTask()
        // With true as the second argument of add, the test expects this child's error not to fail
        // the composite.
        composite.add(failing, true, "parallel")
        composite.start()

        failing.fail(RsError("loadError", "Update error"))

        assertTrue(composite.isSuccess)
    }

    @Test
    fun doneAfterAFailureKeepsTheError() {
        val task = ManualTask("t", mutableListOf())
        val error = RsError("loadError", "Update error")
        task.start()
        task.fail(error)
        // A done call after errorFinish is expected to leave the failure and its error in place.
        task.finishNow()

        assertFalse(task.isSuccess)
        assertSame(error, task.error)
    }

    @Test
    fun removedQueuedChildIsNotStarted() {
        val log = mutableListOf<String>()
        val first = ManualTask("a", log)
        val second = ManualTask("b", log)
        val composite = CompositeTask()
        composite.add(first, false, "successive")
        composite.add(second, false, "successive")
        composite.start()
        shadowOf(Looper.getMainLooper()).idle()

        // The second child is removed while still queued behind the first, so finishing the first
        // starts nothing more.
        composite.remove(second)
        first.finishNow()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("a.start"), log)
    }
}
