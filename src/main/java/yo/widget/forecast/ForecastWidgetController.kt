/*
 * Drives a resizable forecast widget: it builds one forecast cell view per requested widget size,
 * assembles their RemoteViews and pushes them through AppWidgetManager. onStart subscribes to
 * location, moment, remote-config and day-selection changes, and the relevant ones funnel into
 * updateIfNotRefreshing, which leads to onUpdateViews and createRemoteViews; onDispose removes the
 * same subscriptions. Every rebuild first clears the previous cells, then sizes the new ones from
 * the widget options, corrected by checkWidgetSize when the reported dimensions are implausible.
 * Cells receive the controller's pending-intent factories, so taps either open the main activity
 * or broadcast an update to ForecastWidgetProvider.
 */
package yo.widget.forecast

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics
import android.util.SizeF
import android.widget.RemoteViews
import kotlin.math.min
import rs.core.CoreConfig
import rs.core.android.AndroidAssert
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil
import rs.lib.AppLog
import rs.lib.android.util.DimenUtil
import rs.lib.android.util.PendingIntents
import yo.activity.ActivityIntents
import yo.app.R
import yo.core.location.LocationDelta
import yo.core.location.LocationInfo
import yo.core.location.LocationSelector
import yo.core.location.moment.MomentDelta
import yo.core.location.moment.MomentModel
import yo.core.location.weather.ForecastWeather
import yo.core.location.weather.LocationWeatherManager
import yo.core.location.weather.WeatherUpdater
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherRequest
import yo.core.weather.cache.WeatherCacheLoadTask
import yo.host.HostApp
import yo.host.WidgetMomentChangeEvent
import yo.lib.mp.model.YoModel
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.WidgetOptions
import yo.widget.WidgetSettings
import yo.widget.clock.RemoteViewsFactory
import yo.widget.forecast.view.ForecastCellStyle
import yo.widget.forecast.view.ForecastViewController
import yo.widget.util.WidgetRenderer

class ForecastWidgetController(context: Context, info: WidgetInfo)
    : WidgetController(context, info, "ForecastWidgetController"), RemoteViewsUpdater, Parcelable {

    private var cachedWidgetParams: WidgetOptions? = null
    /**
     * Cells built by the latest createRemoteViews; emptied at the start of each rebuild and on
     * dispose, so it only ever holds the current cells.
     */
    private val cellViews: MutableList<ForecastViewController> = ArrayList<ForecastViewController>()
    /**
     * Forwards a selection change to every current cell, but only when the event's widgetId equals
     * the current location id, compared case-insensitively.
     */
    private val hostEventListener: ObjectEventListener<WidgetMomentChangeEvent> = object : ObjectEventListener<WidgetMomentChangeEvent> {
        override fun onEvent(value: WidgetMomentChangeEvent) {
            if (value.widgetId.equals(widgetState.location.getCurrentLocationId(), ignoreCase = true)) {
                for (view in cellViews) {
                    view.onLocationUpdate(value)
                }
            }
        }
    }
    /**
     * Handlers are kept in fields so the very same instances can be unsubscribed in onDispose; a
     * new lambda there would not match the registered one.
     */
    private val locationDeltaHandler: (event: Any?) -> Unit = { event: Any? -> handleLocationDelta(event as DeltaEvent) }
    private val locationIntentFactory: ForecastPendingIntents = ForecastPendingIntents { id: Int, live: Boolean, location: LocationInfo, time: Long ->
        createLocationPendingIntent(id, live, location, time)
    }
    private val momentDeltaHandler: (event: Any?) -> Unit = { event: Any? -> handleMomentDelta(event as Event) }
    /**
     * Registered in init and removed only in onDispose, so the controller keeps receiving
     * orientation changes until it is disposed.
     */
    private val orientationListener: HostApp.OrientationListener = object : HostApp.OrientationListener {
        override fun onOrientationChanged(isPortrait: Boolean) {
            log(getDebugTag(), "onOrientationChanged: isPortrait=%b", isPortrait)
            refreshOnOrientationChange()
        }
    }
    private val remoteConfigListener: () -> Unit = { syncBackgroundDownloadSetting() }
    /**
     * Handed to each cell as its data provider; unlike the location factory, its location argument
     * may be null.
     */
    private val timeIntentFactory: ForecastIntentFactory = ForecastIntentFactory { id: Int, live: Boolean, location: LocationInfo?, time: Long ->
        createTimePendingIntent(id, live, location, time)
    }

    /**
     * forecastEnabled is set on the base class at construction, before onStart runs.
     */
    init {
        HostApp.addOrientationListener(orientationListener)
        forecastEnabled = true
    }

    /**
     * Options already held by the base class are returned as they are; only when there are none is
     * the bundle loaded and size-checked. The cache keeps the uncorrected copy, while the caller
     * gets the corrected one.
     */
    private fun loadWidgetParams(): WidgetOptions {
        var widgetParams: WidgetOptions? = options
        if (widgetParams == null) {
            val bundle: Bundle = loadWidgetOptions()
            val rawParams = WidgetOptions(bundle)
            widgetParams = checkWidgetSize(rawParams)
            cachedWidgetParams = rawParams
        }
        return widgetParams
    }

    /**
     * A minWidth that is non-positive or, in pixels, wider than the display's shorter side marks
     * the size as implausible. Only in portrait is it then replaced by the display width minus one
     * forecast cell, converted back to dp: a 1080 px display at density 2.75 with a 300 px cell
     * gives (1080 - 300) / 2.75 = 283 dp. Zero maxWidth, minHeight and maxHeight are filled from
     * that width, from 124 and from minHeight. Work happens on a copy, so the caller's options
     * stay unchanged.
     */
    private fun checkWidgetSize(widgetParams: WidgetOptions): WidgetOptions {
        val metrics: DisplayMetrics = this.context.getResources().getDisplayMetrics()

        val minWidthPixels: Int = DimenUtil.dpToPxRounded(this.context, widgetParams.minWidth)
        val minDimensionPixels: Int = min(metrics.widthPixels, metrics.heightPixels)
        // 1 is Configuration.ORIENTATION_PORTRAIT, the same check createRemoteViews makes with the
        // named constant.
        val isPortrait: Boolean = this.context.getResources().getConfiguration().orientation == 1

        val isSuspiciousDevice: Boolean = minWidthPixels > minDimensionPixels || minWidthPixels <= 0
        val wp = widgetParams.copy()

        if (isSuspiciousDevice && isPortrait) {
            /**
             * The widget minWidth converted from dp to px should not exceed the smaller display dimension,
             * so the width is calculated from the display width instead.
             */
            log(getDebugTag(), "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b",
                isSuspiciousDevice, isPortrait)
            log(getDebugTag(), "checkProblemWidgetSize: %s", widgetParams)
            val cellWidthPixels: Int = this.context.getResources()
                .getDimensionPixelSize(R.dimen.forecast_cell_width)
            val customMinWidth = ((metrics.widthPixels - cellWidthPixels) / metrics.density).toInt() // back to dp
            wp.minWidth = customMinWidth
            if (wp.maxWidth == 0) {
                wp.maxWidth = customMinWidth
            }
            if (wp.minHeight == 0) {
                wp.minHeight = 124
            }
            if (wp.maxHeight == 0) {
                wp.maxHeight = wp.minHeight
            }
            log(getDebugTag(),
                "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d",
                metrics.widthPixels, metrics.heightPixels, metrics.density, customMinWidth)
        }

        // Runs for every portrait size, implausible or not, and reads maxHeight from the incoming
        // options.
        if (isPortrait) {
            // in portrait the max height is used as the min height
            wp.minHeight = widgetParams.maxHeight
        }
        return wp
    }

    /**
     * Each cell gets the shared moment model, the widget's style and its own pixel size; its
     * change event calls onUpdateViews, which rebuilds all cells of the widget. The selected
     * forecast day comes from the host's selection controller only while the widget is active,
     * otherwise day 0 is shown. The footer follows the refreshing state, and compact mode follows
     * showControls when settings exist for this widget id.
     */
    private fun createCellView(widthPixels: Int, heightPixels: Int): ForecastViewController {
        val options: WidgetSettings = settings
        val moment: MomentModel = widgetState.momentModel
        val view = ForecastViewController(moment)
        view.changeEvent.add { onUpdateViews() }
        val info: WidgetInfo = widgetState.info
        view.setModel(ForecastCellStyle.create(options, info))
        view.setSize(widthPixels, heightPixels)

        view.setDataProvider(timeIntentFactory)
        view.setListener(locationIntentFactory)
        view.setFooter(this)

        val widgetSettings: WidgetInfo? = options.getWidget(widgetId)

        val selectedForecastDay = if (isActive()) HostApp.getWidgetSelectionController()
                .getValue(info.widgetId) else 0
        log(getDebugTag(),
            "createView: id=%d, selectedDay=%d",
            info.widgetId, selectedForecastDay)
        view.setSelectedDay(selectedForecastDay)
        view.setModel(ForecastCellStyle.create(options, info))
        view.setShowFooter(this.refreshing)
        if (widgetSettings != null) {
            view.setCompact(widgetSettings.showControls)
        }
        return view
    }

    /**
     * Called at the start of createRemoteViews and from onDispose, so cells from a previous build
     * never outlive it.
     */
    private fun clearCellViews() {
        for (cellView in cellViews) {
            // A cleared cell no longer rebuilds the widget: its change would start this rebuild again.
            cellView.changeEvent.removeAll()
            cellView.fireChange()
        }
        cellViews.clear()
    }

    /**
     * A live intent opens the main activity with action open; otherwise it is an APPWIDGET_UPDATE
     * broadcast to ForecastWidgetProvider carrying forecastDay as extra_item_id, so a non-live tap
     * goes to the widget provider instead of opening the app.
     */
    private fun createBaseIntent(live: Boolean, forecastDay: Int): Intent {
        if (live) {
            val intent: Intent = ActivityIntents.createMainIntent(this.context)
            intent.setAction("open")
            return intent
        }
        val intent = Intent(this.context, ForecastWidgetProvider::class.java)
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE")
        intent.putExtra("extra_item_id", forecastDay)
        return intent
    }

    /**
     * Live intents become activity pending intents, others broadcasts. FLAG_UPDATE_CURRENT
     * replaces the extras of a matching pending intent, so callers pass a new request code to keep
     * each tap target distinct.
     */
    private fun createPendingIntent(intent: Intent, live: Boolean, requestCode: Int): PendingIntent? {
        val context: Context = this.context
        if (live) return PendingIntents.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        return PendingIntents.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Only a change of location counts; then, in non-debug builds with assertions enabled, the
     * forecast cache for the current location is loaded.
     */
    private fun handleLocationDelta(event: DeltaEvent) {
        val delta = event.delta as LocationDelta
        if (!delta.locationChanged) {
            return
        }
        if (!CoreConfig.debug) {
            if (AndroidAssert.assertEnabled) {
                val location = widgetState.location
                val request: WeatherRequest =
                    WeatherManager.createWeatherRequest(location.getCurrentLocationId(), "forecast")
                val task = WeatherCacheLoadTask(request)
                task.request.setLoaded(true)
                task.start()
            }
        }
    }

    /**
     * Ignored while refreshing; otherwise a rebuild follows only for a full, weather, day or
     * location change, so other moment changes leave the views as they are.
     */
    private fun handleMomentDelta(event: Event) {
        if (refreshing) {
            return
        }
        val delta: MomentDelta = (event as DeltaEvent).delta as MomentDelta
        if (delta.allChanged || delta.weatherChanged || delta.dayChanged || delta.locationDelta != null) {
            updateIfNotRefreshing()
        }
    }

    /**
     * Reapplied on every remote-config change, so the forecast's active state keeps following the
     * config after onStart.
     */
    private fun syncBackgroundDownloadSetting() {
        val isAggressiveBackgroundDownloadAllowed: Boolean =
            YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
        val location = widgetState.location
        location.weatherLocation.forecast.setActive(isAggressiveBackgroundDownloadAllowed)
    }

    /**
     * The id argument becomes the base intent's forecast day, while the extras carry the widget's
     * own id; a time of 0 marks the intent as live.
     */
    private fun createTimePendingIntent(appWidgetId: Int, live: Boolean, location: LocationInfo?, time: Long): PendingIntent? {
        val intent = createBaseIntent(live, appWidgetId)
        putTimeExtras(intent, time)
        return createPendingIntent(intent, live, nextRequestCode())
    }

    /**
     * Uses -1 as the forecast day; the location id in the extras comes from the widget's current
     * location, not from the location argument.
     */
    private fun createLocationPendingIntent(appWidgetId: Int, live: Boolean, location: LocationInfo, time: Long): PendingIntent? {
        val intent = createBaseIntent(live, -1)
        addLocationExtras(intent, location, time)
        return createPendingIntent(intent, live, nextRequestCode())
    }

    /**
     * The date is formatted from time even when time is 0, and in that case the live flag is added
     * as well.
     */
    private fun putTimeExtras(intent: Intent, time: Long) {
        intent.putExtra("appWidgetId", widgetState.info.widgetId)
        intent.putExtra("locationId", widgetState.location.getCurrentLocationId())
        intent.putExtra("date", TimeUtil.formatDate(time))
        if (time == 0L) {
            intent.putExtra("live", true)
        }
    }

    /**
     * A time of 0 means live and omits the time extra; any other time is sent formatted.
     */
    protected fun addLocationExtras(intent: Intent, location: LocationInfo, time: Long) {
        location.id
        intent.putExtra("locationId", widgetState.location.getCurrentLocationId())
        if (time == 0L) {
            intent.putExtra("live", true)
        } else {
            intent.putExtra("time", TimeUtil.formatTime(time))
        }
        intent.putExtra("appWidgetId", widgetState.info.widgetId)
    }

    fun refreshOnOrientationChange() {
        if (this.refreshing) return
        updateIfNotRefreshing()
    }

    fun noOp(): Unit {}

    override fun isActive(): Boolean {
        return super.isActive()
    }

    override var options: WidgetOptions?
        get() = super.options
        set(value) {
            super.options = value
        }

    /**
     * The new bundle is cached before the rebuild is requested.
     */
    override fun onOptionsChanged(optionsBundle: Bundle) {
        super.onOptionsChanged(optionsBundle)
        cachedWidgetParams = WidgetOptions(optionsBundle)
        updateIfNotRefreshing()
    }

    /**
     * Only the first cell receives the intent, and nothing happens while inactive or before any
     * cell exists.
     */
    override fun onRefreshIntent(intent: Intent) {
        log(getDebugTag(),
            "onReceive: widgetId=%d, intent=%s",
            widgetState.info.widgetId, intent)
        if (!isActive() || cellViews.isEmpty()) return
        cellViews[0].onReceive(intent)
    }

    /**
     * Cells learn the new state at once, so interaction follows activation without waiting for a
     * rebuild.
     */
    override fun setActive(value: Boolean) {
        super.setActive(value)
        for (cellView in cellViews) {
            cellView.setInteractionEnabled(value)
        }
    }

    /**
     * Button tinting always runs; the refresh button and configuration click are added only while
     * active. The configuration intent takes the next value of the shared request code so it does
     * not replace another pending intent with the same code.
     */
    override fun apply(remoteViews: RemoteViews) {
        WidgetRenderer.tintButtons(remoteViews, settings, refreshing)
        if (!isActive()) return
        setRefreshButton(remoteViews)
        val requestCode: Int = ++WidgetController.requestCode
        val intent: Intent = createLaunchIntent(ForecastWidgetConfigurationActivity::class.java)
        val pendingIntent =
            PendingIntents.getActivity(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent)
    }

    /**
     * Returns null once disposed. On Android 12 and later with reported sizes, one cell is built
     * per size and their views are mapped by size; otherwise a single cell uses minWidth by
     * maxHeight in portrait and maxWidth by minHeight in landscape, so 250 dp at density 2 becomes
     * 500 px.
     */
    override fun createRemoteViews(): RemoteViews? {
        if (disposed) return null
        val startTime: Long = System.currentTimeMillis()
        clearCellViews()
        val orientation: Int = this.context.getResources().getConfiguration().orientation
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT
        val widgetParams: WidgetOptions = loadWidgetParams()
        val list: List<SizeF>? = widgetParams.sizes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && list != null && !list.isEmpty()) {
            val viewMap: MutableMap<SizeF, RemoteViews> = HashMap()
            for (size in list) {
                val cell = createCellView(
                    widthPixels = Math.round(DimenUtil.dpToPx(this.context, size.getWidth())),
                    heightPixels =
                        Math.round(DimenUtil.dpToPx(this.context, size.getHeight()))
                )
                cellViews.add(cell)
                viewMap[size] = cell.buildRemoteViews()
            }

            val remoteViews: RemoteViews
            // With exactly two sizes, a paused controller on a Xiaomi device gets the two-layout
            // landscape and portrait RemoteViews instead of the size-mapped one.
            if (list.size == 2 && isPaused() && DeviceInfo.isXiaomi) {
                // the wider size is used as the landscape layout, the other one as the portrait layout
                var landscapeSize: SizeF = list[0]
                var portraitSize: SizeF = list[1]
                if (!(landscapeSize.getWidth() > portraitSize.getWidth())) {
                    val swap = portraitSize
                    portraitSize = landscapeSize
                    landscapeSize = swap
                }
                remoteViews = RemoteViews(viewMap[landscapeSize], viewMap[portraitSize])
            } else {
                remoteViews = RemoteViewsFactory.createRemoteViews(viewMap)
            }
            val elapsed = System.currentTimeMillis() - startTime
            AppLog.logFormattedIfEnabled(getDebugTag(), "createView: finished in %d ms", elapsed)
            return remoteViews
        } else {
            val width: Int = DimenUtil.dpToPxRounded(this.context, if (isPortrait) widgetParams.minWidth else widgetParams.maxWidth)
            val height: Int = DimenUtil.dpToPxRounded(this.context, if (isPortrait) widgetParams.maxHeight else widgetParams.minHeight)
            val cell = createCellView(width, height)
            checkNotNull(cell)
            cellViews.add(cell)
            val cellViews1: RemoteViews = cell.buildRemoteViews()
            val elapsed = System.currentTimeMillis() - startTime
            AppLog.logFormattedIfEnabled(getDebugTag(), "createView: finished in %d ms", elapsed)
            return cellViews1
        }
    }

    /**
     * Undoes each subscription made in onStart and the orientation listener from init; the
     * location handler is removed only if it is still subscribed.
     */
    override fun onDispose() {
        val location: LocationSelector = widgetState.location
        if (location.dispatcher.isSubscribed(locationDeltaHandler)) {
            location.dispatcher.remove(locationDeltaHandler)
        }
        widgetState.momentModel.changes.remove(momentDeltaHandler)
        HostApp.getWidgetSelectionController().changeEvent.removeListener(hostEventListener)

        HostApp.removeOrientationListener(orientationListener)
        YoModel.remoteConfig.onChange.remove(remoteConfigListener)
        clearCellViews()
    }

    /**
     * A current location id is required; without it onStart throws IllegalStateException before
     * subscribing to anything. In non-debug builds the forecast cache is forced to update on long
     * intervals and activated per remote config. The first update is requested before the moment
     * and selection listeners are added.
     */
    override fun onStart() {
        val location: LocationSelector = widgetState.location
        if (location.getCurrentLocationId() == null) {
            throw IllegalStateException("location.getId() is null")
        }
        val weatherLocation: LocationWeatherManager = location.weatherLocation
        location.dispatcher.add(locationDeltaHandler)

        if (!CoreConfig.debug) {
            if (AndroidAssert.assertEnabled) {
                HostApp.getAlarmController().dispose()
                val alarm: WeatherRequest =
                    WeatherManager.createWeatherRequest(location.getCurrentLocationId(), "forecast")
                val loadTask = WeatherCacheLoadTask(alarm)
                loadTask.request.setLoaded(true)
                loadTask.start()
            }
            val forecastLoad: ForecastWeather = weatherLocation.forecast
            val forecastCache: WeatherUpdater = forecastLoad.getCache()
            forecastCache.forceUpdate = true
            forecastCache.setIntervals(WeatherUpdater.longIntervals)
            forecastLoad.setActive(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed())
        }
        YoModel.remoteConfig.onChange.add(remoteConfigListener)
        updateIfNotRefreshing()
        widgetState.momentModel.changes.add(momentDeltaHandler)
        HostApp.getWidgetSelectionController().changeEvent.addListener(hostEventListener)
    }

    /**
     * Pushes the newly built views for this widget id; when createRemoteViews returns null after
     * dispose, nothing is sent.
     */
    override fun onUpdateViews() {
        log(getDebugTag(), "doUpdateRemoteViews")
        val remoteViews: RemoteViews = createRemoteViews() ?: return
        AppWidgetManager.getInstance(this.context).updateAppWidget(widgetId, remoteViews)
    }

    /**
     * For providers that the remote config limits in the background, the next forecast request
     * time is set to the configured delay; other providers are left unchanged.
     */
    override fun onWeatherReloadDelayed() {
        val forecastLoad: ForecastWeather =
            widgetState.location.weatherLocation.forecast
        val config = YoModel.remoteConfig
        if (config.isProviderLimitedInBackground(forecastLoad.getProvider())) {
            forecastLoad.setRequestTime(config.getLongParameter("limit_background_weather_delay_ms"))
        }
    }

    /**
     * The request time is always reset to 0, and limited providers also start a new load task.
     */
    override fun onWeatherReloadReset() {
        val forecastLoad: ForecastWeather =
            widgetState.location.weatherLocation.forecast
        forecastLoad.setRequestTime(0L)
        if (YoModel.remoteConfig.isProviderLimitedInBackground(forecastLoad.getProvider())) {
            forecastLoad.createLoadTask(true, 300000L, false).start()
        }
    }

    constructor(parcel: Parcel) : this(TODO("context"), TODO("info"))

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }

    companion object CREATOR : Parcelable.Creator<ForecastWidgetController> {
        override fun createFromParcel(parcel: Parcel): ForecastWidgetController {
            return ForecastWidgetController(parcel)
        }

        override fun newArray(size: Int): Array<ForecastWidgetController?> {
            return arrayOfNulls(size)
        }
    }
}
