/*
 * Keeps one WidgetController per home screen widget id and drives the controllers' lifecycle.
 * start() rebuilds controllers from the widget settings in the host model, dropping entries whose
 * widget is no longer bound and queueing downloads for locations that have no cached info.
 * finishWidgetConfig() and onWidgetCreated() add controllers for widgets being configured or newly
 * placed. The first added controller causes a broadcast receiver for the refresh action to be
 * registered, and it stays registered; each refresh intent carries a widget id and makes that
 * controller refresh its weather. The map is a SparseArray keyed by widget id, so every loop over
 * it visits ids in ascending order.
 */
package yo.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.SparseArray
import androidx.core.content.ContextCompat
import rs.core.CoreConfig
import rs.core.android.assertNotNull
import rs.core.event.FunctionSignal
import rs.core.logMessage
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.lib.AppLog
import rs.lib.RsSystemContext
import rs.lib.android.util.DimenUtil
import yo.app.R
import yo.core.location.GeoIds
import yo.core.location.LocationInfos
import yo.host.HostApp
import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.YoModel
import yo.widget.clock.ClockWidgetController
import yo.widget.forecast.ForecastWidgetController
import yo.widget.inspector.InspectorWidgetController
import yo.widget.small.MiniWidgetController
import yo.widget.small.NanoWidgetController

class WidgetHost(private val context: Context) {
    @JvmField
    val widgetAddedEvent = FunctionSignal<Int>()
    /**
     * Keyed by widget id, with one controller per id; onWidgetCreated refuses to add a second one
     * for the same id.
     */
    private val controllers = SparseArray<WidgetController>()
    private var initialized = false
    /**
     * Null until the first controller is added; after that the same receiver instance stays
     * registered.
     */
    private var receiver: WidgetRefreshReceiver? = null

    private fun onIntent(intent: Intent) {
        // Broadcasts without a widget id extra are ignored.
        val widgetId = intent.getIntExtra("extra_widget_id", -1)
        if (widgetId == -1) {
            return
        }

        val controller = controllers.get(widgetId)
        assertNotNull(controller, "WidgetController NOT found for widgetId=%d".format(widgetId))
        if (controller == null) {
            val message = "widgets total=%d,widgetId=%d,onIntent=%s".format(controllers.size(), widgetId, intent)
            CoreConfig.logError("WidgetController NOT found", message)
            return
        }

        controller.refreshWeather()
    }

    private inner class WidgetRefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AppLog.logInfo) AppLog.logFormattedTagged("WidgetHost", "onReceive: intent=%s", intent)
            onIntent(intent)
        }
    }

    /**
     * When widgetAddedEvent fires, the controller is already in the map and the receiver is
     * registered, so a listener can look the controller up with getController. The controller is
     * not started here; callers start it.
     */
    private fun addController(widgetId: Int, controller: WidgetController) {
        controllers.put(widgetId, controller)
        onWidgetsChanged()
        registerReceiver()
        widgetAddedEvent.fire(widgetId)
    }

    private fun registerReceiver() {
        // Makes registration happen once; later adds and removals reuse the existing receiver.
        if (receiver != null) {
            return
        }
        val item = WidgetRefreshReceiver()
        this.receiver = item
        val intentFilter = IntentFilter("yo.widget.ACTION_REFRESH")
        // Registered as exported, so broadcasts for this action are accepted from other apps as
        // well as from this one.
        ContextCompat.registerReceiver(context, item, intentFilter, ContextCompat.RECEIVER_EXPORTED)
        if (AppLog.logInfo) AppLog.logTagged("WidgetHost", "registerReceiver: receiver registered")
    }

    private fun restoreWidgets() {
        // Must run on the thread that the system context's thread controller expects, and the host
        // model must already be loaded, otherwise this throws.
        RsSystemContext.requireInstance().threadController.assertThread()
        val model = HostApp.model
        if (!HostApp.isModelLoaded()) throw IllegalStateException("HostModel is not loaded yet")
        val widgetSettings = model.widgetSettings
        val locationManager = model.locationManager
        val widgets = widgetSettings.widgets
        if (AppLog.logInfo) logMessage("Restoring widgets, size=${widgets.size}")
        val toMap = HashMap<String, String>()
        val isEmpty = widgets.isEmpty()
        // Sends widgets_have with true or false. Only when at least one widget exists does it also
        // send the icon set, under the same value key.
        toMap["value"] = (!isEmpty).toString()
        Analytics.sendEvent("widgets_have", toMap)
        if (!isEmpty) {
            toMap["value"] = widgetSettings.iconSet
            Analytics.sendEvent("widgets_icon_set", toMap)
        }
        val removeIndices = ArrayList<Int>()
        var i = 0
        val n = widgets.size
        while (i < n) {
            val widgetInfo = widgets[i]
            var resolvedId = locationManager.resolveId(widgetInfo.locationId)
            // A widget whose location has no cached info is skipped but kept in the settings; a
            // download is queued so that a later restore can create its controller.
            if (LocationInfos.get(resolvedId) == null) {
                CrashReporter.setString("locationId", widgetInfo.locationId)
                CrashReporter.setString("resolvedId", resolvedId)
                CrashReporter.recordException(IllegalStateException("location info missing, skipped, loading info..."))
                if (resolvedId != null) {
                    DownloadLocationInfoWorker.enqueue(resolvedId, "WidgetHost")
                }
            } else {
                val p = widgetInfo.providerId
                // Entries with providerId -1, the fromJson default when the key is absent, get
                // neither a controller nor removal.
                if (p != -1) {
                    // Provider ids past the end of providerNames are reported as ?, which avoids
                    // an index failure.
                    toMap["value"] = if (p < WidgetProvider.providerNames.size) WidgetProvider.providerNames[widgetInfo.providerId] else "?"
                    Analytics.sendEvent("widgets_provider", toMap)

                    val widget = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetInfo.widgetId)

                    val found = widget != null
                    if (AppLog.logInfo) AppLog.logDebugMessage("restore widget, id=${widgetInfo.widgetId}, bound=$found, providerId=${widgetInfo.providerId}")
                    // The system no longer knows this widget id, so it is collected here and
                    // removed after the loop, which keeps the widgets list unchanged while it is
                    // walked by index.
                    if (!found) {
                        removeIndices.add(widgetInfo.widgetId)
                    } else if (getController(widgetInfo.widgetId) == null) {
                        val controller = onWidgetCreated(RsSystemContext.requireInstance().appContext, widgetInfo.providerId, widgetInfo.widgetId)
                        // onWidgetCreated can return null, for example when location info is
                        // missing, hence the safe call.
                        controller?.start()
                    }
                }
            }

            i++
        }

        var i1 = 0
        val n1 = removeIndices.size
        while (i1 < n1) {
            val widgetId = removeIndices.get(i1)
            widgetSettings.removeWidget(widgetId)
            logMessage("widget purged, id=$widgetId")
            i1++
        }

        // Settings are flushed only when at least one widget was purged.
        if (removeIndices.isEmpty()) {
            return
        }

        model.widgetSettings.flushChanges()
    }

    /**
     * Maps provider ids 1 to 6 to controller classes, with 5 and 6 both using
     * ClockWidgetController; any other id throws.
     */
    fun createController(context: Context, providerId: Int, info: WidgetInfo): WidgetController {
        if (providerId == 1) {
            return MiniWidgetController(context, info)
        }
        if (providerId == 2) {
            return NanoWidgetController(context, info)
        }
        if (providerId == 3) {
            return ForecastWidgetController(context, info)
        }
        if (providerId == 4) {
            return InspectorWidgetController(context, info)
        }
        if (providerId == 5 || providerId == 6) {
            return ClockWidgetController(context, info)
        }
        throw RuntimeException("Unexpected widget provider id: $providerId")
    }

    /**
     * Returns the first controller, in ascending widget id order, whose selected location is
     * #home, or null when there is none.
     */
    fun findHomeController(): WidgetController? {
        var i = 0
        val n = controllers.size()
        while (i < n) {
            val value = controllers.get(controllers.keyAt(i)) ?: throw IllegalStateException("Required value was null.")
            if ("#home" == value.widgetState.location.getSelectedId()) {
                return value
            }
            i++
        }
        return null
    }

    fun getController(widgetId: Int): WidgetController? {
        return controllers.get(widgetId)
    }

    /**
     * Returns a new list, so callers can keep it or change it without affecting the map.
     */
    fun getControllers(): List<WidgetController> {
        val list = java.util.ArrayList<WidgetController>()
        var i = 0
        val n = controllers.size()
        while (i < n) {
            val widgetId = controllers.keyAt(i)
            val uiController = controllers.get(widgetId)
            if (uiController != null) {
                list.add(uiController)
            }
            i++
        }
        return list
    }

    /**
     * Providers 2 and 3 use fixed numbers; for example, 3 gives 304, 153, 304, 153. For 1, 4, 5
     * and 6 the width comes from a dimension resource converted to dp, is used twice, and is
     * paired with a fixed second value. Any other id throws.
     */
    fun getWidgetSize(providerId: Int): WidgetOptions {
        if (providerId == 1) {
            val dimenToDp = DimenUtil.dimenToDp(context, R.dimen.mini_widget_min_width)
            return WidgetOptions(dimenToDp, 68, dimenToDp, 68)
        }
        if (providerId == 2) {
            return WidgetOptions(58, 68, 58, 68)
        }
        if (providerId == 3) {
            return WidgetOptions(304, 153, 304, 153)
        }
        if (providerId == 4) {
            val dimenToDp = DimenUtil.dimenToDp(context, R.dimen.inspector_widget_min_width)
            return WidgetOptions(dimenToDp, 145, dimenToDp, 145)
        }
        if (providerId == 5) {
            val dimenToDp = DimenUtil.dimenToDp(context, R.dimen.clock_widget_min_width)
            return WidgetOptions(dimenToDp, 145, dimenToDp, 145)
        }
        if (providerId == 6) {
            val dimenToDp = DimenUtil.dimenToDp(context, R.dimen.small_clock_widget_min_width)
            return WidgetOptions(dimenToDp, 58, dimenToDp, 58)
        }
        throw IllegalStateException("Unexpected widget provider id: $providerId")
    }

    fun isInitialized(): Boolean {
        return this.initialized
    }

    /**
     * Saves the chosen location and controls flag for a widget, then updates every other live
     * controller, and last the configured one. A location that normalizes to an empty string is
     * rejected with IllegalArgumentException.
     */
    fun finishWidgetConfig(providerId: Int, widgetId: Int, locationId: String, showControls: Boolean) {
        if (AppLog.logInfo) AppLog.logDebugMessage("onWidgetConfigFinish(), widgetId=$widgetId, providerId=$providerId")
        require("" != GeoIds.normalize(locationId)) { "locationId is an empty string" }
        val model = HostApp.model
        val widgetSettings = model.widgetSettings
        var widgetInfo = widgetSettings.getWidget(widgetId)
        if (widgetInfo == null) {
            // Only a missing entry is created from the arguments; an existing entry keeps its
            // stored providerId.
            widgetInfo = WidgetInfo(widgetId, providerId, locationId)
            widgetSettings.addWidget(widgetInfo)
        }
        widgetInfo.locationId = locationId
        widgetInfo.showControls = showControls
        YoModel.options.invalidate()
        widgetSettings.markDirty()
        // The settings are saved before any controller update runs.
        widgetSettings.flushChanges()

        // reload the other widgets
        var i = 0
        val n = controllers.size()
        while (i < n) {
            val keyAt = controllers.keyAt(i)
            if (keyAt != widgetId) {
                val controller = controllers.get(keyAt) ?: throw IllegalStateException("Required value was null.")
                if (!controller.disposed) {
                    controller.updateLocation()
                }
            }
            i++
        }

        val controller2 = controllers.get(widgetId)
        // An existing controller only has its location updated; it is not recreated.
        if (controller2 != null) {
            controller2.updateLocation()
            return
        }

        val resolvedId = model.locationManager.resolveId(locationId)
        // Without cached location info no controller is created, and unlike onWidgetCreated, no
        // download is queued here.
        if (LocationInfos.get(resolvedId) == null) {
            CrashReporter.setString("locationId", locationId)
            CrashReporter.setString("resolvedId", resolvedId)
            CrashReporter.recordException(IllegalStateException("locationInfo missing"))
            return
        }

        val controller4 = createController(RsSystemContext.requireInstance().appContext, providerId, widgetInfo)
        addController(widgetId, controller4)
        // Unlike the restore path, this controller is started right after it is added.
        controller4.start()
    }

    fun refreshAll() {
        var i = 0
        val n = controllers.size()
        while (i < n) {
            val keyAt = controllers.keyAt(i)
            val controller = controllers.get(keyAt) ?: throw IllegalStateException("Required value was null.")
            if (!controller.disposed) {
                controller.updateLocation()
            }
            i++
        }
    }

    /**
     * initialized becomes true only after restoreWidgets returns; if restoreWidgets throws, for
     * example on an unloaded model, isInitialized stays false.
     */
    fun start() {
        restoreWidgets()
        this.initialized = true
    }

    /**
     * Starts every controller that has not been started yet, such as those added through
     * onWidgetCreated, which does not start them itself.
     */
    fun refreshStale() {
        var i = 0
        val n = controllers.size()
        while (i < n) {
            val keyAt = controllers.keyAt(i)
            val controller = controllers.get(keyAt) ?: throw IllegalStateException("Required value was null.")
            if (!controller.started) {
                controller.start()
            }
            i++
        }
    }

    fun removeController(widgetId: Int) {
        controllers.remove(widgetId)
        onWidgetsChanged()
        registerReceiver()
    }

    fun onWidgetsChanged() {
    }

    /**
     * Creates and registers a controller for a newly placed widget but does not start it. Returns
     * null when providerId is -1, when a controller already exists for the id, or when the
     * location has no cached info; in that last case a download is queued. A widget with no stored
     * entry is saved with the location #home.
     */
    fun onWidgetCreated(context: Context, providerId: Int, widgetId: Int): WidgetController? {
        if (AppLog.logInfo) AppLog.logDebugMessage("widgetCreated(), widgetId=$widgetId")
        if (providerId == -1) {
            AppLog.logSevere("WidgetHost.widgetCreated(), providerId is -1, skipped")
            return null
        }

        if (controllers.get(widgetId) != null) {
            AppLog.logSevere("WidgetHost.widgetCreated(), widgetController already exists, widgetId=$widgetId, skipped")
            return null
        }

        val model = HostApp.model
        val widgetSettings = model.widgetSettings
        var widgetInfo = widgetSettings.getWidget(widgetId)
        if (widgetInfo == null) {
            widgetInfo = WidgetInfo(widgetId, providerId, "#home")
            widgetSettings.addWidget(widgetInfo)
        }
        var resolvedId = model.locationManager.resolveId(widgetInfo.locationId)
        if (LocationInfos.get(resolvedId) == null) {
            CrashReporter.setString("resolvedId", resolvedId)
            CrashReporter.recordException(IllegalStateException("WidgetHost.widgetCreated(), locationInfo missing, skipped, download LoctaionInfo"))
            if (resolvedId != null) {
                DownloadLocationInfoWorker.enqueue(resolvedId, "WidgetHost")
            }
            return null
        }
        val createController = createController(context, providerId, widgetInfo)
        addController(widgetId, createController)
        return createController
    }

    companion object
}
