/*
 * Checks cancelPending on a HandlerThreadController over the main looper, which is registered for
 * the main thread and set as the main controller before anything is posted.
 */
package rs.core.thread

import android.os.Handler
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A screen that loads another landscape drops the delayed posts that the previous load left. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CancelPendingTest {

    @Test
    fun cancelledDelayedPostsNeverRunAndLaterOnesDo() {
        val main = HandlerThreadController(Handler(Looper.getMainLooper()))
        ThreadControllers.register(main, Looper.getMainLooper().thread)
        ThreadControllers.setMainController(main)
        val ran = mutableListOf<String>()
        main.postAfter({ ran.add("a") }, 100)
        main.postAfter({ ran.add("b") }, 50)
        // Drops both delayed posts, due at 50 and 100 ms; a post made after the call, due at 10
        // ms, still runs within the 200 ms idle, so only c is logged.
        main.cancelPending()
        main.postAfter({ ran.add("c") }, 10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("c"), ran)
    }
}
