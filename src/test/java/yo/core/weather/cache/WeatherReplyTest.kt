/*
 * Builds cache records straight from reply JSON with WeatherCache.createRecord, with no network
 * involved. It checks how a forecast reply becomes intervals and how error replies become records.
 */
package yo.core.weather.cache

import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.core.json.JsonUtil
import rs.core.time.TimeUtil

class WeatherReplyTest {
    /**
     * This throws a ClassCastException if the text does not parse to a JSON object.
     */
    private fun reply(text: String) = JsonUtil.parse(text) as JsonObject

    @Test
    fun forecastIntervalsAreChainedUpToTheFinish() {
        // The three intervals start at 00:00, 01:00 and 02:00, and the finish is 03:00. The 01:00
        // interval, marked unknown, is dropped and the first is extended. The result is two
        // intervals: 00:00–02:00 and 02:00–03:00.
        val record = WeatherCache.createRecord("gn:2643743", "forecast", "yrno", reply(
            """{"weather":{"provider":{"id":"yrno"},"updateTime":{"value":"2024-01-02T00:00:00Z"},
               "intervals":{"finish":"2024-01-02T03:00:00Z","interval":[
                 {"start":"2024-01-02T00:00:00Z","temperature":{"value":"1"},
                  "sky":{"precipitation":{"type":"rain","amount":{"value":"0.5"}}}},
                 {"start":"2024-01-02T01:00:00Z","unknown":"true"},
                 {"start":"2024-01-02T02:00:00Z","temperature":{"value":"3"},"finish":"2024-01-02T03:00:00Z"}]}}}"""), null)
        record as ForecastWeatherEntry
        assertNull(record.error)
        assertTrue(record.isLoaded)
        assertEquals(WeatherCache.FORECAST_EXPIRE_AGE_SEC, record.expireAgeSec)
        assertEquals("yrno", record.resolvedProviderId())

        val intervals = record.getIntervals()
        assertEquals(2, intervals.size)
        val first = intervals[0]
        val last = intervals[1]
        assertEquals(last.startMs, first.endMs)
        assertEquals(TimeUtil.parseTime("2024-01-02T03:00:00Z"), last.endMs)
        assertEquals(last.endMs, record.getEndTime())
        assertEquals(0.5f, first.weatherData.sky.precipitation.amount)
        // Only an amount of 0.5 is given in the reply. The intensity "light" is derived from that
        // amount.
        assertEquals("light", first.weatherData.sky.precipitation.intensity)
        assertEquals(3f, last.weatherData.temperature.value)

        val again = WeatherCache.newRecord("gn:2643743", "forecast", "yrno")
        // Writing the record's JSON and reading it into a fresh record must keep both intervals
        // and their data.
        again.readJson(record.writeJson())
        assertEquals(2, (again as ForecastWeatherEntry).getIntervals().size)
        assertEquals(0.5f, again.getIntervals()[0].weatherData.sky.precipitation.amount)
    }

    @Test
    fun anErrorReplyGivesARecordWithItsErrorAndAShortLife() {
        val record = WeatherCache.createRecord("gn:1", "current", "metar",
            reply("""{"error":{"id":"locationNotFound","message":"Unknown location"}}"""), null)
        assertEquals("locationNotFound", record.error?.id)
        assertFalse(record.isLoaded)
        assertEquals(WeatherCache.ERROR_EXPIRE_AGE_SEC, record.expireAgeSec)

        // An empty reply has neither weather nor an error object. It still gives an error record,
        // with the id "error".
        val empty = WeatherCache.createRecord("gn:1", "forecast", "yrno", reply("{}"), null)
        assertEquals("error", empty.error?.id)
    }
}
