package yo.weather.ui.mp.viewmodel

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.core.util.ParamsBundle
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.weather.WeatherManager
import yo.lib.mp.model.YoModel

/**
 * The forecast source chosen on the weather settings screen is kept (for one location, or for all)
 * and names the provider of the next forecast request.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherSourceChoiceTest {
    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"2643743","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"}}""")))
        YoModel.locationManager.selectLocation("2643743", true)
    }

    @After
    fun tearDown() {
        WeatherManager.setProviderId("forecast", "default")
        LocationInfos.reset()
    }

    @Test
    fun aSourceChosenForOneLocationIsKeptWithItAndUsedForItsNextForecast() {
        val model = ForecastSettingsViewModel()
        model.loadArguments(ParamsBundle().apply { setString("extra_location_id", "2643743") })
        val choice = model.items.first { it.itemId != "default" }
        model.onItemSelected(choice)

        assertFalse(model.applyChanges())
        assertEquals(choice.itemId, LocationInfos.get("2643743").serverInfo.providerFor("forecast"))
        assertNull(WeatherManager.getOverrideProviderId("forecast"))
        assertEquals(choice.itemId, WeatherManager.buildWeatherRequest("2643743", "forecast", null).customUrl)
    }

    @Test
    fun aSourceChosenForAllLocationsBecomesTheOverride() {
        val model = ForecastSettingsViewModel()
        model.loadArguments(null)
        val choice = model.items.last { it.itemId != "default" }
        model.onItemSelected(choice)

        assertFalse(model.applyChanges())
        assertEquals(choice.itemId, WeatherManager.getOverrideProviderId("forecast"))
        assertNull(LocationInfos.get("2643743").serverInfo.providerFor("forecast"))
        assertEquals(choice.itemId, WeatherManager.buildWeatherRequest("2643743", "forecast", null).customUrl)
    }
}
