/*
 * Covers three things: the GeneralOptions JSON write and read, the stored PrefsStore values, and
 * how the user root domain overrides the server domain. The first test writes options into a map
 * and changes them, then reads the map back to show that readJson restores each one. The domain
 * test sets and then clears the user domain, then checks that the default domain is used.
 */
package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import yo.core.AppBuild
import yo.core.server.ServerConfig

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OptionsTest {
    @Before
    fun attach() = Platform.attachContext(RuntimeEnvironment.getApplication())

    @Test
    fun generalOptionsAreWrittenAndReadBack() {
        AppBuild.optionsManager().allowModification()
        GeneralOptions.gmtCorrectionMinutes = 30
        GeneralOptions.lastRainCheckGmt = 1234L
        GeneralOptions.setShowWaterInPhotoLandscapes(false)
        // A null value is left out of the written JSON and reads back as null.
        GeneralOptions.showDeviceTimeZoneForHome = null
        GeneralOptions.animatePhotoLandscapes = false
        val map = LinkedHashMap<String, JsonElement>()
        GeneralOptions.writeJson(map)
        val json = JsonObject(map)
        // The written key is in snake_case, not the property's name.
        assertTrue(json.containsKey("last_rain_check_gmt"))
        assertFalse(json.containsKey("showDeviceTimeZoneForHome"))

        // Each value is changed away from what was written, so the assertions below prove readJson
        // restored it.
        GeneralOptions.gmtCorrectionMinutes = 0
        GeneralOptions.lastRainCheckGmt = 0L
        GeneralOptions.setShowWaterInPhotoLandscapes(true)
        GeneralOptions.animatePhotoLandscapes = true
        GeneralOptions.readJson(json)
        assertEquals(30, GeneralOptions.gmtCorrectionMinutes)
        assertEquals(1234L, GeneralOptions.lastRainCheckGmt)
        assertFalse(GeneralOptions.isShowWaterInPhotoLandscapes())
        assertNull(GeneralOptions.showDeviceTimeZoneForHome)
        assertFalse(GeneralOptions.animatePhotoLandscapes)
    }

    @Test
    fun storedPreferencesAreReadBackAndRemoved() {
        PrefsStore.setActivitySessionCount(7)
        PrefsStore.isLandscapeMovedToStorage = true
        PrefsStore.setLastVersionCode(42)
        assertEquals(7L, PrefsStore.activitySessionCount)
        assertTrue(PrefsStore.isLandscapeMovedToStorage)
        assertEquals(42, PrefsStore.getLastVersionCode())
        // Ads are enabled even though no test here sets them.
        assertTrue(PrefsStore.isAdsEnabled)
        PrefsStore.setLastBannerProviders("a,b")
        assertEquals("a,b", PrefsStore.lastBannerProviders)
        // Setting null clears the stored value, so it reads back as null.
        PrefsStore.setLastBannerProviders(null)
        assertNull(PrefsStore.lastBannerProviders)
    }

    @Test
    fun theUserRootDomainPointsEveryServerAtIt() {
        // With the client-domain preference off, the user root domain decides the server domain.
        ServerConfig.setPreferClientDomain(false)
        PrefsStore.setUserRootDomain("127.0.0.1:8080")
        assertEquals("127.0.0.1:8080", AppBuild.getServerDomain())
        PrefsStore.setUserRootDomain(null)
        ServerConfig.setDefaultDomain("127.0.0.2")
        // Once the user domain is cleared, the domain comes from resolving the default domain id.
        assertEquals(ServerConfig.resolveDomain(ServerConfig.defaultDomainId()), AppBuild.getServerDomain())
    }
}
