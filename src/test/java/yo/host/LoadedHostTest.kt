package yo.host

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import database.DatabaseProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import rs.core.Platform
import rs.lib.android.bitmap.ShadowTextureUtil
import stubs.server.StubServer
import yo.core.options.PrefsStore
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.window.YoWindow
import java.util.concurrent.atomic.AtomicReference

/**
 * Base of the tests whose components run from the host's call: the manifest's application starts,
 * WorkManager is initialised as the device's startup provider does it, and the host model loads
 * through HostApp.readinessProvider (as a widget, wallpaper or alarm callback loads it) against the
 * local stand-in server. A widget, wallpaper or alarm is used by someone who has a home: it is stored
 * before the load, in the rows the location repository writes (the place's info, and the manager's
 * state naming it home), with a place the user removed from the list (its info still stored; the
 * start purges it); a subclass adds what else its user left stored (store). The application starts once per process, as on a
 * device (a second start in the same sandbox fails: the image loader's singleton, HostLoadTask's
 * once-only check), so each subclass holds one test and runs in a JVM of its own (the pom's
 * host-runs profile), or alone: mvn -B test -Dtest=WidgetUpdateHostRun.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTextureUtil::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class LoadedHostTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun loadHost() {
        server = StubServer.start(0)
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", server.port().toString())
        }
        System.setProperty("remoteconfig.${YoRemoteConfig.HTTPS_STABLE_SINCE_ANDROID_API}", "10000")
        Platform.attachContext(app)
        PrefsStore.setUserRootDomain("weatherapp.example")
        DatabaseProvider.database.locationQueries.saveLocation(HOME, HOME_INFO)
        DatabaseProvider.database.jsonMapQueries.replace("location", """{"homeLocationId":"$HOME","selectedId":"#home"}""")
        DatabaseProvider.database.locationQueries.saveLocation(REMOVED, REMOVED_INFO)
        store()
        startWorkManager()
        if (!loadsFirst) return
        var ready = false
        HostApp.readinessProvider.post { ready = true }
        waitFor { ready }
    }

    /** Whether the test starts after the host load; a part the system starts in a fresh process (the dream) starts before it. */
    protected open val loadsFirst = true

    /** What else the user left stored before this start, written before the load (nothing here). */
    protected open fun store() {}

    /** As the device's startup provider starts it. */
    protected open fun startWorkManager() {
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
    }

    @After
    fun stopServer() {
        for (scheme in listOf("http", "https")) {
            System.clearProperty("$scheme.proxyHost")
            System.clearProperty("$scheme.proxyPort")
        }
        server.stop()
    }

    /** Runs the main looper, with real time for the background threads, until done. */
    protected fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("did not finish", done())
    }

    /** Runs block on the window's GL thread, where its stage and scene live, and returns its result. */
    protected fun <T> onGl(win: YoWindow, block: () -> T): T {
        val result = AtomicReference<Result<T>>()
        win.glThreadController.post { result.set(runCatching(block)) }
        waitFor { result.get() != null }
        return result.get().getOrThrow()
    }

    companion object {
        /** London, a place the stand-in server has weather for, with its info as the server gives it (its seasons among it). */
        const val HOME = "gn:2643743"
        private const val HOME_INFO = """{"server":{"id":"$HOME","name":"London","path":"2635167/6269131/2643743",""" +
            """"latitude":"51.51","longitude":"-0.13","e_time_zone":"00:00",""" +
            """"season_map":"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked"}}"""
        /** Tokyo, removed from the user's list. */
        const val REMOVED = "gn:1850147"
        private const val REMOVED_INFO = """{"server":{"id":"$REMOVED","name":"Tokyo","path":"1861060/1850144/1850147",""" +
            """"latitude":"35.69","longitude":"139.69","e_time_zone":"9:00"}}"""
    }
}
