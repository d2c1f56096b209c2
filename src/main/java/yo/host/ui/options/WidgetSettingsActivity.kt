/*
 * Shows the widget settings screen by inflating a configuration layout into the config section and
 * running a WidgetConfigurationScreen over it in picker mode. An AppWidgetPinner is kept alongside
 * it to show the widget picker once configuration finishes. Color picker results, permission
 * results and stop are passed on to the screen while the screen exists. onBeforeDestroy disposes
 * the pinner and drops the screen, so any later forwarded call does nothing.
 */
package yo.host.ui.options

import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import rs.core.locale.LocalizedStrings
import rs.lib.collections.CollectionUtil
import rs.lib.ui.WindowHelper
import yo.app.R
import yo.host.HostApp
import yo.host.model.options.WidgetOptions
import yo.host.ui.widget.AppWidgetPinner
import yo.ui.YoActivity
import yo.widget.ConfigFlags
import yo.widget.WidgetConfigurationScreen
import yo.widget.WidgetController

class WidgetSettingsActivity : YoActivity(HostApp.readinessProvider), ColorPickerDialogListener {

    private var widgetController: WidgetConfigurationScreen? = null
    private lateinit var widgetSelectController: AppWidgetPinner

    override fun onCreateContent(savedInstanceState: Bundle?) {
        title = LocalizedStrings.translate("Widgets")
        setContentView(R.layout.widget_settings_layout)
        val configSection = findViewById<ViewGroup>(R.id.config_section)
        LayoutInflater.from(this).inflate(R.layout.widget_configuration_layout, configSection, true)
        val widgetScreen = WidgetConfigurationScreen(this)
        widgetScreen.setPickerMode(true)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Pin requests exist only from API 26, so new-widget mode is turned on only where the
        // platform has the call and also reports that pinning is supported.
        if (Build.VERSION.SDK_INT >= 26) {
            if (appWidgetManager.isRequestPinAppWidgetSupported) {
                widgetScreen.setNewWidget(true)
            }
        }
		widgetScreen.setWidgetType(6)
		widgetScreen.setAppWidgetId(-100)
		// When the configuration screen finishes, the pinner shows the widget picker.
		widgetScreen.setFinishCallback {
            reloadWidgetList(this@WidgetSettingsActivity)
        }
        val configFlags = ConfigFlags()
        // The background option is shown only if at least one existing widget controller matches
        // WidgetStateCondition; with no matching widgets, findFirst gives null and the option
        // stays off.
        configFlags.showBackground = CollectionUtil.findFirst(HostApp.widgetController.getControllers(), WidgetStateCondition()) != null
        widgetScreen.setConfigurationState(configFlags)
        widgetScreen.bindViews()
        widgetController = widgetScreen
        widgetSelectController = AppWidgetPinner(this)

        val rootView = findViewById<View>(android.R.id.content)
        WindowHelper.installInsetsListener(rootView)
    }

    override fun onBeforeDestroy() {
        widgetSelectController.dispose()
        widgetController?.onDestroy()
        // After this, the null-safe calls in the callbacks below skip the screen.
        widgetController = null
        super.onBeforeDestroy()
    }

    private fun reloadWidgetList(activity: WidgetSettingsActivity) {
        activity.widgetSelectController.showWidgetPicker()
    }

    override fun onColorSelected(action: Int, color: Int) {
        widgetController?.onColorChanged(action, color)
    }

    override fun onDialogDismissed(action: Int) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permissions are copied into a new Array<String> to fit the screen's parameter type.
        widgetController?.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
    }

    /**
     * The screen is stopped before the widget options are saved, so the save follows whatever
     * the screen does on stop.
     */
    override fun onStop() {
        widgetController?.onStop()
        WidgetOptions.invalidate()
        super.onStop()
    }

    // Matches widgets that are not forecast widgets (provider 3)
    internal class WidgetStateCondition : CollectionUtil.Matcher() {
        override fun matches(): Boolean {
            // _value holds the item under test; a null item throws instead of failing the match.
            val item = checkNotNull(_value) as WidgetController
            return item.widgetState.info.providerId != 3
        }
    }
}
