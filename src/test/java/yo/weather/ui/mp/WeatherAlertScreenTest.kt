package yo.weather.ui.mp

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.serialization.json.JsonObject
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
import org.robolectric.annotation.LooperMode
import rs.core.Platform
import rs.core.json.JsonUtil
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.server.ServerConfig
import yo.core.weather.WeatherManager
import yo.core.weather.cache.CurrentWeatherEntry
import yo.core.weather.cache.WeatherCache
import yo.lib.mp.model.YoModel
import java.io.File
import yo.test.waitFor

/**
 * The alert screen, opened from the location's alert list (which marks the alerts read) for one of
 * its alerts, shows that alert from the location's cached current weather (title, text, guidance,
 * source).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@LooperMode(LooperMode.Mode.PAUSED)
class WeatherAlertScreenTest {
    private val locationId = "2643743"

    @Before
    fun setUp() {
        Platform.attachContext(RuntimeEnvironment.getApplication())
        // As the host does at start: the server names and the location manager the requests read.
        ServerConfig.init("android1", "test-client")
        AppBuild.locationManager = YoModel.locationManager
        LocationInfos.put(checkNotNull(LocationInfo.parse(
            """{"server":{"id":"$locationId","name":"London","latitude":"51.51","longitude":"-0.13","e_time_zone":"0:00"}}""")))
    }

    @After
    fun tearDown() {
        LocationInfos.reset()
    }

    @Test
    fun theAlertOfTheCachedReportIsShownAndMarkedRead() {
        cacheCurrentWeatherWithAlerts(
            """{"alertReport":{"provider":{"id":"noaa","name":"NOAA"},"alerts":[
              {"id":"a1","title":"Gale warning","severity":"severe","description":"Gusts up to 90 km/h.",
               "instruction":"Stay indoors.","onset":"2020-01-01T00:00:00Z","expires":"2099-01-01T00:00:00Z"},
              {"id":"a2","title":"Frost","severity":"minor","description":"Ground frost.",
               "onset":"2020-01-01T00:00:00Z","expires":"2099-01-01T00:00:00Z"}]}}""")

        // The location's alert list, as the main screen's alerts button opens it; its row opens the alert.
        val intent = Intent(RuntimeEnvironment.getApplication(), WeatherAlertListActivity::class.java)
            .putExtra("abstractId", locationId)
        val alertList = Robolectric.buildActivity(WeatherAlertListActivity::class.java, intent).setup().get()
        val rows = alertList.findViewById<RecyclerView>(R.id.list)
        waitFor { rows.childCount == 2 }
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.title).text.toString() == "Gale warning" }.performClick()
        val opened = checkNotNull(shadowOf(alertList).nextStartedActivity)
        assertEquals(WeatherAlertActivity::class.java.name, opened.component?.className)
        val activity = Robolectric.buildActivity(WeatherAlertActivity::class.java, opened).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        waitFor { activity.findViewById<TextView>(R.id.title)?.text?.isNotEmpty() == true }

        assertEquals("Gale warning", text(R.id.title))
        assertEquals("Gusts up to 90 km/h.", text(R.id.dividerColor))
        assertEquals("Stay indoors.", text(R.id.textSmall))
        assertEquals("NOAA", text(R.id.iconSmall))
        assertEquals("NOAA", text(R.id.source_name))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.source_link).visibility)

        val store = WeatherManager.providerSettings
        val request = WeatherManager.createWeatherRequest(locationId, "current")
        val record = checkNotNull(WeatherManager.cache.findRecord(request, false))
        val alerts = checkNotNull((record as CurrentWeatherEntry).getAlertReport()).alerts
        // The list marked its alerts read.
        assertTrue(alerts.all { store.getOrAddAlert(it).getRead() })
    }

    /**
     * Stores the reply as the weather cache keeps a downloaded record, in its file.
     */
    private fun cacheCurrentWeatherWithAlerts(reply: String) {
        val request = WeatherManager.createWeatherRequest(locationId, "current")
        val locationId = request.getResolvedId()
        val providerId = request.getServerUrl()
        val record = WeatherCache.createRecord(locationId, "current", providerId, JsonUtil.parse(reply) as JsonObject, null)
        val dir = File(WeatherManager.cache.directory)
        dir.mkdirs()
        val key = "$locationId/current/$providerId"
        File(dir, key.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json").writeText(JsonUtil.toJson(record.writeJson()))
    }
}
