package yo.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.host.HostApp
import yo.host.LoadedHostTest
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetProvider

/**
 * Each widget provider, as the launcher adds its widget (onUpdate), fills the widget with the
 * home's temperature (the forecast widget in its today cell: its later days stay empty in this run
 * while no forecast is loaded, open in the screens report).
 */
class WidgetUpdateHostRun : LoadedHostTest() {
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun eachProviderFillsItsWidgetFromTheWeather() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val providers = listOf(
            NanoWidgetProvider::class.java to R.layout.nano_widget_layout,
            MiniWidgetProvider::class.java to R.layout.mini_widget_layout,
            InspectorWidgetProvider::class.java to R.layout.inspector_widget_layout,
            ClockSmallWidgetProvider::class.java to R.layout.clock_small_widget_layout,
            ClockWidgetProvider::class.java to R.layout.clock_widget_layout,
            ForecastWidgetProvider::class.java to R.layout.forecast_widget_layout,
        )
        for ((provider, layout) in providers) {
            val id = widgets.createWidget(provider, layout)
            waitFor { HostApp.widgetController.getController(id) != null }
            // The home's temperature, once its weather is in.
            waitFor { texts(widgets.getViewFor(id)).any { it.contains('°') } }
        }
    }
}
