/*
 * Parses stored location JSON into LocationInfo and checks the fields it derives, the write-back
 * through toJsonString, the copy, and lookup in the LocationInfos registry by the different forms
 * of an id. Each test parses the shared district text afresh. The registry is a shared object that
 * put fills, so it is reset after every test and one test's entries cannot be seen by the next.
 */
package yo.core.location

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocationInfoTest {
    /**
     * In this fixture the server id "524901" becomes the id "gn:524901", "e_time_zone" "3:00"
     * becomes 3 hours, the two season_map entries become two seasons, and the landscape's "v"
     * string becomes the version number 9.
     */
    private val district = """{"landscape":"my.valley","name":"Home",
        "server":{"id":"524901","name":"Moscow","path":"2017370/524894/524901","latitude":"55.75","longitude":"37.62",
        "e_time_zone":"3:00","season_map":"03.15:spring/06.01:summer","city":"2643743","e_digest":"d1",
        "landscapes":{"l":[{"id":"640","v":"9","name":"Tower"}]}}}"""

    @After
    fun reset() = LocationInfos.reset()

    @Test
    fun storedLocationIsReadAndWrittenBack() {
        val info = checkNotNull(LocationInfo.parse(district))
        assertEquals("gn:524901", info.id)
        assertEquals("Home", info.name)
        assertEquals("my.valley", info.landscapeId)
        assertEquals(3f, info.timeZone)
        assertTrue(info.serverInfo.isDistrict)
        assertTrue(info.isRussia())
        assertFalse(info.isForeignCountry())
        assertEquals(9, info.serverInfo.landscapeItems!![0].version)
        assertEquals(2, info.getClimate()!!.seasons.size)

        // Setting a provider is expected to mark the info's state as fully changed; the round trip
        // below must then keep that provider.
        info.setProviderId("forecast", "foreca")
        assertTrue(info.state.all)
        val again = checkNotNull(LocationInfo.parse(info.toJsonString()))
        assertEquals(info.id, again.id)
        assertEquals("foreca", again.serverInfo.providerFor("forecast"))
        // Only the "forecast" provider was set, so "current" has none.
        assertNull(again.serverInfo.providerFor("current"))
        assertEquals("2643743", again.serverInfo.cityId)
        // "-5:30" reads as -5.5: the sign applies to the whole value, and the 30 minutes add half
        // an hour to the 5 hours.
        assertEquals(-5.5f, CityLink.parseTimeZone("-5:30"))
        // Without a "server" block, parse returns null instead of a partial info.
        assertNull(LocationInfo.parse("""{"landscape":"x"}"""))
    }

    @Test
    fun aCopyKeepsTheStationDistance() {
        val info = checkNotNull(LocationInfo.parse("""{"server":{"id":"2643743","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"},
            "station":{"id":"EGLC","name":"City","type":"metar","distance":"7.5"}}"""))
        assertEquals(7.5f, info.stationInfo!!.distance)
        // copy carries the station block over, including its parsed distance of 7.5.
        assertEquals(7.5f, info.copy().stationInfo!!.distance)
    }

    @Test
    fun locationsAreFoundByAnyFormOfTheirId() {
        val info = checkNotNull(LocationInfo.parse(district))
        LocationInfos.put(info)
        assertNotNull(LocationInfos.find("524901"))
        assertNotNull(LocationInfos.find("gn 524901"))
        // "#home" is never stored under that name, so find misses it; normalize leaves such a name
        // unchanged.
        assertNull(LocationInfos.find("#home"))
        assertEquals("524901", GeoIds.denormalize("gn:524901"))
        assertEquals("", GeoIds.normalize(null))
        assertEquals("#home", GeoIds.normalize("#home"))
        // Unlike find, which returns null, get throws IllegalStateException for an unknown id; the
        // empty catch is the passing path.
        try {
            LocationInfos.get("gn:1")
            throw AssertionError("get of an unknown id must throw")
        } catch (e: IllegalStateException) {
        }
    }
}
