package yo.widget

import android.appwidget.AppWidgetManager
import android.os.SystemClock
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.TextClock
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.Calendar
import java.util.SimpleTimeZone
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.core.location.LocationInfos
import yo.host.HostApp
import yo.host.LoadedHostTest
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetProvider

/**
 * Each widget provider, as the launcher adds its widget (onUpdate), fills the widget from the
 * home's weather: its temperature, the app's strings (no raw string id), no "?" once the weather is
 * in; the clocks show the home's local time; the forecast widget's later days show their
 * temperatures once the background download (WeatherDownloadWorker) has brought the forecast.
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

    @Test
    fun eachProviderFillsItsWidgetFromTheWeather() {
        // The clocks' TextClocks read the device's clock, which under Robolectric starts at 0.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val providers = listOf(
            NanoWidgetProvider::class.java to R.layout.nano_widget_layout,
            MiniWidgetProvider::class.java to R.layout.mini_widget_layout,
            InspectorWidgetProvider::class.java to R.layout.inspector_widget_layout,
            ClockSmallWidgetProvider::class.java to R.layout.clock_small_widget_layout,
            ClockWidgetProvider::class.java to R.layout.clock_widget_layout,
            ForecastWidgetProvider::class.java to R.layout.forecast_widget_layout,
        )
        val ids = providers.map { (provider, layout) ->
            val id = widgets.createWidget(provider, layout)
            waitFor { HostApp.widgetController.getController(id) != null }
            // The home's temperature, once its weather is in.
            waitFor { texts(widgets.getViewFor(id)).any { it.contains('°') } }
            id
        }
        for (id in ids) {
            val texts = texts(widgets.getViewFor(id))
            assertFalse(texts.toString(), texts.any { it == "?" || it.contains("id_") })
        }
        // The clocks (time and date) at the home's local time.
        val zone = SimpleTimeZone((LocationInfos.get(HOME).timeZone * 3_600_000).toInt(), HOME)
        for (id in ids.subList(3, 5)) {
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
        // The forecast's download, as WorkManager runs it on a device with a network: each later
        // day (its name, "Th 17") gets its temperature.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("weather_download:#home/forecast")
        waitFor { work.get().isNotEmpty() }
        checkNotNull(WorkManagerTestInitHelper.getTestDriver(app)).setAllConstraintsMet(work.get().single().id)
        val forecast = ids.last()
        val day = Regex("\\p{L}+ \\d+")
        waitFor {
            val texts = texts(widgets.getViewFor(forecast))
            texts.any { day.matches(it) } && texts.count { it.contains('°') } == 1 + texts.count { day.matches(it) }
        }
    }
}
