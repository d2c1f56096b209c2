/*
 * Checks, against a local StubServer, that a provider chosen on the forecast or current-weather
 * settings screen is stored on the London LocationInfo and not as a global override, and that
 * turning on water temperature moves the forecast choice the other way. setUp adds and selects the
 * location before each test. tearDown resets both global provider ids, the proxy properties, the
 * prefs domain and LocationInfos, so one test's choices do not reach the next. nextProvider runs a
 * real WeatherLoadTask and reads which provider the cached record resolved to, idling the paused
 * main looper until the task finishes.
 */
package yo.weather.ui.mp.viewmodel

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import rs.core.util.ParamsBundle
import stubs.server.StubServer
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig
import yo.core.weather.WeatherLoadTask
import yo.core.weather.WeatherManager
import yo.lib.mp.model.YoModel

/**
 * A weather source chosen for one location is kept with it and the next request asks the weather
 * server (the local stand-in) for that provider (the choice for all: WeatherSourceHostRun).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class WeatherSourceChoiceTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // Port 0 lets the server take any free port. The proxy properties below read that port
        // back through port(), so they must be set after start.
        server = StubServer.start(0)
        // HTTP connections that honour these JVM properties are sent to the StubServer, whatever
        // host the request names.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        ServerConfig.init("android1", "test-client")
        // parse can give null. checkNotNull stops the setup here, not later on a missing location.
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"2643743","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"}}""")))
        // Selects the id that was just put into LocationInfos, so the put must come first.
        YoModel.locationManager.selectLocation("2643743", true)
    }

    @After
    fun tearDown() {
        // Both kinds are reset because the water-temperature test leaves a global forecast
        // override of "foreca" behind.
        WeatherManager.setProviderId("forecast", "default")
        WeatherManager.setProviderId("current", "default")
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        LocationInfos.reset()
        server.stop()
    }

    @Test
    fun aSourceChosenForOneLocationIsKeptWithItAndUsedForItsNextForecast() {
        val model = ForecastSettingsViewModel()
        // The extra_location_id key ties this screen to London's id, so the choice applies to that
        // one location.
        model.loadArguments(ParamsBundle().apply { setString("extra_location_id", "2643743") })
        model.onItemSelected(model.items.first { it.itemId == "foreca" })

        // The false result is asserted as it stands. The checks after it show where the choice
        // went: onto the location, with no global override.
        assertFalse(model.applyChanges())
        assertEquals("foreca", LocationInfos.get("2643743").serverInfo.providerFor("forecast"))
        assertNull(WeatherManager.getOverrideProviderId("forecast"))
        assertEquals("foreca", nextProvider("forecast"))
    }

    @Test
    fun aCurrentWeatherSourceChosenForOneLocationIsSavedWithItWhenTheScreenCloses() {
        val model = CurrentWeatherSettingsViewModel()
        var finished = false
        model.setOnFinish { finished = true }
        model.applyLaunchArgs(ParamsBundle().apply {
            setString("extra_location_id", "2643743")
            setBoolean("allow_station_settings", false)
        })
        // The list shows each provider's current weather before the user picks one.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s and idles the paused main looper every 20 ms so posted callbacks
        // run. The loop ends once every provider has a detail or the deadline passes. In the
        // second case the owm assertion below fails.
        while (model.providers.any { it.detail == null } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(model.providers.first { it.itemId == "owm" }.detail?.title != null)
        model.selectProvider(model.providers.first { it.itemId == "owm" })

        // Here the choice is saved by backing out, with no apply call. onBackPressed returns true
        // and the finish callback set above fires.
        assertTrue(model.onBackPressed())
        assertTrue(finished)
        assertEquals("owm", LocationInfos.get("2643743").serverInfo.providerFor("current"))
        assertNull(WeatherManager.getOverrideProviderId("current"))
        assertEquals("owm", nextProvider("current"))
    }

    @Test
    fun turningOnWaterTemperatureAsksForItsServiceThenClearsTheLocationsOwnProvider() {
        // Starts with a provider of its own on the location, so the test can see it cleared later.
        LocationInfos.get("2643743").setProviderId("forecast", "owm")
        val model = WeatherSettingsViewModel()
        val asked = mutableListOf<String>()
        model.onParameterConfirm = { asked += "parameter" }
        model.onProviderConfirm = { asked += "provider" }
        model.onViewCreated()
        assertFalse(model.waterItem.value.getFlag())

        // The switch raises two confirmations. Calling onParameterConfirmed and then
        // onProviderConfirmed accepts both, and asked records the order in which the prompts
        // fired.
        model.onSwitchChanged(true, model.waterItem.value)
        model.onParameterConfirmed()
        model.onProviderConfirmed()

        assertEquals(listOf("parameter", "provider"), asked)
        // After both confirmations, the location's own owm choice is gone and the global forecast
        // override is foreca.
        assertEquals("foreca", WeatherManager.getOverrideProviderId("forecast"))
        assertNull(LocationInfos.get("2643743").serverInfo.providerFor("forecast"))
        assertTrue(model.waterItem.value.getFlag())
    }

    /** Loads London's weather as the app does and returns the provider the server answered for. */
    private fun nextProvider(requestId: String): String? {
        val request = WeatherManager.buildWeatherRequest("2643743", requestId, null)
        request.clientItem = "test"
        val task = WeatherLoadTask(request)
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        // With LooperMode PAUSED, main-thread work runs only when the test idles the looper, so
        // the task cannot finish without this loop.
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The task's error is the failure message, so a failed load shows its cause.
        assertTrue("${task.error}", task.isSuccess)
        // checkNotNull fails if the load succeeded but left no cache record for this exact
        // request.
        return checkNotNull(WeatherManager.cache.findRecord(request, false)).resolvedProviderId()
    }
}
