/*
 * Checks that a weather load reads the cache, downloads when nothing fresh is there, and keeps the
 * reply. Each test builds a request with WeatherManager.buildWeatherRequest, runs a
 * WeatherLoadTask to completion through run(), and then inspects the record in
 * WeatherManager.cache with findRecord. setUp has to run first: it sends HTTP through the local
 * StubServer, sets the root domain and registers the locations being asked for. tearDown undoes
 * that shared global state.
 */
package yo.core.weather

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.core.task.Task2
import stubs.server.StubServer
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.core.options.PrefsStore
import yo.core.weather.cache.ForecastWeatherEntry
import yo.core.server.ServerConfig

/**
 * The weather job: a load reads the cache, downloads from the weather server when it has nothing
 * fresh, and keeps the reply in the cache; the server is the local stand-in, reached through the
 * debug domain setting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class WeatherLoadTaskTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // Port 0 leaves the choice of port to the server. The port it actually got is read back
        // through port() below.
        server = StubServer.start(0)
        // These are standard Java proxy properties, so plain http requests go to the stub server
        // instead of a real host.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port().toString())
        PrefsStore.setUserRootDomain("weatherapp.example")
        ServerConfig.init("android1", "test-client")
        AppBuild.locationManager = LocationManager2()
        // The place must be known to LocationInfos before a request for id 2643743 can load. The
        // fourth test adds Prague the same way.
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"2643743","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"}}""")))
    }

    @After
    fun tearDown() {
        // Clearing these keeps later tests from sending requests to a server that has been
        // stopped.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        PrefsStore.setUserRootDomain(null)
        // This removes the places added in setUp and in the tests, so they do not carry over into
        // the next test.
        LocationInfos.reset()
        server.stop()
    }

    @Test
    fun currentWeatherIsDownloadedOnceAndThenReadFromTheCache() {
        val request = WeatherManager.buildWeatherRequest("2643743", "current", null)
        request.clientItem = "test"
        val task = WeatherLoadTask(request)
        run(task)
        assertTrue("${task.error}", task.isSuccess)
        val record = checkNotNull(WeatherManager.cache.findRecord(request, false))
        assertNull(record.error)
        // The second load is expected to reuse this record. An unchanged recordTime shows that
        // nothing was downloaded again.
        val recordTime = record.recordTime

        val again = WeatherManager.buildWeatherRequest("2643743", "current", null)
        again.clientItem = "test"
        val second = WeatherLoadTask(again)
        run(second)
        assertTrue(second.isSuccess)
        assertEquals(recordTime, checkNotNull(WeatherManager.cache.findRecord(again, false)).recordTime)
    }

    @Test
    fun aForecastIsParsedIntoChainedIntervals() {
        val request = WeatherManager.buildWeatherRequest("2643743", "forecast", null)
        request.clientItem = "test"
        val task = WeatherLoadTask(request)
        run(task)
        assertTrue("${task.error}", task.isSuccess)
        val record = WeatherManager.cache.findRecord(request, false) as ForecastWeatherEntry
        val intervals = record.getIntervals()
        assertTrue(intervals.size > 48)
        // The intervals are chained: each one must start exactly where the one before it ends,
        // with no gap or overlap.
        for (i in 0 until intervals.size - 1) assertEquals(intervals[i + 1].startMs, intervals[i].endMs)
        assertEquals(record.getEndTime(), intervals.last().endMs)
        // The first interval must cover the present, so its start is not after the current time.
        assertTrue(intervals.first().startMs <= System.currentTimeMillis())
        assertTrue(intervals.all { it.weatherData.temperature.isProvided() })
    }

    @Test
    fun anUnknownPlaceGivesAnErrorRecord() {
        // Id 999999999 was never put into LocationInfos. The load still leaves a record in the
        // cache, and that record carries an error.
        val request = WeatherManager.buildWeatherRequest("999999999", "forecast", null)
        request.clientItem = "test"
        run(WeatherLoadTask(request))
        assertNotNull(checkNotNull(WeatherManager.cache.findRecord(request, false)).error)
    }

    @Test
    fun aCopyOfTheRecordKeepsItsDownloadState() {
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"3067696","name":"Prague","latitude":"50.09","longitude":"14.42","e_time_zone":"1:00"}}""")))
        val request = WeatherManager.buildWeatherRequest("3067696", "current", null)
        request.clientItem = "test"
        run(WeatherLoadTask(request))
        val record = checkNotNull(WeatherManager.cache.findRecord(request, false))
        // The flag true is the only difference from the lookup above. The record found this way
        // must still be loaded and unexpired, with the same downloadTime.
        val copy = checkNotNull(WeatherManager.cache.findRecord(request, true))
        assertTrue(copy.isLoaded && !copy.isExpired())
        assertEquals(record.downloadTime, copy.downloadTime)
    }

    /**
     * LooperMode PAUSED runs main-looper callbacks only when idle() is called. The loop therefore
     * pumps the looper every 20 ms until the task finishes or 10 seconds pass. After that, it
     * fails if the task has not finished.
     */
    private fun run(task: Task2) {
        task.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("task did not finish", task.isFinished)
    }
}
