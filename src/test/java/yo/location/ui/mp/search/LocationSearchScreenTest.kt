package yo.location.ui.mp.search

import android.app.Application
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import stubs.server.StubServer
import yo.app.R
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.view.LocationSearchView
import yo.test.waitFor

/**
 * The location search screen: text typed into its editor lists the stand-in server's matching
 * place in the list, and the place picked there is added to the locations.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LocationSearchScreenTest {
    private lateinit var server: StubServer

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
        // The search lists the home location first, as the app always has one.
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"2643743","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"}}""")))
        YoModel.locationManager.homeLocationId = "2643743"
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        YoModel.locationManager.homeLocationId = null
        // The infos stay: the location managers' pending writes read them after this test.
        server.stop()
    }

    @Test
    fun typedTextListsThePlaceAndThePickedPlaceIsAdded() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java)
        host.get().setTheme(R.style.AppBaseTheme)
        val activity = host.setup().get()
        val fragment = LocationSearchFragment.newInstance(false, false)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val results = mutableListOf<LocationSearchResult>()
        fragment.viewModel.selectionResult.add { results.add(it) }

        val searchView = activity.findViewById<LocationSearchView>(R.id.location_search_view)
        activity.findViewById<EditText>(R.id.location_search_editor).setText("pra")
        val list = activity.findViewById<RecyclerView>(R.id.location_search_list)
        waitFor { suggestions(fragment).isNotEmpty() && (list.adapter?.itemCount ?: 0) > 0 }
        val prague = suggestions(fragment).single()
        assertEquals("gn:3067696", prague.locationId)
        assertEquals(fragment.viewModel.items.value.size, searchView.itemCount)

        // The row's button picks the place.
        searchView.searchViewItemCallback.select(prague)
        waitFor { results.isNotEmpty() }
        fragment.viewModel.applyResult(results.single())
        assertTrue(YoModel.locationManager.containsId("gn:3067696"))
        assertEquals("gn:3067696", YoModel.locationManager.selectedId)
    }

    private fun suggestions(fragment: LocationSearchFragment) =
        fragment.viewModel.items.value.filterIsInstance<LocationItem>().filter { it.isSuggestion }
}
