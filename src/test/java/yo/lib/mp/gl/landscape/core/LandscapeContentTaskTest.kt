/*
 * Drives a Landscape's content task with a hand-made Task2 that fails on demand. It checks both
 * answers that runPendingCallbacks can give. failedLoad brings each landscape to the same starting
 * point: the load is added while running, is reported as season loading, then fails, which leaves
 * an error, a pending callback and an unfinished load. The main looper is idled after each step,
 * and the assertions only hold once that queued work has run.
 */
package yo.lib.mp.gl.landscape.core

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.RsError
import rs.core.task.Task2

/**
 * The landscape's content task as the landscape panel uses it: a failed load waits for the
 * panel's answer (retry or give up) and the content counts as loaded only once it is answered.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LandscapeContentTaskTest {
    /**
     * doStart does nothing, so the load stays running until fail or a retry ends it. doRetry
     * counts the call and finishes successfully.
     */
    private class Load : Task2() {
        var retries = 0

        init {
            // Allows a retry after an error. failedLoad expects the failure to leave the load
            // unfinished and a callback pending.
            userCanRetryAfterError = true
        }

        override fun doStart() {}

        override fun doRetry(isImmediate: Boolean) {
            retries++
            done()
        }

        /**
         * Ends the task with an error through errorFinish. Whether the task then finishes is left
         * to Task2 and the retry flag.
         */
        fun fail() = errorFinish(RsError("loadError", "Update error"))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun failedLoad(landscape: Landscape): Load {
        val load = Load()
        load.start()
        landscape.addTask(load)
        idle()
        assertTrue(landscape.isSeasonLoading())
        load.fail()
        idle()
        assertNotNull(landscape.contentTask.error)
        assertTrue(landscape.hasPendingCallbacks())
        assertFalse(load.isFinished)
        return load
    }

    @Test
    fun retryAnswerReloadsTheFailedLoad() {
        val landscape = object : Landscape() {
            override fun doInit() {}
        }
        var loaded = 0
        landscape.onSeasonLoaded.add { loaded++ }
        val load = failedLoad(landscape)

        // The first argument is the answer: true retries and false gives up. The second argument
        // is true in both tests.
        landscape.runPendingCallbacks(true, true)
        idle()

        assertFalse(landscape.hasPendingCallbacks())
        // The retry runs exactly once, and it ends the load successfully.
        assertEquals(1, load.retries)
        assertTrue(load.isSuccess)
        assertNull(landscape.contentTask.error)
        assertFalse(landscape.isSeasonLoading())
        // onSeasonLoaded fires once, and only after the answered retry. The failure alone did not
        // fire it.
        assertEquals(1, loaded)
    }

    @Test
    fun givingUpFinishesTheLoadWithItsError() {
        val landscape = object : Landscape() {
            override fun doInit() {}
        }
        val load = failedLoad(landscape)

        landscape.runPendingCallbacks(false, true)
        idle()

        assertFalse(landscape.hasPendingCallbacks())
        // Giving up never calls doRetry, yet the load ends finished and keeps its error.
        assertEquals(0, load.retries)
        assertTrue(load.isFinished)
        assertNotNull(load.error)
        assertFalse(landscape.isSeasonLoading())
    }
}
