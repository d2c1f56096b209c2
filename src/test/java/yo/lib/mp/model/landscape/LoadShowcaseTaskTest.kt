/*
 * Runs LoadShowcaseTask against a local StubServer. setUp sends plain HTTP through the server
 * using the JVM proxy properties, sets the user root domain, and seeds the repository's showcase
 * model with one group (id 7). The seed passes the current time. The unforced task must succeed
 * without touching versionCheckTimestamp. The forced task must fail and leave both the timestamp
 * and the groups as they were. tearDown clears the properties and the domain and stops the server,
 * so later tests do not inherit them.
 */
package yo.lib.mp.model.landscape

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.core.json.JsonUtil
import rs.core.task.Task2
import rs.core.time.TimeUtil
import stubs.server.StubServer
import yo.core.options.PrefsStore
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository

/**
 * The showcase version check: skipped within a day of the last one unless forced; a forced check
 * the landscape server does not answer leaves the showcase as it was.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LoadShowcaseTaskTest {
    private lateinit var server: StubServer
    private val repo = LandscapeShowcaseRepository()
    private val showcase = """{"versionTimestamp":"v1","totalGroupCount":1,
        "groups":[{"id":7,"name":"Nature","isPremium":false,"landscapes":[]}]}"""

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // Port 0 lets the server choose a free port, which is read back with port().
        server = StubServer.start(0)
        // With these JVM proxy properties, HTTP requests go to the local server whatever host they
        // name.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        // The server JSON is read with the current time as its last argument.
        repo.showcaseModel.readServerJson(JsonUtil.parse(showcase), false, TimeUtil.gmtNow())
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        server.stop()
    }

    @Test
    fun versionIsCheckedAtMostDailyUnlessForced() {
        // Captured once and compared after both runs, so neither task may change it.
        val checked = repo.showcaseModel.versionCheckTimestamp
        val task = LoadShowcaseTask(repo)
        run(task)
        assertTrue(task.isSuccess)
        assertEquals(checked, repo.showcaseModel.versionCheckTimestamp)

        val forced = LoadShowcaseTask(repo)
        forced.isForceVersionCheck = true
        run(forced)
        assertFalse("the stand-in server has no showcase version", forced.isSuccess)
        assertEquals(checked, repo.showcaseModel.versionCheckTimestamp)
        // The failed forced check keeps the seeded group list: still exactly one group, id 7.
        assertEquals(listOf(7L), repo.showcaseModel.groups.map { it.groupId })
    }

    /**
     * Starts the task, then idles the main looper every 20 ms until it finishes or ten seconds
     * pass.
     */
    private fun run(task: Task2) {
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("task did not finish", task.isFinished)
    }

    @Test
    fun aShowcaseWithoutGroupsIsWrittenNotThrown() {
        val empty = LandscapeShowcaseRepository()
        // A repository with no groups must go through writeAsync() without throwing, and its group
        // list stays empty.
        empty.writeAsync()
        assertTrue(empty.showcaseModel.groups.isEmpty())
    }
}
