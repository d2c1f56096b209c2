/*
 * Reads server JSON into CurrentWeather and checks the values it derives: the weather factor, the
 * icon name and the wind flag. It also checks the precipitation lines, error handling and the
 * write-and-read round trip. The weather helper builds a fresh object for each text, and one test
 * updates that object a second time to show the error clearing. The unit-system test sets the
 * global system to metric and sets it back afterward.
 */
package yo.core.weather

import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.json.JsonUtil
import rs.core.unit.UnitSystems

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CurrentWeatherJsonTest {
    /**
     * The cast throws if the text is not a JSON object.
     */
    private fun weather(text: String): CurrentWeather {
        val w = CurrentWeather()
        w.updateFromJson(JsonUtil.parse(text) as JsonObject)
        return w
    }

    @Test
    fun serverWeatherIsRead() {
        val w = weather(
            """{"temperature":{"value":"-3.5"},"humidity":{"value":"0.8"},
               "sky":{"clouds":{"value":"overcast"},"precipitation":{"type":"snow","intensity":"heavy"}},
               "wind":{"speed":{"value":"12"},"direction":{"value":"270"}},
               "provider":{"id":"metar"},"station":{"id":"EGTK"},"updateTime":{"value":"2024-01-02T03:04:05Z"}}"""
        )
        assertTrue(w.hasWeather)
        assertNull(w.getError())
        assertEquals(-3.5f, w.temperature.value)
        assertEquals("metar", w.providerId)
        assertEquals("EGTK", w.getStationId())
        assertTrue(w.sky.clouds.isOvercast())
        assertTrue(w.sky.precipitation.isSnow())
        // A wind speed of 12 is expected not to count as windy.
        assertTrue(w.isWindy.not())
        // Overcast with heavy snow gives a factor of 0.6, while snow under a partly cloudy sky
        // keeps 1.0 (next test).
        assertEquals(0.6f, w.getWeatherFactor())
        assertEquals("heavySnow", WeatherIconPicker().pickIconName(w))
    }

    @Test
    fun snowUnderABrokenSkyKeepsTheFullWeatherFactor() {
        val w = weather("""{"sky":{"clouds":{"value":"partlyCloudy"},"precipitation":{"type":"snow"}}}""")
        assertEquals(1.0f, w.getWeatherFactor())
    }

    @Test
    fun theInspectorLinesGiveTheAmountThatFalls() {
        // The unit system is global, so the current one is saved and set back at the end; metric
        // gives amounts in mm.
        val system = UnitSystems.currentSystem.id
        UnitSystems.setCurrentSystem("metric")
        val snow = weather("""{"sky":{"precipitation":{"type":"snow","amount":"2.5"}}}""")
        assertEquals("Precipitation 2.5 mm", WeatherText.formatPrecipitation(snow))
        assertEquals("Snowfall 2.5 mm", WeatherText.formatSnowfall(snow))
        val rain = weather("""{"sky":{"precipitation":{"type":"rain","amount":"1"}}}""")
        // Rain with an amount gives a snowfall of 0.0 mm, while rain with no amount gives "?" for
        // the precipitation.
        assertEquals("Snowfall 0.0 mm", WeatherText.formatSnowfall(rain))
        val unknown = weather("""{"sky":{"precipitation":{"type":"rain"}}}""")
        assertEquals("Precipitation ?", WeatherText.formatPrecipitation(unknown))
        UnitSystems.setCurrentSystem(system)
    }

    @Test
    fun errorReplyClearsWeatherButKeepsTheError() {
        val w = weather("""{"error":{"id":"locationNotFound","message":"Unknown location"}}""")
        assertFalse(w.hasWeather)
        assertEquals("locationNotFound", w.getError()?.id)

        // An error next to real values keeps hasWeather true; the next update without an error
        // clears it.
        val partial = weather("""{"temperature":{"value":"10"},"error":{"id":"stale"}}""")
        assertTrue(partial.hasWeather)
        assertEquals("stale", partial.getError()?.id)
        partial.updateFromJson(JsonUtil.parse("""{"temperature":{"value":"11"}}""") as JsonObject)
        assertNull(partial.getError())
    }

    @Test
    fun writtenWeatherReadsBack() {
        val w = weather("""{"temperature":{"value":"21"},"sky":{"clouds":{"value":"clear"}},"wind":{"speed":{"value":"3"}}}""")
        val map = LinkedHashMap<String, kotlinx.serialization.json.JsonElement>()
        w.putInto(map)
        // The map is turned into JSON text and parsed into a new object, so only what putInto
        // wrote carries over.
        val copy = weather(JsonUtil.toJson(JsonObject(map)))
        assertEquals(21f, copy.temperature.value)
        assertEquals("clear", copy.sky.clouds.value)
        assertEquals(3f, copy.wind.speed.value)
    }

    @Test
    fun aReadValueKeepsItsError() {
        // An "error" inside a value block stays on that value, next to its number.
        val w = weather("""{"temperature":{"value":"10","error":"stale"}}""")
        assertEquals(10f, w.temperature.value)
        assertEquals("stale", w.temperature.error)
    }
}
