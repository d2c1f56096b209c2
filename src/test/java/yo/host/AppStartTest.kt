package yo.host

import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rs.core.system.DeviceInfo
import rs.lib.android.bitmap.ShadowTextureUtil
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.core.options.GeneralOptions
import yo.core.options.PrefsStore
import java.time.Duration

/**
 * The start (issue 8) through the manifest's application and its launcher activity, as AppRun
 * drives it. One test: HostApp is an object and HostLoadTask loads once per process.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi", shadows = [ShadowTextureUtil::class])
class AppStartTest {
    @Test
    fun freshInstallReachesMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        assertEquals(MainActivity::class.java.name, launch.component?.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        for (i in 0 until 100) {
            if (HostApp.isModelLoaded()) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }

        assertTrue(HostApp.isModelLoaded())
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment)
        // The first start records the installed version and a client id.
        assertEquals(DeviceInfo.getVersionCodeString(), GeneralOptions.installVersionCode)
        assertFalse(PrefsStore.getClientId().isNullOrEmpty())
    }
}
