/*
 * Checks that reading an empty JSON object puts the HostOptions2 and WallpaperOptions switches at
 * their install defaults, and that changed values survive a toJson then readJson round trip. Each
 * test first gets the platform and system context set up and a new HostOptions. The values are
 * then read through HostOptions2 and WallpaperOptions, so readJson writes into state that the
 * tests share.
 */
package yo.host.model.options

import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.lib.RsSystemContext
import yo.core.AppBuild

/**
 * The notification and wallpaper switches that the background jobs read: what a fresh install
 * starts with, and that a change survives the options file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HostOptionsTest {
    private lateinit var options: HostOptions

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        RsSystemContext.initialize(RuntimeEnvironment.getApplication())
        AppBuild.optionsManager().allowModification()
        // A new instance per test, but the values it reads and writes live in HostOptions2 and
        // WallpaperOptions, so an earlier test's changes can still be there.
        options = HostOptions()
    }

    @Test
    fun aFreshInstallHasTheNotificationsAndTheWallpaperDefaults() {
        // Reading an empty object resets every value checked here to its default, whatever an
        // earlier test left behind.
        options.readJson(JsonObject(emptyMap()))
        assertTrue(HostOptions2.isShowOngoing)
        assertTrue(HostOptions2.isShowForecast)
        assertTrue(HostOptions2.alerts.isEnabled)
        assertTrue(HostOptions2.umbrella.isEnabled)
        assertTrue(HostOptions2.temperatureLeap.isEnabled)
        assertFalse(HostOptions2.isTemperatureNotificationMissing)
        assertTrue(WallpaperOptions.isAnimationsEnabled())
        assertTrue(WallpaperOptions.parallax.isEnabled)
        assertTrue(WallpaperOptions.weather.isVisible)
        assertFalse(WallpaperOptions.isFixPosition())
        assertEquals(1f, WallpaperOptions.sound.volume)
    }

    @Test
    fun switchedOffOptionsAreSavedAndReadBack() {
        options.readJson(JsonObject(emptyMap()))
        HostOptions2.isShowForecast = false
        HostOptions2.umbrella.isEnabled = false
        HostOptions2.theme = "dark"
        WallpaperOptions.setAnimationsEnabled(false)
        WallpaperOptions.fullScreen.isEnabled = false
        WallpaperOptions.setDarkGlass(true)
        WallpaperOptions.sound.volume = 0.35f
        val json = options.toJson()

        // The reset before reading json makes sure the values checked below come from the saved
        // json and not from leftover state.
        options.readJson(JsonObject(emptyMap()))
        assertTrue(HostOptions2.umbrella.isEnabled)
        options.readJson(json)
        assertFalse(HostOptions2.isShowForecast)
        assertFalse(HostOptions2.umbrella.isEnabled)
        // Alerts was never changed, so the saved json has to keep the default as well.
        assertTrue(HostOptions2.alerts.isEnabled)
        assertEquals("dark", HostOptions2.theme)
        assertFalse(WallpaperOptions.isAnimationsEnabled())
        assertFalse(WallpaperOptions.fullScreen.isEnabled)
        assertTrue(WallpaperOptions.isDarkGlass())
        // JUnit compares the two floats exactly, so 0.35f must come back without any loss.
        assertEquals(0.35f, WallpaperOptions.sound.volume)
    }
}
