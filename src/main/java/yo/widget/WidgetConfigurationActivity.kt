/*
 * Hosts the configuration screen for one home screen widget type, which subclasses pass in as
 * providerId. On creation it reads the widget id from the launching intent and finishes at once
 * when the id is 0. Otherwise it builds a WidgetConfigurationScreen, gives it the new-widget flag,
 * the widget id, the ConfigFlags and the provider type, and then binds its views. Later callbacks
 * are forwarded to that screen: color picks, activity results, permission replies, stop and
 * destroy. Activity results and permission replies are forwarded only once isAsyncReady() reports
 * true.
 */
package yo.widget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.Menu
import android.view.View
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import rs.core.service.CrashReporter
import rs.lib.AppLog
import rs.lib.ui.WindowHelper
import yo.app.R
import yo.host.HostApp
import yo.ui.YoActivity

abstract class WidgetConfigurationActivity(private val providerId: Int) : YoActivity(HostApp.readinessProvider), ColorPickerDialogListener {
    private lateinit var configController: WidgetConfigurationScreen
    /**
     * This state is passed to the screen once, in onCreateContent; calling setConfigurationState
     * after that changes only this field, not the state the screen already holds.
     */
    private var configurationState: ConfigFlags = ConfigFlags()

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        this.intent = intent
        AppLog.logDebugMessage("WidgetConfigurationActivity.onNewIntent()")
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        if (AppLog.logInfo) AppLog.logDebugMessage("WidgetConfigurationActivity.onCreate()")
        // A missing extra gives 0, which is treated as no widget to configure, so the activity
        // finishes without setting a layout or building the screen.
        val appWidgetId = this.intent.getIntExtra("appWidgetId", 0)
        if (appWidgetId == 0) {
            finish()
            return
        }
        this.setContentView(R.layout.widget_configuration_layout)
        this.handleIntent(this.intent)
        this.configController = WidgetConfigurationScreen(this)
        // Defaults to true, so an intent without this extra is treated as configuring a newly
        // placed widget.
        val flag = this.intent.getBooleanExtra("extra_new_widget", true)
        this.configController.setNewWidget(flag)
        this.configController.setAppWidgetId(appWidgetId)
        this.configController.setConfigurationState(this.configurationState)
        this.configController.setWidgetType(this.providerId)
        // Views are bound only after every setter above has run.
        this.configController.bindViews()
        val contentView = findViewById<View>(android.R.id.content)
        WindowHelper.installInsetsListener(contentView)
    }

    override fun onBeforeDestroy() {
        if (AppLog.logInfo) {
            AppLog.logDebugMessage("WidgetConfigurationActivity.onDestroy()")
        }
        // The controller does not exist when onCreateContent finished early on a 0 widget id; this
        // guard keeps destroy from reading an uninitialized lateinit.
        if (::configController.isInitialized) {
            this.configController.onDestroy()
        }
    }

    override fun onColorSelected(dialogId: Int, color: Int) {
        this.configController.onColorChanged(dialogId, color)
    }

    override fun onDialogDismissed(dialogId: Int) {
    }

    fun setConfigurationState(configurationState: ConfigFlags) {
        this.configurationState = configurationState
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AppLog.logDebugMessage("onActivityResult, requestCode=$requestCode")
        // Before the host is ready the result is dropped entirely, and super is not called either.
        if (!this.isAsyncReady()) return
        this.configController.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val res = super.onCreateOptionsMenu(menu)
        return res
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        val res = super.onCreateView(parent, name, context, attrs)
        return res
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        AppLog.logDebugMessage("WidgetConfigurationActivity.onRequestPermissionsResult():rc=$requestCode, permissions=${permissions.joinToString(",")}, results=${grantResults.joinToString(",")}")
        if (this.isAsyncReady()) {
            this.configController.onRequestPermissionsResult(requestCode, permissions, grantResults)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // Reached only when the host is not ready; the reply goes to neither the screen nor super
        // and is only recorded as an exception.
        CrashReporter.recordException(RuntimeException("Receiving permission result but the Host is NOT initialized yet"))
    }

    override fun onStop() {
        // The screen is stopped only once the host is initialized. Before that, only an exception
        // is recorded. super.onStop runs either way.
        if (!this.isAsyncReady()) {
            CrashReporter.recordException(RuntimeException("Stopping the activity while the Host is NOT initialized yet"))
        } else {
            // Same guard as in onBeforeDestroy, for an activity that finished before it created
            // its screen.
            if (::configController.isInitialized) {
                this.configController.onStop()
            }
        }
        super.onStop()
    }

    companion object
}
