/*
 * Drives a home-screen clock app widget by building RemoteViews and pushing them through
 * AppWidgetManager: provider 6 gets a clock-plus-forecast layout, any other provider gets the big
 * clock layout. onStart subscribes to moment-model changes, widget selection changes, screen-on
 * broadcasts (when enabled) and an alarms content cursor; each of these leads back to
 * updateIfNotRefreshing or onUpdateViews, and onDispose removes the same hooks. Every build first
 * flushes pendingViews and then records the new view builders there, so that tap broadcasts with
 * target id 3 can be routed to them in onRefreshIntent. Config, refresh and forecast
 * PendingIntents are created lazily through callbacks handed to those builders.
 */
package yo.widget.clock

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import android.util.SizeF
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import rs.core.CoreConfig
import rs.core.d
import rs.core.event.Event
import rs.core.p
import rs.core.android.isIntentResolvable
import rs.core.android.sameLocationId
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil
import rs.lib.AppLog
import rs.lib.RsSystemContext
import rs.lib.android.util.DimenUtil
import rs.lib.android.util.PendingIntents
import yo.activity.ActivityIntents
import yo.alarm.lib.provider.AlarmsContract
import yo.app.R
import yo.core.location.LocationInfo
import yo.host.HostApp
import yo.host.WidgetMomentChangeEvent
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.WidgetIntentBuilder
import yo.widget.WidgetOptions
import yo.widget.clock.util.ClockViewParamsBuilder
import yo.widget.forecast.ForecastIntentFactory
import yo.widget.forecast.ForecastPendingIntents
import yo.widget.forecast.view.ForecastCellStyle

// Provider 6 is the small clock widget
class ClockWidgetController(context: Context, info: WidgetInfo) : WidgetController(context, info, if (info.providerId == 6) "SmallClockWidgetController" else "BigClockWidgetController") {

    /**
     * View builders from the most recent build. Each one gets onUpdate() before the list is
     * cleared at the start of the next build and on dispose, and onRefreshIntent offers target-3
     * intents to them in list order.
     */
    private val pendingViews = ArrayList<ClockWidgetHandler>()
    /**
     * Set only between onStart and onDispose, and stays null if the alarms query returned null.
     */
    private var alarmsCursor: Cursor? = null
    private var alarmsObserver: ContentObserver? = null

    /**
     * Portrait and landscape take different min/max dimensions from the options, so an orientation
     * switch re-derives the size and refreshes.
     */
    private val settingsListener: HostApp.OrientationListener = object: HostApp.OrientationListener {
        override fun onOrientationChanged(portrait: Boolean) {
            val options = loadWidgetOptions()
            updateWidgetSize(options)
            this@ClockWidgetController.updateIfNotRefreshing()
        }
    }

    private val clockHelper: ClockViewParamsBuilder
    private val momentListener: (Any?) -> Unit
    private val locationListener2: (WidgetMomentChangeEvent) -> Unit
    private val screenReceiver: BroadcastReceiver

    /**
     * The orientation listener is registered here rather than in onStart, so it stays live from
     * construction until onDispose.
     */
    init {
        if (CoreConfig.astro) {
            setLogTag(toString())
        }
        clockHelper = ClockViewParamsBuilder(context)
        updateWidgetSize(loadWidgetOptions())
        HostApp.addOrientationListener(settingsListener)
        // Kept in fields so that onDispose can remove the very same lambda instances that onStart
        // added.
        momentListener = { event -> onMomentModelChange2(this, event) }
        locationListener2 = { event -> onLocationChanged(this, event) }
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only screen-on triggers an update; any other action delivered here is ignored.
                if (intent?.action == Intent.ACTION_SCREEN_ON) {
                    updateIfNotRefreshing()
                }
            }
        }
    }


    private fun clearPendingViews() {
        pendingViews.forEach { it.onUpdate() }
        pendingViews.clear()
    }

    /**
     * Pre-incrementing the shared counter in WidgetController gives each config PendingIntent a
     * distinct request code, so FLAG_UPDATE_CURRENT cannot overwrite the extras of another
     * widget's intent.
     */
    private fun createConfigPendingIntent(): PendingIntent {
        val requestCode = ++WidgetController.requestCode
        val activityClass = if (widgetState.info.providerId == 6) {
            ClockSmallWidgetConfigurationActivity::class.java
        } else {
            ClockWidgetConfigurationActivity::class.java
        }
        val intent = createLaunchIntent(activityClass)
        return PendingIntents.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * When openApp is true, the intent targets the main activity with action "open". Otherwise it
     * is a broadcast back to ClockWidgetProvider tagged with target 3, which onRefreshIntent hands
     * to pendingViews. For example, (false, 7) yields extra_target_id 3 and extra_item_id 7.
     */
    private fun createLaunchIntent(openApp: Boolean, clockConfigId: Int): Intent {
        val intent: Intent
        if (openApp) {
            intent = ActivityIntents.createMainIntent(context)
            intent.action = "open"
        } else {
            intent = Intent(context, ClockWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra("extra_target_id", 3)
            intent.putExtra("extra_item_id", clockConfigId)
        }
        return intent
    }

    /**
     * openApp must match the flag given to createLaunchIntent, because an activity intent has to
     * be wrapped with getActivity and a broadcast with getBroadcast.
     */
    private fun createPendingIntent(intent: Intent, openApp: Boolean, requestCode: Int): PendingIntent {
        if (openApp) {
            return PendingIntents.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return PendingIntents.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The millis value is stored as a formatted date string, not as a raw number.
     */
    private fun putCommonExtras(intent: Intent, millis: Long) {
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetState.info.widgetId)
        intent.putExtra("locationId", widgetState.location.getCurrentLocationId())
        intent.putExtra("date", TimeUtil.formatDate(millis))
    }

    /**
     * The receiver is unregistered only under the same flag that guarded its registration, since
     * unregistering a receiver that was never registered throws IllegalArgumentException. The
     * observer is detached before the cursor is closed.
     */
    protected override fun onDispose() {
        if (DeviceInfo.screenReceiverEnabled) {
            context.unregisterReceiver(screenReceiver)
        }
        widgetState.momentModel.changes.remove(momentListener)
        HostApp.getWidgetSelectionController().changeEvent.remove(locationListener2)
        HostApp.removeOrientationListener(settingsListener)
        clearPendingViews()
        if (alarmsCursor != null) {
            alarmsCursor!!.unregisterContentObserver(alarmsObserver)
            alarmsCursor!!.close()
        }
        alarmsCursor = null
        alarmsObserver = null
    }

    /**
     * The views are pushed once before any listener is attached, so the widget shows current
     * content even if no event arrives.
     */
    protected override fun onStart() {
        updateIfNotRefreshing()
        widgetState.momentModel.changes.add(momentListener)

        HostApp.getWidgetSelectionController().changeEvent.add(locationListener2)
        if (DeviceInfo.screenReceiverEnabled) {
            val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
            ContextCompat.registerReceiver(context, screenReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        }

        alarmsCursor = context.contentResolver.query(AlarmsContract.Alarms.CONTENT_URI,
            null, null, null, null)
        // Runs on the main handler and calls onUpdateViews directly, which skips the refreshing
        // check that the other listeners go through.
        alarmsObserver = object : ContentObserver(RsSystemContext.requireInstance().mainHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                d(getDebugTag(), "onAlarmsUpdated")
                onUpdateViews()
            }
        }
        // A null cursor leaves the observer created but unregistered, so alarm changes then cause
        // no redraw.
        if (alarmsCursor != null) {
            alarmsCursor!!.registerContentObserver(alarmsObserver)
        }
    }

    /**
     * Rebuilds the full RemoteViews every time and replaces the widget's views rather than
     * applying a partial update.
     */
    protected override fun onUpdateViews() {
        if (AppLog.logInfo) {
            p(getDebugTag(), "doUpdateRemoteViews(), id=" + widgetId)
        }
        val views = createRemoteViews()
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views)
    }

    /**
     * The new bundle is used for sizing only when no stored options exist, because
     * updateWidgetSize prefers this.options.
     */
    override fun onOptionsChanged(newOptions: Bundle) {
        super.onOptionsChanged(newOptions)
        updateWidgetSize(newOptions)
        updateIfNotRefreshing()
    }

    /**
     * Stored options override the bundle. The only effect here is the log line. Orientation 1 is
     * Configuration.ORIENTATION_PORTRAIT; for example, in portrait with minWidth 110 dp and
     * maxHeight 180 dp, those two values are converted to pixels and logged.
     */
    private fun updateWidgetSize(bundle: Bundle) {
        var options = WidgetOptions(bundle)
        if (this.options != null) {
            options = this.options!!
        }
        // Portrait uses the minimum width and the maximum height
        val portrait: Boolean = context.resources.configuration.orientation == 1
        val w = DimenUtil.dpToPxRounded(context, if (portrait) options.minWidth else options.maxWidth)
        val h = DimenUtil.dpToPxRounded(context, if (portrait) options.maxHeight else options.minHeight)

        log(getDebugTag(), "updateWidgetSize: width=%d, height=%d", w, h)
    }

    /**
     * Intents are ignored while the controller is inactive. A target-3 intent goes to each pending
     * builder in turn, and the first one that returns true consumes it. Any other intent opens the
     * app only if it carries a locationId extra.
     */
    override fun onRefreshIntent(intent: Intent) {
        super.onRefreshIntent(intent)
        if (!isActive()) {
            return
        }
        val targetId = intent?.getIntExtra("extra_target_id", -1) ?: -1
        if (targetId == 3) {
            pendingViews.forEach {
                if (it.onIntent(intent!!)) {
                    return
                }
            }
        } else {
            if (intent?.extras?.getString("locationId") != null) {
                launchApp()
            }
        }
    }

    /**
     * Provider 6 selects the forecast layout; every other provider selects the resizable big clock
     * layout.
     */
    override fun createRemoteViews(): RemoteViews {
        var views: RemoteViews? = null
        if (widgetState.info.providerId == 6) {
            views = buildForecastViews()
        } else {
            views = buildMultiSizeViews()
        }
        return views!!
    }

    /**
     * The root opens the app and the time opens the system alarm list. The date gets a calendar
     * handler only when that component resolves on the device. Both use request code 0, but their
     * intents differ in action, so their PendingIntents stay distinct.
     */
    private fun setRemoteClickHandlers(views: RemoteViews): RemoteViews {
        val app_intent = createOpenPendingIntent()
        views.setOnClickPendingIntent(R.id.root, app_intent)

        var intent = Intent(AlarmClock.ACTION_SHOW_ALARMS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        var pendingIntent = PendingIntents.getActivity(context, 0, intent, 0)
        views.setOnClickPendingIntent(R.id.time, pendingIntent)

        intent = Intent(Intent.ACTION_VIEW)
        intent.component = ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity")
        if (isIntentResolvable(context, intent)) {
            pendingIntent = PendingIntents.getActivity(context, 0, intent, 0)
            views.setOnClickPendingIntent(R.id.date, pendingIntent)
        }

        return views
    }

    /**
     * On API 31 and above, with reported sizes, one ClockBigViewController is built per size and
     * the SizeF-to-RemoteViews map lets the launcher choose the layout. Otherwise, a single
     * builder is sized from orientation and also attached, started and subscribed to.
     */
    private fun buildMultiSizeViews(): RemoteViews {
        clearPendingViews()
        val options = WidgetOptions(loadWidgetOptions())

        var portrait = false
        val orientation = context.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portrait = true
        }

        // These sizes are used only by the single-size path below.
        var w = DimenUtil.dpToPxRounded(context, if (portrait) options.minWidth else options.maxWidth)
        var h = DimenUtil.dpToPxRounded(context, if (portrait) options.maxHeight else options.minHeight)

        val sizes = options.sizes
        if (sizes?.isNotEmpty() == true && Build.VERSION.SDK_INT >= 31) {
            var views: MutableMap<SizeF, RemoteViews> = HashMap()
            for (size in sizes) {
                var builder = ClockBigViewController(widgetState)
                builder.widgetInfos = settings
                // The size is rounded in dp before conversion, for example 180.6 dp becomes 181 dp
                // and is then converted to pixels.
                builder.widgetWidth = DimenUtil.dpToPxRounded(context, size.width.roundToInt())
                builder.widgetHeight = DimenUtil.dpToPxRounded(context, size.height.roundToInt())
                builder.isInteractive = refreshing
                builder.configIntentBuilder = object : WidgetIntentBuilder {
                    override fun build(): PendingIntent {
                        return createConfigPendingIntent()
                    }
                }
                builder.refreshIntentBuilder = object : WidgetIntentBuilder {
                    override fun build(): PendingIntent? {
                        return createRefreshPendingIntent()
                    }
                }
                pendingViews.add(builder)
                val rv = builder.buildViews()

                setRemoteClickHandlers(rv)
                views[size] = rv
            }
            return RemoteViewsFactory.createRemoteViews(views)
        }

        var view = ClockBigViewController(widgetState)
        view.widgetInfos = settings
        view.widgetWidth = w
        view.widgetHeight = h
        view.isInteractive = refreshing
        view.configIntentBuilder = object : WidgetIntentBuilder {
            override fun build(): PendingIntent {
                return createConfigPendingIntent()
            }
        }
        view.refreshIntentBuilder = object : WidgetIntentBuilder {
            override fun build(): PendingIntent? {
                return createRefreshPendingIntent()
            }
        }
        // Attaching and subscribing before start lets any change the builder emits re-push the
        // views through onUpdateViews.
        view.onControllerAttached(this)
        view.changeEvent.add { updateViewsFromCallback(this) }
        view.start()
        pendingViews.add(view)
        return setRemoteClickHandlers(view.buildViews())
    }

    /**
     * This follows the same split as buildMultiSizeViews. In the per-size branch, the portrait
     * flag comes from the size's shape rather than the device orientation, so 110x180 dp counts as
     * portrait.
     */
    private fun buildForecastViews(): RemoteViews {
        clearPendingViews()
        val options = WidgetOptions(loadWidgetOptions())
        val sizes = options.sizes
        if (sizes?.isNotEmpty() == true && Build.VERSION.SDK_INT >= 31) {
            var views = HashMap<SizeF, RemoteViews>()
            for (i in 0 until sizes.size ) {
                val size = sizes[i]
                var builder = createForecastBuilder()
                builder.setSize(
                    DimenUtil.dpToPxRounded(
                        context,
                        size.width.roundToInt()
                    ),
                    DimenUtil.dpToPxRounded(
                        context,
                        size.height.roundToInt()
                    ),
                    size.height > size.width
                )

                pendingViews.add(builder)
                views[size] = setRemoteClickHandlers(builder.buildViews())
            }

            if (CoreConfig.debug) {
                p(getDebugTag(), "view count ${views.size}")
            }
            return RemoteViewsFactory.createRemoteViews(views)
        } else {
            val builder = createForecastBuilder()
            // The single-size fallback takes min or max dimensions by device orientation, the same
            // way buildMultiSizeViews does.
            val portrait = context.resources.configuration.orientation == 1
            val w = DimenUtil.dpToPxRounded(context, if (portrait) options.minWidth else options.maxWidth)
            val h = DimenUtil.dpToPxRounded(context, if (portrait) options.maxHeight else options.minHeight)
            builder.setSize(w, h, portrait)
            // Only this path attaches, refreshes and listens to the builder, so forecast changes
            // re-push the views.
            builder.onAttach(this)
            builder.refresh()
            builder.changeEvent.add { onForecastChanged(this) }
            pendingViews.add(builder)
            return setRemoteClickHandlers(builder.buildViews())
        }
    }


    /**
     * Button2 gets the refresh intent and button1 the config intent, both as callbacks that build
     * a PendingIntent only when the builder asks for one. contentHeight is read from the selection
     * controller by widget id; useDeviceTheme follows refreshing and isCompact follows isActive().
     */
    private fun createForecastBuilder(): ClockSmallExtendedViewController {
        val builder = ClockSmallExtendedViewController(widgetState.momentModel)
        builder.widgetInfo = ForecastCellStyle.create(settings, getInfo())
        builder.clockController.setButton2(object : WidgetIntentBuilder {
            override fun build(): PendingIntent? {
                return createRefreshPendingIntent()
            }
        })
        builder.clockController.setButton1(object : WidgetIntentBuilder {
            override fun build(): PendingIntent {
                return createConfigPendingIntent()
            }
        })

        // Forecast cell taps route through buildForecastIntent, which uses providerId as the item
        // id.
        val forecastProvider = ForecastIntentFactory { providerId, isRepo, info, time ->
            buildForecastIntent(this,
            providerId,
            isRepo,
            info,
            time)

        }
        // Location taps route through buildLocationForecastIntent, which always uses item id -1.
        val forecastSettings = ForecastPendingIntents { providerId, isRepo, info, time ->
            buildLocationForecastIntent(this,
                providerId,
                isRepo,
                info,
                time)
        }
        builder.forecastProvider = forecastProvider
        builder.forecastSettings = forecastSettings
        builder.contentHeight = HostApp.getWidgetSelectionController().getValue(widgetState.info.widgetId)
        builder.widgetInfo = ForecastCellStyle.create(settings, getInfo())
        builder.useDeviceTheme = refreshing
        builder.isCompact = isActive()
        return builder
    }

    /**
     * A millis of 0 means live, so "live" is set instead of a formatted "time". The location id
     * always comes from the widget state.
     */
    protected fun putLocationExtras(intent: Intent, locationInfo: LocationInfo, millis: Long) {
        intent.putExtra("locationId", widgetState.location.getCurrentLocationId())
        if (millis == 0L) {
            intent.putExtra("live", true)
        } else {
            intent.putExtra("time", TimeUtil.formatTime(millis))
        }

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetState.info.widgetId)
    }

    companion object {
        /**
         * Returns early while refreshing, so moment changes during a refresh do not trigger a
         * rebuild.
         */
        private fun onMomentModelChange2(controller: ClockWidgetController, event: Any?) {
            if (AppLog.logInfo) {
                p(controller.getDebugTag(), "onMomentModelChange()")
            }
            if (controller.refreshing) {
                return
            }
            controller.updateIfNotRefreshing()
        }

        /**
         * When the event's widgetId matches either the current or the selected location id, the
         * event's moment is copied into the model clock, the model is marked changed and
         * validation is paused. The update then runs whether or not there was a match.
         */
        private fun onLocationChanged(controller: ClockWidgetController, event: WidgetMomentChangeEvent) {
            if (sameLocationId(controller.widgetState.location.getCurrentLocationId(), event.widgetId) || sameLocationId(controller.widgetState.location.getSelectedId(), event.widgetId)) {
                val momentModel = controller.widgetState.momentModel
                momentModel.clock.assign(event.moment)
                momentModel.markChanged()
                momentModel.pauseValidation()
            }

            controller.updateIfNotRefreshing()
        }

        /**
         * Called from the big builder's changeEvent in the single-size path.
         */
        private fun updateViewsFromCallback(controller: ClockWidgetController) {
            controller.onUpdateViews()
        }

        private fun onForecastChanged(controller: ClockWidgetController) {
            controller.onUpdateViews()
        }

        /**
         * isRepo chooses between opening the app and broadcasting back to the provider. When
         * broadcasting, providerId becomes extra_item_id. nextRequestCode gives each PendingIntent
         * its own code so that FLAG_UPDATE_CURRENT does not overwrite another one's extras.
         */
        private fun buildForecastIntent(controller: ClockWidgetController, providerId: Int, isRepo: Boolean, info: LocationInfo, time: Long): PendingIntent {
            val intent = controller.createLaunchIntent(isRepo, providerId)
            controller.putCommonExtras(intent, time)
            return controller.createPendingIntent(intent, isRepo, controller.nextRequestCode())
        }

        /**
         * Always passes -1 as the item id and adds location extras instead of the date, so a zero
         * time produces a "live" intent.
         */
        private fun buildLocationForecastIntent(controller: ClockWidgetController, providerId: Int, isRepo: Boolean, info: LocationInfo, time: Long): PendingIntent {
            val intent = controller.createLaunchIntent(isRepo, -1)
            controller.putLocationExtras(intent, info, time)
            return controller.createPendingIntent(intent, isRepo, controller.nextRequestCode())
        }
    }
}
