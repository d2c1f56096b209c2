/*
 * Opens weather alerts from the main screen and checks how they are shown. The test waits for the
 * home's current-weather record in the cache and writes a two-alert report into it. It then
 * follows the activities the screen starts: the alert list, then a single alert, each built from
 * the intent the previous screen recorded. It also opens an alert id that is missing from the
 * report. Finally it checks that an alert which began a minute ago is live.
 */
package yo.weather.ui.mp

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import rs.core.json.JsonUtil
import rs.core.time.TimeUtil
import yo.core.weather.WeatherManager
import yo.core.weather.alert.WeatherAlert
import yo.core.weather.cache.CurrentWeatherEntry
import yo.host.ui.landscape.MainScreenHostTest
import yo.weather.ui.mp.viewmodel.AlertItemViewModel

/**
 * The weather alerts, opened from the main screen's warning button (MainScreenCommands.showAlerts:
 * the home's current weather has two alerts): the list marks them read, and its row opens the
 * alert, shown with its title, text, guidance and source.
 */
class WeatherAlertHostRun : MainScreenHostTest() {
    @Test
    fun theAlertsOfTheHomesWeatherOpenFromTheMainScreen() {
        // Starts the main screen, whose panel controller opens the alerts below.
        val fragment = startMainScreen()
        // The home's current weather as loaded, with the alerts its reply would carry.
        val request = WeatherManager.createWeatherRequest(HOME, "current")
        // The record appears once the home's current weather has loaded. The cast fails if the
        // cache holds another entry type.
        settle { WeatherManager.cache.findRecord(request, false) != null }
        val record = WeatherManager.cache.findRecord(request, false) as CurrentWeatherEntry
        // Adds two alerts. Both expire far in the future, so both are current; only a1 has an
        // instruction.
        record.readAlertReport(JsonUtil.parse(
            """{"alertReport":{"provider":{"id":"noaa","name":"NOAA"},"alerts":[
              {"id":"a1","title":"Gale warning","severity":"severe","description":"Gusts up to 90 km/h.",
               "instruction":"Stay indoors.","onset":"2020-01-01T00:00:00Z","expires":"2099-01-01T00:00:00Z"},
              {"id":"a2","title":"Frost","severity":"minor","description":"Ground frost.",
               "onset":"2020-01-01T00:00:00Z","expires":"2099-01-01T00:00:00Z"}]}}""") as JsonObject)

        // showAlerts starts the list activity. The Robolectric shadow records the intent, and
        // nextStartedActivity returns it and removes it.
        fragment.panelController.showAlerts(HOME)
        val listIntent = checkNotNull(shadowOf(main).nextStartedActivity)
        val alertList = Robolectric.buildActivity(WeatherAlertListActivity::class.java, listIntent).setup().get()
        val rows = alertList.findViewById<RecyclerView>(R.id.list)
        // Waits until the list has bound one row for each of the two alerts.
        settle { rows.childCount == 2 }
        assertEquals(View.VISIBLE, alertList.findViewById<View>(R.id.subtitle).visibility)
        // Opening the list marks every alert in the report as read in the provider settings.
        assertTrue(checkNotNull(record.getAlertReport()).alerts.all { WeatherManager.providerSettings.getOrAddAlert(it).getRead() })
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.title).text.toString() == "Gale warning" }.performClick()
        // Builds the single-alert activity from the intent that the Gale warning row's click
        // started.
        val activity = Robolectric.buildActivity(WeatherAlertActivity::class.java, shadowOf(alertList).nextStartedActivity).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // The alert view fills in after the activity is set up, so the test waits for a non-empty
        // title.
        settle { activity.findViewById<TextView>(R.id.title)?.text?.isNotEmpty() == true }

        // Each view holds a different part of the alert: the description is under dividerColor,
        // the instruction under textSmall, and the provider name under both iconSmall and
        // source_name.
        assertEquals("Gale warning", text(R.id.title))
        assertEquals("Gusts up to 90 km/h.", text(R.id.dividerColor))
        assertEquals("Stay indoors.", text(R.id.textSmall))
        assertEquals("NOAA", text(R.id.iconSmall))
        assertEquals("NOAA", text(R.id.source_name))
        // The provider in the report has no link, so the source link stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.source_link).visibility)

        // An alert no longer in the report opens with its source only.
        val gone = Robolectric.buildActivity(WeatherAlertActivity::class.java, Intent(app, WeatherAlertActivity::class.java)
            .putExtra("abstractId", HOME).putExtra("alertId", "gone")).setup().get()
        // The id "gone" is not in the report, yet the provider name still shows.
        settle { gone.findViewById<TextView>(R.id.iconSmall).text.isNotEmpty() }
        assertEquals("NOAA", gone.findViewById<TextView>(R.id.iconSmall).text.toString())

        // An alert that began a minute ago (earlier today) and still runs is live.
        val now = System.currentTimeMillis()
        // The alert begins 60 000 ms (one minute) before now and ends 7 200 000 ms (two hours)
        // after it.
        val recent = checkNotNull(WeatherAlert.fromJson("gn:2640729", JsonUtil.parse("""{"id":"a3","title":"Fog",
            "onset":"${TimeUtil.formatIso(now - 60_000)}","ends":"${TimeUtil.formatIso(now + 7_200_000)}"}""") as JsonObject))
        // Since now lies between the onset and the end, isLive must return true.
        assertTrue(AlertItemViewModel(recent).isLive())
    }
}
