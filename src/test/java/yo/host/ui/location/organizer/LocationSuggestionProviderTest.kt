package yo.host.ui.location.organizer

import android.app.Application
import android.database.Cursor
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.lib.RsSystemContext
import stubs.server.StubServer
import yo.core.options.PrefsStore
import yo.core.server.ServerConfig

/**
 * The system search asks the provider for location suggestions: the provider asks the location
 * server (the local stand-in) and turns its answer into suggestion rows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationSuggestionProviderTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        RsSystemContext.initialize(RuntimeEnvironment.getApplication())
        // The server is started with 0 and its port() is then read for the proxy setting, so the
        // proxy always follows the port the server reports.
        server = StubServer.start(0)
        // The proxy system properties send the app's plain-HTTP requests to the local server,
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        ServerConfig.init("android1", "test-client")
        ServerConfig.locationServerName = "android1"
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        server.stop()
    }

    /**
     * The !! fails the test at once if the provider returns a null cursor.
     */
    private fun query(authority: String, text: String): Cursor =
        LocationSuggestionProvider().query(
            Uri.parse("content://$authority/search_suggest_query/$text"), null, null, null, null)!!

    @Test
    fun aTypedNameGivesTheServersPlacesAsSuggestions() {
        val cursor = query("yo.app.search", "Lond")

        assertTrue(cursor.moveToFirst())
        assertEquals("2643743", cursor.getString(cursor.getColumnIndexOrThrow("_id")))
        assertEquals("London", cursor.getString(cursor.getColumnIndexOrThrow("suggest_text_1")))
        // The region and country follow the name in the server's value.
        assertEquals("England, United Kingdom", cursor.getString(cursor.getColumnIndexOrThrow("suggest_text_2")))
        assertTrue(cursor.getString(cursor.getColumnIndexOrThrow("suggest_intent_data")).contains("\"geoname_id\":\"2643743\""))
    }

    @Test
    fun nothingFoundGivesOneRowThatSaysSoButNoneOnTv() {
        val cursor = query("yo.app.search", "Zzyzx")
        // Unknown text still gives exactly one row: its intent data is "error" and its first line
        // contains the lower-cased query. The TV authority gets an empty cursor instead.
        assertEquals(1, cursor.count)
        cursor.moveToFirst()
        assertEquals("error", cursor.getString(cursor.getColumnIndexOrThrow("suggest_intent_data")))
        assertTrue(cursor.getString(cursor.getColumnIndexOrThrow("suggest_text_1")).contains("Zzyzx".lowercase()))

        assertEquals(0, query("yo.app.tv.search", "Zzyzx").count)
    }

    @Test
    fun oneOrTwoLettersAskNothing() {
        // A two-letter query gives an empty cursor, while the four-letter "Lond" above returns
        // places.
        assertEquals(0, query("yo.app.search", "Lo").count)
    }
}
