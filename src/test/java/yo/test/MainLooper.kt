package yo.test

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper's tasks due in the next 100 ms. */
fun idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** Runs the main looper until [done] holds, for 10 s at most, and asserts that it holds. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        idle()
        Thread.sleep(20)
    }
    assertTrue("did not finish", done())
}
