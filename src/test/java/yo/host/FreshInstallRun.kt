package yo.host

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import rs.core.Platform
import rs.lib.android.ShadowRsAndroidNative
import rs.lib.android.ShadowRsAndroidNativePhysics
import rs.lib.android.bitmap.ShadowTextureUtil
import rs.lib.gl.ShadowGles20
import rs.lib.gl.ShadowGlSurfaceView
import stubs.server.StubServer
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.core.options.PrefsStore
import yo.lib.mp.model.YoRemoteConfig
import java.time.Duration

/**
 * Base of the runs that start the app as its user does on a fresh install (no preferences, no
 * stored place): the manifest's application, WorkManager as AppRun starts it, every host answered by
 * the local stand-in server, then MainActivity started by an intent (the launcher's or a link's, as
 * the package manager resolves it) and driven to resumed. One start per JVM: subclasses are *HostRun.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = [ShadowTextureUtil::class, ShadowGlSurfaceView::class, ShadowRsAndroidNativePhysics::class,
    ShadowRsAndroidNative::class, ShadowGles20::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class FreshInstallRun {
    protected val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    protected lateinit var controller: ActivityController<MainActivity>

    @Before
    fun startServer() {
        server = StubServer.start(0)
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", server.port().toString())
        }
        System.setProperty("remoteconfig.${YoRemoteConfig.HTTPS_STABLE_SINCE_ANDROID_API}", "10000")
        Platform.attachContext(app)
        PrefsStore.setUserRootDomain("weatherapp.example")
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    @After
    fun stopServer() {
        for (scheme in listOf("http", "https")) {
            System.clearProperty("$scheme.proxyHost")
            System.clearProperty("$scheme.proxyPort")
        }
        server.stop()
    }

    /** Starts the activity the package manager picks for the intent (the launcher's when null). */
    protected fun start(intent: Intent? = null): MainActivity {
        val start = intent ?: checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val info = checkNotNull(app.packageManager.resolveActivity(start, 0)) { "no activity for $start" }
        start.component = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
        controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        return controller.get()
    }

    /** Waits for the main screen: MainFragment resumed, its window ready, the GL screen's landscape loaded. */
    protected fun mainScreen(activity: MainActivity): MainFragment {
        waitFor { (activity.currentFragment as? MainFragment)?.run { isResumed && isAppReady } == true }
        val fragment = activity.currentFragment as MainFragment
        assertNotNull(fragment.win.androidGlView.screen.landscapeView().landscape.info)
        return fragment
    }

    /** Runs the main looper, its clock going as real time goes for the GL and background threads, until done. */
    protected fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        assertTrue("did not finish", done())
    }
}
