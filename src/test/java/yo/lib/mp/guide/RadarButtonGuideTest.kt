/*
 * Checks that RadarButtonGuide.isFirstShowAllowed() returns true once the model has loaded, a
 * place is selected and a forecast for that place sits in the weather cache. The test first wires
 * the platform context and the location manager and installs a remote config with the radar button
 * switched on. It then starts the options and model loads and pumps the main looper until both
 * finish. Next it writes a cache file in the shape the weather cache reads and loads it back. Only
 * then does it set the remind counter and ask the guide.
 */
package yo.lib.mp.guide

import android.app.Application
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.core.Platform
import rs.core.json.JsonUtil
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.options.GeneralOptions
import yo.core.weather.WeatherManager
import yo.core.weather.cache.WeatherCache
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.loadedRemoteConfig

/** The radar button guide's launch check, on a loaded model whose selected place has a forecast. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RadarButtonGuideTest {
    /**
     * The place is parsed from server-style JSON, and checkNotNull fails the test right here if
     * parsing returns null.
     */
    private val reykjavik = checkNotNull(LocationInfo.parse(
        """{"server":{"id":"gn:3413829","name":"Reykjavik","latitude":"64.14","longitude":"-21.9","e_time_zone":"0:00"}}"""))

    @Test
    fun theGuideIsAllowedWhenTheForecastIsAlreadyLoaded() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        AppBuild.locationManager = YoModel.locationManager
        // The config from loadedRemoteConfig answers "true" for show_radar_button and nothing for
        // other keys, so every other setting keeps the app default.
        YoModel.remoteConfig = loadedRemoteConfig(mapOf("show_radar_button" to "true"))
        YoModel.options.loadTask?.start()
        YoModel.buildAsyncAccess().post { }
        // Runs at most 400 rounds. Each round advances the main looper by 50 ms of virtual time
        // and sleeps 20 ms of real time so background loads can post back, giving about 8 s of
        // wall clock in total.
        for (i in 0 until 400) {
            if (YoModel.loadTask.isFinished && YoModel.options.isLoaded()) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // The place is put into LocationInfos before its id becomes the selected one.
        LocationInfos.put(reykjavik)
        YoModel.locationManager.selectedId = reykjavik.id
        // Reykjavik's forecast as the main screen loaded it into the weather cache.
        val request = WeatherManager.buildWeatherRequest(reykjavik.id, "forecast", null)
        // The record is keyed by the request's resolved id, request id and server URL, and holds
        // two hourly intervals.
        val record = WeatherCache.createRecord(request.getResolvedId(), request.getRequestId(), request.getServerUrl(),
            JsonUtil.parse("""{"weather":{"intervals":{"finish":"2024-01-02T02:00:00Z","interval":[
                {"start":"2024-01-02T00:00:00Z","temperature":{"value":"1"}},
                {"start":"2024-01-02T01:00:00Z","temperature":{"value":"2"},"finish":"2024-01-02T02:00:00Z"}]}}}""") as JsonObject, null)
        // The file name joins the three request parts with "/" and then turns every character
        // other than letters, digits, ".", "_" and "-" into "_". For example, "a/b:c" becomes
        // "a_b_c.json".
        val key = request.getResolvedId() + "/" + request.getRequestId() + "/" + request.getServerUrl()
        val file = File(WeatherManager.cacheDirectory, key.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")
        // mkdirs keeps writeText from failing when the cache directory does not exist yet.
        file.parentFile.mkdirs()
        file.writeText(JsonUtil.toJson(record.writeJson()))
        // The cache reads the record back using the same three parts the file key was built from.
        WeatherManager.cache.load(request.getResolvedId(), request.getRequestId(), request.getServerUrl())
        GeneralOptions.radar_button_guide_remind_counter = 2

        assertTrue(RadarButtonGuide.isFirstShowAllowed())
    }
}
