package yo.host.remoteconfig

import android.app.Application
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.core.system.ContextIdHolder
import rs.lib.RsSystemContext
import yo.app.R
import yo.lib.mp.model.YoRemoteConfig

/** The remote config as the host loads it (HostLoadTask): the app's defaults xml through the Firebase provider. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteConfigLoadTest {
    @Test
    fun readsWaitForTheDefaultsThenAnswerFromThem() {
        val app = RuntimeEnvironment.getApplication()
        Platform.attachContext(app)
        RsSystemContext.initialize(app)
        val config = YoRemoteConfig(RemoteConfigProvider())
        val task = config.createLoadTask(ContextIdHolder(app, R.xml.remote_config_defaults))
        assertTrue(runCatching { config.getString(YoRemoteConfig.ROOT_DOMAIN) }.exceptionOrNull() is IllegalStateException)

        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("weatherapp.example", config.getString(YoRemoteConfig.ROOT_DOMAIN))
        assertFalse(config.getBoolean("location_onboarding"))
        // The domain fail-over stays on the domain that answered (off, it went back to the dead one
        // after each answer), and the five-star dialog switched on keeps its own minimum of 5 stars.
        assertTrue(config.getBoolean(YoRemoteConfig.ENABLE_LAST_CONNECTED_DOMAIN))
        assertEquals(5L, config.getLongParameter(YoRemoteConfig.FIVE_STAR_TRICK_MIN_STARS))
    }
}
