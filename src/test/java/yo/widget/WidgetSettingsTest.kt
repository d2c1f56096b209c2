/*
 * Round-trips WidgetSettings through saveToJson and loadFromJson, and checks the fallbacks used
 * when keys are missing. It also checks that the theme picker's system theme keeps the preview's
 * icon set, and that a configuration screen stopped before the host is ready closes without
 * failing. save gives each test the JSON the same way, through a LinkedHashMap that keeps the
 * order of keys.
 */
package yo.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.core.Action
import rs.core.Scheduler
import yo.app.R
import yo.host.HostApp
import yo.widget.small.NanoWidgetConfigurationActivity

/** The widgets' look and list as the configuration screen saves them and the app reads them back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetSettingsTest {
    /**
     * saveToJson fills a mutable map, which is then wrapped as the JsonObject that loadFromJson
     * takes.
     */
    private fun save(settings: WidgetSettings): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        settings.saveToJson(map)
        return JsonObject(map)
    }

    @Test
    fun savedSettingsReadBackWithTheirWidgets() {
        val settings = WidgetSettings()
        settings.theme = WidgetSettings.ThemeMode.THEME_CUSTOM
        settings.textColor = Color.RED
        settings.backgroundAlpha = 0.7f
        settings.roundedCorners = false
        settings.addWidget(WidgetInfo(5, 3, "gn:2643743").apply { showControls = true })

        val read = WidgetSettings()
        var fired = 0
        // The listener is added before the load, so the count covers all of it. One event is
        // expected even though four fields and a widget are read back.
        read.changeEvent.add { fired++ }
        read.loadFromJson(save(settings))
        assertEquals(WidgetSettings.ThemeMode.THEME_CUSTOM, read.theme)
        assertEquals(Color.RED, read.textColor)
        assertEquals(0.7f, read.backgroundAlpha)
        assertFalse(read.roundedCorners)
        val widget = read.getWidget(5)!!
        assertEquals("gn:2643743", widget.locationId)
        assertTrue(widget.showControls)
        assertEquals(1, fired)
    }

    @Test
    fun readingWithoutThemeKeepsColoursAndResetsTransparency() {
        val settings = WidgetSettings()
        settings.textColor = Color.GREEN
        settings.backgroundAlpha = 0.9f
        // Saves default settings and drops theme and backgroundAlpha, then reads that into
        // settings that already hold GREEN and 0.9. The text colour set before stays GREEN, while
        // transparency falls back to 0.4.
        val json = JsonObject(save(WidgetSettings()).filterKeys { it != "theme" && it != "backgroundAlpha" })
        settings.loadFromJson(json)
        assertEquals(Color.GREEN, settings.textColor)
        assertEquals(0.4f, settings.backgroundAlpha)
    }

    @Test
    fun theSystemThemeSavesTheIconSetItsPreviewShows() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The theme is set before setContentView, so the layout inflates with AppBaseTheme
        // attributes.
        activity.setTheme(R.style.AppBaseTheme)
        activity.setContentView(R.layout.widget_configuration_layout)
        val preview = WidgetSettings()
        val picker = ThemePicker(activity)
        // Two separate WidgetSettings objects are used: one as the widget infos, one as the
        // preview. This lets the final assertion tell which one getIconSet reads.
        picker.setWidgetInfos(WidgetSettings())
        picker.setPreviewWidgetInfos(preview)
        picker.initViews()
        activity.requireViewById<RadioButton>(R.id.systemTheme).performClick()
        assertEquals(WidgetSettings.ThemeMode.THEME_DEVICE, picker.theme)
        // The configuration screen saves getIconSet(): it must be the set the preview was given.
        assertEquals(preview.iconSet, picker.getIconSet())
    }

    @Test
    fun theConfigurationScreenLeftBeforeTheHostIsReadyStops() {
        val readiness = HostApp.readinessProvider
        // The host never gets ready while the screen is open.
        HostApp.readinessProvider = object : Scheduler() {
            override fun isActive(): Boolean = false
            override fun post(action: Action) {}
        }
        // The try/finally puts the real readinessProvider back even if the lifecycle calls throw,
        // so later tests get the normal host.
        try {
            val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
            // Leaving the screen stops it; a stop that skips the framework's own fails here.
            Robolectric.buildActivity(NanoWidgetConfigurationActivity::class.java, intent).setup().pause().stop()
        } finally {
            HostApp.readinessProvider = readiness
        }
    }
}
