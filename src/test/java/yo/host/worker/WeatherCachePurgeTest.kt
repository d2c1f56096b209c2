/*
 * Checks WeatherCachePurgeTask against files written into WeatherManager's cache directory with
 * backdated modification times. Of an 8-day .json, a 6-day .json and an 8-day .txt, only the old
 * .json must be deleted.
 */
package yo.host.worker

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import yo.core.weather.WeatherManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherCachePurgeTest {
    private fun record(dir: File, name: String, ageDays: Int): File {
        val file = File(dir, name)
        file.writeText("{}")
        // The day count is multiplied by a Long: 8 days is 691,200,000 ms, 6 days is 518,400,000
        // ms.
        file.setLastModified(System.currentTimeMillis() - ageDays * 86_400_000L)
        return file
    }

    @Test
    fun purgeRemovesOnlyJsonRecordsOlderThanAWeek() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        val dir = File(WeatherManager.cacheDirectory)
        dir.mkdirs()
        val old = record(dir, "old.json", 8)
        val fresh = record(dir, "fresh.json", 6)
        val other = record(dir, "old.txt", 8)

        val task = WeatherCachePurgeTask()
        task.start()
        // The task finishes asynchronously. The loop idles the main looper so posted work runs,
        // polling every 10 ms for up to 5 seconds. If the deadline passes, isSuccess is asserted
        // on an unfinished task.
        val deadline = System.currentTimeMillis() + 5000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertTrue(task.isSuccess)
        assertFalse(old.exists())
        assertTrue(fresh.exists())
        assertTrue(other.exists())
    }
}
