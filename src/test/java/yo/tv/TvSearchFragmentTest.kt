/*
 * Runs a TV location search end to end. setUp points the app's HTTP traffic at a local StubServer
 * through the JVM proxy properties, marks the device as a TV and registers the suggestion
 * provider. The test submits a query and polls until results arrive. It then clicks the first
 * result and checks the id and name the activity returns. tearDown resets every global that setUp
 * changed, because these values are static and would otherwise leak into later tests.
 */
package yo.tv

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.leanback.widget.ListRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.lib.DeviceProfile
import rs.lib.RsSystemContext
import stubs.server.StubServer
import yo.app.R
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig

/**
 * TV location search: a typed name goes through the TV suggestion provider to the location server
 * (the local stand-in); the place chosen goes back to the caller.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TvSearchFragmentTest {
    /**
     * A fresh server is started for each test in setUp and stopped in tearDown.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        RsSystemContext.initialize(RuntimeEnvironment.getApplication())
        // Port 0 makes the OS pick a free port, and the chosen port is read back with port() for
        // the proxy setting.
        server = StubServer.start(0)
        // Requests that honour the standard http.proxyHost and http.proxyPort properties reach the
        // local server whatever host they name, so the domain set below never needs to resolve.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        ServerConfig.init("android1", "test-client")
        ServerConfig.locationServerName = "android1"
        // This is a static flag, so tearDown sets it back to false.
        DeviceProfile.isTelevision = true
        // Registers the provider under the authority the fragment queries; without this step the
        // suggestion query finds no provider.
        Robolectric.setupContentProvider(TvLocationSuggestionProvider::class.java, TvSearchFragment.SUGGESTION_AUTHORITY)
    }

    @After
    fun tearDown() {
        // The same globals that setUp changed are reset here, and the server is stopped last.
        DeviceProfile.isTelevision = false
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        server.stop()
    }

    @Test
    fun aFoundPlaceGoesBackToTheCaller() {
        val activity = Robolectric.buildActivity(TvSearchActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.search_fragment) as TvSearchFragment

        // The search answers asynchronously. The loop sleeps 25 ms and runs the main looper up to
        // 200 times, so it waits at least about 5 s before the assertion fails.
        fragment.onQueryTextSubmit("Lond")
        var waited = 0
        while (!fragment.hasSearchResults() && waited < 200) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idle()
            waited++
        }
        assertTrue(fragment.hasSearchResults())

        // The test reads the first row and the first item in that row, and expects London there.
        val row = fragment.resultsAdapter.get(0) as ListRow
        val london = row.adapter.get(0) as TvSearchFragment.SearchResult
        assertEquals("London", london.name)
        // Calls the rows fragment's click listener directly, as a tap on the card would; the view
        // arguments are null because only the item and row are used.
        fragment.rowsSupportFragment!!.onItemViewClickedListener.onItemClicked(null, london, null, row)

        // The Robolectric shadow records what the activity passed to setResult. The chosen place
        // must come back as RESULT_OK with its id and name as extras, and the activity must be
        // finishing.
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals("2643743", shadow.resultIntent.getStringExtra("extraLocationId"))
        assertEquals("London", shadow.resultIntent.getStringExtra("extraName"))
        assertTrue(activity.isFinishing)
    }
}
