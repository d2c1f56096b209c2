package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextClock
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.core.location.LocationInfos
import yo.host.HostApp
import yo.host.LoadedHostTest
import yo.location.ui.mp.search.LocationItem
import yo.location.ui.mp.search.LocationPickerActivity
import yo.location.ui.mp.search.LocationSearchFragment
import yo.location.ui.mp.search.view.LocationSearchView
import yo.ui.view.YoSwitch
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

/**
 * Each widget as the launcher adds it: bound, its configuration screen started, where a place is
 * chosen (the home, or Prague as the location picker hands it back), the Bold font row tapped and
 * the widget created; the launcher's APPWIDGET_UPDATE then fills it from that place's weather: its
 * temperature, the app's strings (no raw string id), no "?"; the clocks show the place's local time.
 * The forecast widget's preview is drawn in every theme while its forecast download
 * (WeatherDownloadWorker) runs, and the placed widget's later days get their temperatures.
 */
class WidgetUpdateHostRun : LoadedHostTest() {
    /** WorkManager's test instance; its driver stands in for the device meeting the constraints. */
    override fun startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    private fun views(view: View): List<View> = when (view) {
        is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    private fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /** The location picker the screen started, where Prague is searched for and picked; its result. */
    private fun pickPrague(intent: Intent): Intent {
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, intent).setup()
        waitFor { (picker.get().currentFragment as? LocationSearchFragment)?.view != null }
        val fragment = picker.get().currentFragment as LocationSearchFragment
        fragment.requireView().findViewById<EditText>(R.id.location_search_editor).setText("pra")
        // The search starts a moment after the typing stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val suggestions = { fragment.viewModel.items.value.filterIsInstance<LocationItem>().filter { it.isSuggestion } }
        waitFor { suggestions().isNotEmpty() }
        fragment.requireView().findViewById<LocationSearchView>(R.id.location_search_view).searchViewItemCallback.action(suggestions().single())
        waitFor { picker.get().isFinishing }
        val result = checkNotNull(shadowOf(picker.get()).resultIntent)
        picker.pause().stop().destroy()
        return result
    }

    @Test
    fun eachProviderFillsItsWidgetFromTheWeather() {
        // The clocks' TextClocks read the device's clock, which under Robolectric starts at 0.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val kinds = listOf(
            Triple(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout, ForecastWidgetConfigurationActivity::class.java),
            Triple(NanoWidgetProvider::class.java, R.layout.nano_widget_layout, NanoWidgetConfigurationActivity::class.java),
            Triple(MiniWidgetProvider::class.java, R.layout.mini_widget_layout, MiniWidgetConfigurationActivity::class.java),
            Triple(InspectorWidgetProvider::class.java, R.layout.inspector_widget_layout, InspectorWidgetConfigurationActivity::class.java),
            Triple(ClockSmallWidgetProvider::class.java, R.layout.clock_small_widget_layout, ClockSmallWidgetConfigurationActivity::class.java),
            Triple(ClockWidgetProvider::class.java, R.layout.clock_widget_layout, ClockWidgetConfigurationActivity::class.java),
        )
        val places = kinds.mapIndexed { i, (provider, layout, screen) ->
            val id = widgets.createWidget(provider, layout)
            val controller = Robolectric.buildActivity(screen, Intent(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup()
            val activity = controller.get()
            val place = if (i % 2 == 0) HOME else PRAGUE
            if (place == PRAGUE) {
                activity.requireViewById<View>(R.id.location_property).findViewById<View>(R.id.location_name).performClick()
                val pick = shadowOf(activity).nextStartedActivity
                shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, pickPrague(pick))
            }
            if (provider == ForecastWidgetProvider::class.java) {
                // Its forecast download runs while the screen is open, as on a device with a network.
                val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("weather_download:#home/forecast")
                waitFor { work.get().isNotEmpty() }
                checkNotNull(WorkManagerTestInitHelper.getTestDriver(app)).setAllConstraintsMet(work.get().single().id)
                for (theme in listOf(R.id.dark_theme_item, R.id.dark_with_color_theme_item, R.id.light_theme_item, R.id.device_theme_item)) {
                    activity.requireViewById<View>(theme).performClick()
                }
            }
            // The Bold font row toggles on its label too.
            val bold = !HostApp.model.widgetSettings.boldFont
            activity.requireViewById<YoSwitch>(R.id.bold_font).performClick()
            activity.requireViewById<Button>(R.id.create_widget_button).performClick()
            waitFor { activity.isFinishing }
            assertEquals(bold, HostApp.model.widgetSettings.boldFont)
            controller.pause().stop().destroy()
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
            // The chosen place's temperature, once its weather is in.
            waitFor { HostApp.widgetController.getController(id)?.widgetState?.location?.resolvedId == place && texts(widgets.getViewFor(id)).any { it.contains('°') } }
            val texts = texts(widgets.getViewFor(id))
            assertFalse(texts.toString(), texts.any { it == "?" || it.contains("id_") })
            id to place
        }
        // The clocks (time and date) at their place's local time.
        for ((id, place) in places.subList(4, 6)) {
            val zone = SimpleTimeZone((LocationInfos.get(place).timeZone * 3_600_000).toInt(), place)
            val clocks = views(widgets.getViewFor(id)).filterIsInstance<TextClock>()
            assertTrue(clocks.isNotEmpty())
            for (clock in clocks) {
                val now = System.currentTimeMillis()
                val shown = listOf(now, now - 60_000).map {
                    DateFormat.format(clock.format, Calendar.getInstance(zone).apply { timeInMillis = it }).toString()
                }
                assertTrue("${clock.text} not in $shown", clock.text.toString() in shown)
            }
        }
        // The forecast widget's later days (their names, "Th 17") with their temperatures.
        val forecast = places.first().first
        val day = Regex("\\p{L}+ \\d+")
        waitFor {
            val texts = texts(widgets.getViewFor(forecast))
            texts.any { day.matches(it) } && texts.count { it.contains('°') } == 1 + texts.count { day.matches(it) }
        }
        // The system restarting the sticky update service hands it no intent.
        (Robolectric.buildService(WidgetUpdateService::class.java).create().get() as android.app.Service).onStartCommand(null, 0, 1)
    }

    companion object {
        private const val PRAGUE = "gn:3067696"
    }
}
