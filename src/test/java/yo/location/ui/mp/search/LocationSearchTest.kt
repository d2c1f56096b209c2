package yo.location.ui.mp.search

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.core.location.LocationMonitor
import rs.core.location.LocationTask
import stubs.server.StubServer
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig
import yo.lib.mp.model.YoModel
import yo.test.waitFor

/**
 * The location search screen's controller against the local stand-in server: typed text lists
 * the matching places, and the place picked is added to the locations and becomes current.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LocationSearchTest {
    private lateinit var server: StubServer
    private lateinit var controller: LocationSearchController

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        ServerConfig.init("android1", "test-client")
        ServerConfig.locationServerName = "android1"
        AppBuild.locationManager = YoModel.locationManager
        controller = LocationSearchController()
    }

    @After
    fun tearDown() {
        controller.dispose()
        // The picked place leaves the shared manager with its info (LocationInfos is reset below).
        YoModel.locationManager.removeLocation("gn:3067696")
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        LocationInfos.reset()
        server.stop()
    }

    @Test
    fun aSearchListsSuggestionsAndThePickedPlaceIsAddedAndSelected() {
        val results = mutableListOf<LocationSearchResult>()
        controller.selectionResult.add { results.add(it) }

        controller.onSearchTextChanged("pra")
        waitFor { suggestions().isNotEmpty() }
        val prague = suggestions().single()
        assertEquals("gn:3067696", prague.locationId)
        assertTrue(prague.name.startsWith("Prague"))

        controller.onItemSelected(prague)
        waitFor { results.isNotEmpty() }
        // The main screen hands the result back to the controller.
        controller.applyResult(results.single())

        val manager = YoModel.locationManager
        assertEquals("gn:3067696", manager.selectedId)
        assertTrue(manager.containsId("gn:3067696"))
        assertEquals("Prague", LocationInfos.get("3067696").name)
    }

    @Test
    fun aSearchWithoutMatchesSaysSo() {
        val messages = mutableListOf<String>()
        controller.noResultsMessage.add { messages.add(it) }

        controller.onSearchTextChanged("qqxz")
        waitFor { messages.isNotEmpty() }

        assertTrue(messages.single(), messages.single().contains("qqxz"))
        assertTrue(suggestions().isEmpty())
    }

    @Test
    fun aSecondHomeLookupWhileTheFirstRunsStartsAgain() {
        // The home row shows the home the manager resolves, Oxford on a fresh start.
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"gn:2640729","name":"Oxford","latitude":"51.75","longitude":"-1.26","e_time_zone":"0:00"}}""")))
        // A device location source that has no fix yet.
        YoModel.locationManager.geoLocationMonitor.setLocationService(object : LocationMonitor() {
            override fun createTask(): LocationTask = error("no fix")
        })
        controller.onViewCreated()
        controller.requestHomeLookup()
        // The first detection still waits for a place (it gives up after 10 s).
        controller.requestHomeLookup()
        assertTrue((controller.items.value.first() as LocationItem).removable)
    }

    private fun suggestions() = controller.items.value.filterIsInstance<LocationItem>().filter { it.isSuggestion }
}
