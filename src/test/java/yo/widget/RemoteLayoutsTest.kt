/*
 * Inflates each listed widget and notification layout through RemoteViews.apply into a new
 * FrameLayout. A layout that uses a view class RemoteViews rejects fails the test, and the
 * assertion message names that layout. The test then inflates the full clock widget layout and
 * checks that each view id the clock controller looks up is present.
 */
package yo.widget

import android.app.Application
import android.widget.FrameLayout
import android.widget.RemoteViews
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import yo.app.R

/**
 * The widget and notification layouts are drawn through RemoteViews, which inflates only the view
 * classes it allows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteLayoutsTest {
    @Test
    fun everyWidgetAndNotificationLayoutInflatesAsRemoteViews() {
        val context = RuntimeEnvironment.getApplication()
        val names = listOf(
            "nano_widget_layout", "nano_widget_layout_58_bold", "mini_widget_layout_device_theme", "inspector_widget_layout_145",
            "small_inspector_layout", "clock_widget_layout_bold", "clock_small_widget_layout_58", "clock_small_extended_widget_layout",
            "forecast_widget_layout", "forecast_widget_live_day_cell", "forecast_widget_time_cell", "forecast_widget_day_cell_selector",
            "forecast_buttons_cell_layout", "empty_layout", "notification_layout", "standard_notification_layout",
            "forecast_notification_layout", "forecast_notification_time_cell", "rain_notification", "temperature_leap_notification",
            "alert_notification"
        )
        for (name in names) {
            // Layouts are looked up by name, so the list can be plain strings. getIdentifier gives
            // 0 for a name it does not know.
            val id = context.resources.getIdentifier(name, "layout", context.packageName)
            // The FrameLayout serves only as the parent that apply inflates against.
            val view = RemoteViews(context.packageName, id).apply(context, FrameLayout(context))
            assertNotNull(name, view)
        }
        // The ids the controllers look up are in the layouts they inflate.
        val clock = RemoteViews(context.packageName, R.layout.clock_widget_layout).apply(context, FrameLayout(context))
        // These ids are checked on clock_widget_layout itself, not on the small clock layouts
        // listed above.
        for (id in intArrayOf(R.id.clock, R.id.ampm, R.id.date, R.id.alarm_container, R.id.widget_background, R.id.btn_refresh, R.id.btn_configuration)) {
            assertNotNull(clock.findViewById(id))
        }
    }
}
