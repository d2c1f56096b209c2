/*
 * Registers a Nano widget with the shadow AppWidgetManager, opens its configuration activity for
 * that id, flips the bold-font switch and presses create. It then checks that the shared
 * widgetSettings holds the new bold value and that the widget was saved with the home location.
 * Last, it checks that the activity returned RESULT_OK with the same widget id in its result
 * intent.
 */
package yo.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.host.HostApp
import yo.host.LoadedHostTest
import yo.ui.view.YoSwitch
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

/** The configuration screen a new widget opens saves the options chosen on it and hands the widget back. */
class WidgetConfigurationHostRun : LoadedHostTest() {
    @Test
    fun theConfigurationScreenSavesItsOptions() {
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NanoWidgetProvider::class.java, R.layout.nano_widget_layout)
        val intent = Intent(app, NanoWidgetConfigurationActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(NanoWidgetConfigurationActivity::class.java, intent).setup().get()
        val settings = HostApp.model.widgetSettings
        // The value set is the opposite of the current one, so the check holds whatever boldFont
        // started as.
        val bold = !settings.boldFont
        activity.requireViewById<YoSwitch>(R.id.bold_font).isChecked = bold
        activity.requireViewById<Button>(R.id.create_widget_button).performClick()
        waitFor { activity.isFinishing }
        assertEquals(bold, settings.boldFont)
        assertEquals("#home", settings.getWidget(id)!!.locationId)
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(id, result.resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }
}
