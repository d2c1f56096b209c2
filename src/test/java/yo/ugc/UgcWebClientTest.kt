/*
 * Sends a user weather report through UgcWebClient to a local StubServer and checks the Boolean
 * passed to the client's callback. The JVM proxy properties route the request to the server. The
 * send helper then polls the main looper until the callback fires or 10 s pass.
 */
package yo.ugc

import android.app.Application
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.StubServer
import yo.core.server.ServerConfig

/**
 * A user weather report goes to the local stand-in server and its outcome comes back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UgcWebClientTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // Port 0 lets the OS choose a free port, which the proxy properties then use.
        server = StubServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        ServerConfig.baseUrl = "http://"
        ServerConfig.overrideDomain = "weatherapp.example"
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        // The domain override is cleared in tearDown so it does not carry over into other tests.
        ServerConfig.overrideDomain = null
        server.stop()
    }

    @Test
    fun reportIsSent() {
        // The server accepts a report of "rain", so the callback receives true.
        assertEquals(true, send("rain"))
    }

    @Test
    fun refusedReportIsReportedAsFailed() {
        // The server refuses "fog", so the callback receives false rather than never firing.
        assertEquals(false, send("fog"))
    }

    /**
     * Returns null if no callback arrives within 10 s, which makes the caller's assertEquals fail.
     */
    private fun send(weather: String): Boolean? {
        // Formats the observation time in UTC to whole seconds, with a literal Z suffix.
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val fields = mapOf(
            "weather" to weather,
            "lat" to "51.5074",
            "lon" to "-0.1278",
            "utc_observed" to utc.format(Date()),
            "cid" to "stub-client"
        )
        var result: Boolean? = null
        val client = UgcWebClient()
        // The callback stores the outcome, and the loop below polls for it.
        client.callback = { result = it }
        client.postWeather(fields)
        val deadline = System.currentTimeMillis() + 10_000
        // Each round runs the main looper and then sleeps 20 ms, so a callback posted to the main
        // thread gets delivered.
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result
    }
}
