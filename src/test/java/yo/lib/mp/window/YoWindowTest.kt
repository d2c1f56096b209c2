/*
 * Exercises YoWindow under Robolectric through an anonymous subclass whose factory overrides
 * throw, so any path that reaches ads, bug reports or the guide fails the test. One test tracks
 * the count of native windows over the window through setChildWindowCount, pause and resume calls,
 * and the events each change fires. The other checks that the accelerometer listener is registered
 * on resume, removed on pause, and not registered while CoreConfig.parallaxDisabled is set.
 */
package yo.lib.mp.window

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import rs.core.CoreConfig
import rs.core.Platform
import yo.core.options.GeneralOptions

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YoWindowTest {
    @Test
    fun nativeWindowsOverTheWindowAreCountedUntilClosed() {
        val window = object : YoWindow("app") {
            override fun createNativePopupAdController() = error("no ads here")
            override fun createBannerController() = error("no ads here")
            override fun createBugReportSender() = error("no reports here")
            override fun createGuide() = error("no guides here")
        }
        val seen = ArrayList<String>()
        // Each listener reads hasOpenNativeWindows when its event fires, so seen records the state
        // after every change.
        window.nativeOpenedEvent.add { seen.add("opened:${window.hasOpenNativeWindows()}") }
        window.nativeClosedEvent.add { seen.add("closed:${window.hasOpenNativeWindows()}") }
        // The assertions expect the child window to count as open: pause raises the count to two
        // and fires opened, the first resume drops it to one (closed:true), and the second drops
        // it to zero (closed:false).
        window.setChildWindowCount(1)
        window.pauseForNativeWindow()
        window.resumeAfterNativeWindow()
        assertTrue(window.hasOpenNativeWindows())
        window.resumeAfterNativeWindow()
        assertFalse(window.hasOpenNativeWindows())
        assertEquals(listOf("opened:true", "closed:true", "closed:false"), seen)
        // A resume with nothing open must throw; runCatching turns the throw into a failure
        // result.
        assertTrue(runCatching { window.resumeAfterNativeWindow() }.isFailure)
    }

    @Test
    fun accelerometerIsListenedToWhileResumedWithParallaxOn() {
        val app = RuntimeEnvironment.getApplication()
        Platform.attachContext(app)
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The shadow sensor manager starts with no sensors; this adds the accelerometer the window
        // listens to.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val window = object : YoWindow("app") {
            override fun createNativePopupAdController() = error("no ads here")
            override fun createBannerController() = error("no ads here")
            override fun createBugReportSender() = error("no reports here")
            override fun createGuide() = error("no guides here")
        }
        try {
            assertTrue(GeneralOptions.parallaxOptions.isEnabled)
            window.onResume()
            assertTrue(shadowOf(sensorManager).hasListener(window.sensors))
            window.onPause()
            assertFalse(shadowOf(sensorManager).hasListener(window.sensors))
            CoreConfig.parallaxDisabled = true
            window.onResume()
            assertFalse(shadowOf(sensorManager).hasListener(window.sensors))
        } finally {
            CoreConfig.parallaxDisabled = false
            window.dispose()
        }
    }
}
