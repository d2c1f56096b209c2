/*
 * Receives the system's app-widget broadcasts and posts each one to HostApp.readinessProvider, so
 * the handle methods run only when that task runs. Updates create or start a controller for each
 * widget id. Option changes and refresh intents go to the existing controller. Deletions dispose
 * controllers and drop them from widget settings before options are committed. Subclasses pass a
 * providerId that is handed to onWidgetCreated for new widgets.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import rs.core.Task2
import rs.core.service.CrashReporter
import rs.lib.AppLog
import rs.lib.RsSystemContext
import yo.core.location.LocationInfos
import yo.host.HostApp
import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel

abstract class WidgetProvider protected constructor(private val providerId: Int) : AppWidgetProvider() {
    /**
     * Nothing is done here; controllers are created and removed per id in handleUpdate and
     * handleDeleted.
     */
    override fun onDisabled(context: Context) {
    }

    override fun onEnabled(context: Context) {
    }

    companion object {
        var providerNames: Array<String> = arrayOf(
            "empty", "mini", "nano", "forecast", "inspector", "clock", "clock_small"
        )

        /**
         * Static bridge that lets the task posted in onReceive call the private
         * onReceiveAfterHostReady of the given provider.
         */
        @JvmStatic
        private fun handleReceive(provider: WidgetProvider, context: Context, intent: Intent) {
            provider.onReceiveAfterHostReady(context, intent)
        }
    }

    init {
        if (AppLog.logInfo) {
            AppLog.logDebugMessage("WidgetProvider(), providerId=${providerId}")
        }
    }

    /**
     * Intents without extras are ignored. A remove action deletes the widget by id. Any other
     * intent reaches the widget's controller only when LocationInfo for its location is known; if
     * it is missing, the case is reported and a download is queued instead.
     */
    private fun onReceiveAfterHostReady(context: Context, intent: Intent) {
        val widgetHost = HostApp.widgetController
        val extras = intent.getExtras()
        if (extras != null) {
            // A missing EXTRA_APPWIDGET_ID reads as 0.
            val widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
            // The action is compared ignoring case, and this check comes before the controller
            // lookup, so removal goes through onDeleted and its posted task.
            if ("yo.widget.ACTION_REMOVE_WIDGET".equals(intent.action, ignoreCase = true)) {
                onDeleted(context, intArrayOf(widgetId))
                return
            }
            val controller = widgetHost.getController(widgetId)
            AppLog.logDebugMessage("WidgetProvider.onReceiveAfterHostReady(), widgetId=$widgetId, widgetController=$controller")
            if (controller != null) {
                val resolvedId = controller.widgetState.location.getSourceId()
                val locationInfo = LocationInfos.find(id = resolvedId)
                if (locationInfo == null) {
                    CrashReporter.setString("resolvedId", resolvedId)
                    CrashReporter.recordException(IllegalStateException("WidgetProvider, locationInfo missing, skipped, download LoctaionInfo"))
                    // A null source id is still reported, but nothing is downloaded.
                    if (resolvedId != null) {
                        DownloadLocationInfoWorker.enqueue(resolvedId, "WidgetProvider")
                    }
                    return
                }
                controller.onRefreshIntent(intent)
            }
        }
    }

    fun handleOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        val widgetHost = HostApp.widgetController
        // Before the widget host is initialized, the change is dropped rather than queued.
        if (!widgetHost.isInitialized()) return

        // These values only feed the debug log; the controller receives the whole bundle.
        val minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
        val maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)

        val displayMetrics = context.resources.displayMetrics
        if (AppLog.logInfo) {
            AppLog.logDebugMessage(
                "onAppWidgetOptionsChanged(), minWidth=$minWidth, maxWidth=$maxWidth, minHeight=$minHeight, maxHeight=$maxHeight, density=${displayMetrics.density}"
            )
        }
        val widgetController = widgetHost.getController(appWidgetId) ?: return
        widgetController.onOptionsChanged(newOptions)
    }

    /**
     * For each id, the controller is taken out of the host before it is disposed, then its
     * WidgetInfo is removed. removeWidget marks settings dirty, so the flush after the loop fires
     * changeEvent.
     */
    fun handleDeleted(context: Context, appWidgetIds: IntArray) {
        if (AppLog.logInfo) {
            AppLog.logDebugMessage("WidgetProvider.onDeleted()")
        }
        val widgetSettings = HostApp.model.widgetSettings
        for (id in appWidgetIds) {
            if (AppLog.logInfo) {
                AppLog.logDebugMessage("widget deleted, id=$id")
            }
            val widgetHost = HostApp.widgetController
            val widgetController = widgetHost.getController(id)
            // A missing controller skips only this id. Later ids are still removed, and the
            // settings are flushed and committed.
            if (widgetController == null) {
                AppLog.logSevere("WidgetProvider.onDeleted(), widgetController not found for id=$id, skipped")
                continue
            }
            widgetHost.removeController(id)
            widgetController.dispose()
            widgetSettings.removeWidget(id)
            // Controllers that are also orientation listeners are removed from HostApp's listeners
            // as well.
            if (widgetController is HostApp.OrientationListener) {
                HostApp.removeOrientationListener(widgetController)
            }

        }
        // flushChanges fires changeEvent once for the whole batch. Options are committed even when
        // no id had a controller.
        widgetSettings.flushChanges()
        YoModel.options.commit()
    }

    /**
     * An unknown id gets a new controller from onWidgetCreated with this provider's id. A
     * controller not yet started is started; one already started goes through
     * updateIfNotRefreshing.
     */
    fun handleUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val widgetHost = HostApp.widgetController
        // Before the widget host is initialized, the update is dropped rather than queued.
        if (!widgetHost.isInitialized()) return
        if (AppLog.logInfo) {
            AppLog.logDebugMessage("WidgetProvider.onUpdateAfterHostReady(), Host=${HostApp}, appWidgetIds.length=" + appWidgetIds.size)
        }
        for (id in appWidgetIds) {
            var widgetController = widgetHost.getController(id)
            if (widgetController == null) {
                // A null result skips only this id; the flush after the loop still runs.
                widgetController = widgetHost.onWidgetCreated(RsSystemContext.requireInstance().appContext, providerId, id)
                if (widgetController == null) {
                    AppLog.logDebugMessage("widgetController is null, skipped")
                    continue
                }
            }
            if (widgetController.started) {
                widgetController.updateIfNotRefreshing()
            } else {
                widgetController.start()
                if (AppLog.logInfo) {
                    AppLog.logDebugMessage("WidgetProvider.onUpdate(), widgetId=$id")
                }
            }
        }
        // Fires changeEvent only if something marked widget settings dirty, for example addWidget.
        HostApp.model.widgetSettings.flushChanges()
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // The system may deliver this before the host is ready; posting defers handling until
        // readinessProvider runs the task.
        HostApp.readinessProvider.post(
            object : Task2 {
                override fun run() {
                    handleOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
                }
            }
        )
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        HostApp.readinessProvider.post(
            object : Task2 {
                override fun run() {
                    handleDeleted(context, appWidgetIds)
                }
            }
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (AppLog.logInfo) {
            AppLog.logFormattedIfEnabled("WidgetProvider", "onReceive: %s", intent)
        }
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks, which post their own tasks. The task below is posted for every intent,
        // those ones included.
        super.onReceive(context, intent)
        HostApp.readinessProvider.post(
            object : Task2 {
                override fun run() {
                    handleReceive(this@WidgetProvider, context, intent)
                }
            }
        )
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        HostApp.readinessProvider.post(
            object : Task2 {
                override fun run() {
                    handleUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        )
    }
}
