/*
 * Checks how LocationManager2 resolves "#home", how a place found by geolocation replaces the set
 * home while geolocation is on, and how the manager keeps the recents and favorites lists. It also
 * covers selection and removal, and hands info loads to an installed downloader. Each test builds
 * its own manager. The Platform context is attached before each test, and LocationInfos is reset
 * after it, because the infos from place() go into that shared registry.
 */
package yo.core.location

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocationManagerTest {
    /**
     * Builds a minimal info with only a server block at fixed coordinates and zone; checkNotNull
     * fails the test if the text does not parse.
     */
    private fun place(id: String, name: String) = checkNotNull(LocationInfo.parse(
        """{"server":{"id":"$id","name":"$name","latitude":"51.5","longitude":"-0.12","e_time_zone":"0:00"}}"""))

    @Before
    fun attach() = Platform.attachContext(RuntimeEnvironment.getApplication())

    @After
    fun reset() = LocationInfos.reset()

    @Test
    fun homeIsTheFixedOneUntilGeolocationFindsAPlace() {
        val manager = LocationManager2()
        // A first start has found no home: "#home" is Oxford, which every load adds.
        assertEquals("gn:2640729", manager.resolveId("#home"))
        assertNull(manager.findHomeLocationId())
        manager.homeLocationId = "gn:2643743"
        assertEquals("gn:2643743", manager.resolveId("#home"))
        // A bare number resolves to its "gn:" form.
        assertEquals("gn:524901", manager.resolveId("524901"))

        val found = place("2988507", "Paris")
        LocationInfos.put(found)
        manager.isGeoLocationEnabled = true
        // While geolocation is on, the monitor's reported place becomes the home and its
        // coordinates become geoLocation; it is also recorded as visited.
        manager.geoLocationMonitor.onLocationInfoKnown(48.85, 2.35, Double.NaN, 50f, found)
        assertEquals("gn:2988507", manager.resolveId("#home"))
        assertEquals(48.85, manager.geoLocation.latitude, 0.0)
        assertEquals(listOf("gn:2988507"), manager.geoLocationMonitor.visitedLocations)

        // With geolocation off, the home falls back to the homeLocationId set by hand earlier.
        manager.isGeoLocationEnabled = false
        assertEquals("gn:2643743", manager.homeId)
    }

    @Test
    fun theFirstPlaceFoundBecomesTheHomeAndIsAnnounced() {
        val manager = LocationManager2()
        val changes = ArrayList<LocationFilterState>()
        // Each change's delta is cast to LocationFilterState; the cast throws if the manager
        // reports any other kind of delta.
        manager.onChange.add { changes.add(it.delta as LocationFilterState) }
        val found = place("2643743", "London")
        LocationInfos.put(found)

        // With no home yet, the first current location becomes the home, and exactly one change
        // with isHome set is fired.
        manager.currentLocationInfo = found
        assertEquals("gn:2643743", manager.homeId)
        assertEquals(found, manager.home)
        assertEquals(1, changes.size)
        assertTrue(changes[0].isHome)
    }

    @Test
    fun aLocationIsSelectedByIdAndDroppedWithItsHome() {
        val manager = LocationManager2()
        manager.addAll(listOf("524901", "2643743"), false)
        // Adding "gn:524901" again does not duplicate it or move it; the recents keep their first
        // order.
        manager.addAll(listOf("gn:524901"), true)
        assertEquals(listOf("gn:524901", "gn:2643743"), manager.recentIds)

        manager.selectLocation("2643743", true)
        assertEquals("gn:2643743", manager.selectedId)
        manager.homeLocationId = "gn:2643743"
        // Removing the location that is also the home clears homeLocationId, and the selection
        // falls back to "#home".
        manager.removeLocation("2643743")
        assertEquals(listOf("gn:524901"), manager.recentIds)
        assertNull(manager.homeLocationId)
        assertEquals("#home", manager.selectedId)
    }

    @Test
    fun infoLoadsGoToTheInstalledDownloader() {
        val manager = LocationManager2()
        val asked = ArrayList<String>()
        manager.setLocationInfoDownloader(object : LocationCallback2() {
            override fun onLocationResult(locationId: String, errorMessage: String) {
                asked.add("$locationId/$errorMessage")
            }
        })
        // load turns "524901" into "gn:524901" before calling the downloader, and passes its
        // second argument on as the errorMessage parameter.
        manager.getInfoLoader().load("524901", "checkDigestChange")
        assertEquals(listOf("gn:524901/checkDigestChange"), asked)
    }

    @Test
    fun aLocationUsedAgainGoesToTheTopAndAnUndoneRemovalComesBackInPlace() {
        val manager = LocationManager2()
        manager.addAll(listOf("524901", "2643743", "2988507"), false)
        manager.setFavorite("2643743", true)
        // addRecent of an id already in the list moves it to the front: [524901, 2643743, 2988507]
        // becomes [2643743, 524901, 2988507].
        manager.addRecent("2643743")
        assertEquals(listOf("gn:2643743", "gn:524901", "gn:2988507"), manager.getRecents())
        assertTrue(manager.isFavorite("gn:2643743"))

        manager.removeRecent(1)
        manager.insertRecent(1, "524901")
        // Index 7 is past the end of the three-item list, so the id is appended last.
        manager.insertRecent(7, "5128581")
        assertEquals(listOf("gn:2643743", "gn:524901", "gn:2988507", "gn:5128581"), manager.getRecents())
    }
}
