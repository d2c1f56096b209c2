/*
 * Base controller for one widget. It owns the widget's model, subscribes to location,
 * remote-config and screen on/off events in start, and redraws through updateRemoteViews, which
 * dispatches doUpdateRemoteViews and then calls the subclass's onUpdateViews. refreshWeather
 * starts reload tasks for current weather and, when enabled, the forecast. Tasks still running set
 * refreshing and are held in weatherTask and forecastTask. onLoadFinish clears refreshing and
 * redraws once both are null. Subclasses supply the views and the start, update and dispose hooks.
 * The companion builds pending and activity intents from one shared request-code counter.
 */
package yo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.SizeF
import android.widget.RemoteViews
import java.util.concurrent.TimeUnit
import rs.core.App
import rs.core.CoreConfig
import rs.core.logInfo
import rs.core.android.weatherCacheEnabled
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.locale.LocaleManager
import rs.core.system.PermissionHelper
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.AppLog
import rs.lib.android.util.PendingIntents
import yo.activity.ActivityIntents
import yo.app.R
import yo.core.location.LocationDelta
import yo.core.location.weather.WeatherUpdater
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherText
import yo.core.weather.cache.WeatherCacheLoadTask
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.widget.small.NanoWidgetProvider

/**
 * init throws IllegalStateException when info.locationId is null; logTag2 becomes the log tag,
 * which setLogTag can replace later.
 */
abstract class WidgetController(context: Context, info: WidgetInfo, logTag2: String) {
    @JvmField
    var context: Context

    @JvmField
    var disposed: Boolean

    abstract fun createRemoteViews(): RemoteViews?

    private var logTag = ""

    /**
     * Built anew on each read: a refresh broadcast restricted to this app's package and carrying
     * the widget id, used by createRefreshPendingIntent.
     */
    private val refreshIntent: Intent
        get() {
            val intent = Intent()
            intent.action = "yo.widget.ACTION_REFRESH"
            intent.setPackage(this.context.packageName)
            intent.putExtra("extra_widget_id", this.widgetState.info.widgetId)
            return intent
        }

    /**
     * Fires when the current-weather reload finishes. It unsubscribes itself and clears
     * weatherTask before calling onLoadFinish, so that onLoadFinish only has to wait on the
     * forecast task.
     */
    private val weatherTaskListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val t: Task2 = value.task
            this@WidgetController.log(this@WidgetController.logTag, "onEvent: $value, finished=${t.isFinished}")
            t.onFinishSignal.removeListener(this)
            this@WidgetController.weatherTask = null
            this@WidgetController.onLoadFinish(false)
        }
    }

    /**
     * f is true only on the delayed repost, which skips the animation wait; the task listeners
     * pass false. The method returns without change while either task is still running, so
     * refreshing ends only after the last one finishes.
     */
    private fun onLoadFinish(f: Boolean) {
        logInfo(logTag, "onLoadFinish: f=$f")
        if (this.weatherTask != null) {
            log(this.logTag, "onLoadFinish: tasks NOT ready")
            return
        }
        if (this.forecastTask != null) {
            log(this.logTag, "onLoadFinish: tasks NOT ready")
            return
        }
        // Example: at 2350 ms after refreshWeather the remainder is 350, so finishing is reposted
        // after 650 ms and lands on a whole second since the refresh began; a remainder of 20 or
        // less finishes now.
        val t = System.currentTimeMillis() - this.lastRefreshTime
        val delay = t % SECOND_MS
        if (!f && delay > 20L) {
            // own refresh animation is playing, delay and force finish
            val delayLeft = SECOND_MS - delay
            log(logTag, "onLoadFinish: delaying because of animation %d", delayLeft);
            // The disposed check keeps a repost from redrawing a controller that was disposed
            // during the wait.
            App.getMainThread().postAfter({ if (!disposed) onLoadFinish(true) }, delayLeft)
            return;
        }
        logInfo(this.logTag, "onLoadFinish: all tasks finished")
        this.refreshing = false
        updateRemoteViews()
    }

    private var weatherTask: Task2? = null

    /**
     * Same as weatherTaskListener, but for the forecast task, clearing forecastTask instead.
     */
    private val forecastTaskListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val t: Task2 = value.task
            this@WidgetController.log(this@WidgetController.logTag, "onEvent: $value, finished=${t.isFinished}")
            t.onFinishSignal.removeListener(this)
            this@WidgetController.forecastTask = null
            this@WidgetController.onLoadFinish(false)
        }
    }

    private var forecastTask: Task2? = null

    @JvmField
    protected var refreshing = false

    @JvmField
    protected var forecastEnabled = false

    /**
     * Shared widget settings taken from the host model in init; applyTextColor reads their theme
     * and text color.
     */
    var settings: WidgetSettings

    /**
     * Set by refreshWeather; onLoadFinish measures the animation phase from it.
     */
    private var lastRefreshTime: Long = 0

    private var active = true

    private var paused = false

    var started = false
        private set

    private val targetId: Int
    /**
     * Only a changed location starts a load of the current weather cache for the selected
     * location.
     */
    private val locationListener = { e: Any? ->
        val delta = (e as DeltaEvent).delta as LocationDelta
        if (!CoreConfig.skipWeatherLoad && weatherCacheEnabled && delta.locationChanged) {
            // Uses the location's current id, while start requests the cache for info.locationId.
            val location = this.widgetState.location
            YoModel.locationManager
            val request = WeatherManager.createWeatherRequest(location.getCurrentLocationId(), "current")
            val task = WeatherCacheLoadTask(request)
            task.start()
        }
    }
    /**
     * Re-applies the remote-config flag to the current weather's suspended state on every
     * remote-config change, the same call start makes once.
     */
    private val configChangeCallback = {
        val isAllowed = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
        val current = this.widgetState.location.weatherLocation.current
        current.setSuspended(isAllowed)
    }

    /**
     * Runs on HostApp.screenOffEvent. The delay is applied only to providers the remote config
     * marks as limited in background.
     */
    private val weatherRestartCallback = {
        // apply the background download delay for providers limited in background
        val current = this.widgetState.location.weatherLocation.current
        val config = YoModel.remoteConfig
        if (config.isProviderLimitedInBackground(current.provider)) {
            current.setMaxAge(config.getLongParameter("limit_background_weather_delay_ms"))
        }
        onWeatherReloadDelayed()
    }

    /**
     * Runs on HostApp.screenOnEvent. It clears the delay and, for limited providers, starts a
     * reload with 300000 (5 * 60 * 1000) as the second argument, where refreshWeather passes 0.
     */
    private val weatherDelayCallback = {
        // reset download delay
        val current = this.widgetState.location.weatherLocation.current
        current.setMaxAge(0L)
        val config = YoModel.remoteConfig
        if (config.isProviderLimitedInBackground(current.provider)) {
            val refreshTask = current.createWeatherTask(true, (5 * 60 * 1000).toLong(), false)
            refreshTask.start()
        }
        onWeatherReloadReset()
    }

    /**
     * Subclass hooks called after the screen-off and screen-on handling respectively; both are
     * empty by default.
     */
    protected open fun onWeatherReloadDelayed() {
    }

    protected open fun onWeatherReloadReset() {
    }

    /**
     * Gets doUpdateRemoteViews before every redraw attempt, even when view updates are not
     * allowed; its listeners are cleared in dispose.
     */
    @JvmField
    var remoteViewsEvents: FunctionSignal<Event> = FunctionSignal()

    /**
     * When false, updateRemoteViews still dispatches its event but skips reading widget options
     * and calling onUpdateViews.
     */
    private var viewsUpdateAllowed = true

    @JvmField
    val widgetState: WidgetModel

    private val info: WidgetInfo

    open fun isActive(): Boolean {
        return active
    }

    open fun setActive(value: Boolean) {
        this.active = value
    }

    open var options: WidgetOptions? = null

    fun isPaused(): Boolean {
        return paused
    }

    fun setPaused(value: Boolean) {
        paused = value
    }

    fun setLogTag(tag: String) {
        logTag = tag
    }

    /**
     * Output verbose log
     */
    protected fun log(tag: String, text: String, vararg args: Any?) {
        if (AppLog.logDetailed) {
            AppLog.logFormattedTagged(tag, text, *args)
        }
    }

    /**
     * In the base class this only parses and logs the options and the orientation.
     */
    open fun onOptionsChanged(newOptions: Bundle) {
        val options = WidgetOptions(newOptions)
        val isPortrait: Boolean = this.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        logInfo(logTag, "onAppWidgetOptionsChanged: isPortrait=${isPortrait}, $options")
    }

    open fun onRefreshIntent(intent: Intent) {
    }

    /**
     * Does nothing while a refresh is in progress. A task that is already finished after start()
     * counts as done and gets no listener. refreshing turns true only if at least one task is
     * still running.
     */
    fun refreshWeather() {
        AppLog.logFormattedTagged(this.logTag, "onRefreshWeather: myIsRefreshing=%b", this.refreshing)
        if (this.refreshing) {
            return
        }
        this.lastRefreshTime = System.currentTimeMillis()
        val currentWeatherReloadTask = widgetState.momentModel.location.weatherLocation.current.createWeatherTask(true, 0L, true)
        currentWeatherReloadTask.start()
        var myIsDoingNewTask: Boolean
        if (currentWeatherReloadTask.isFinished) {
            myIsDoingNewTask = false
        } else {
            myIsDoingNewTask = true
            this.weatherTask = currentWeatherReloadTask
            currentWeatherReloadTask.onFinishSignal.addListener(weatherTaskListener)
        }
        logInfo(logTag, "onRefreshWeather: currentWeatherReloadTask=$currentWeatherReloadTask, finished=${currentWeatherReloadTask.isFinished}")
        if (this.forecastEnabled) {
            var forecastTask = widgetState.momentModel.location.weatherLocation.forecast.createLoadTask(true, 0L, true)
            forecastTask.start()
            if (!forecastTask.isFinished) {
                myIsDoingNewTask = true
                this.forecastTask = forecastTask
                forecastTask.onFinishSignal.addListener(forecastTaskListener)
            }
            logInfo(logTag, "onRefreshWeather: forecastTask=$forecastTask, finished=${forecastTask.isFinished}")
        }
        // If every task finished at once, refreshing stays false and no listener will call
        // onLoadFinish, so the redraw below is the only one for this refresh.
        this.refreshing = myIsDoingNewTask
        logInfo(logTag, "onRefreshWeather: show refreshing=${myIsDoingNewTask}")
        updateRemoteViews()
    }

    fun updateLocation() {
        widgetState.location.selectLocationAsync(widgetState.info.locationId)
        updateIfNotRefreshing()
    }

    /**
     * Sets started and subscribes the location listener. Unless weather loading is skipped, it
     * reads the weather cache for info.locationId, forces sync with the WeatherUpdater intervals
     * and sets suspension from remote config. Remote-config and screen events are subscribed in
     * every case, and then the subclass onStart runs.
     */
    fun start() {
        if (AppLog.logDetailed) {
            logInfo("WidgetController.start(), id=${this.widgetId}")
        }
        this.started = true
        val location = this.widgetState.location
        location.dispatcher.add(locationListener)
        val weather = location.weatherLocation
        if (!CoreConfig.skipWeatherLoad) {
            if (weatherCacheEnabled) {
                // The widgets' repository is the host model (their settings come from it): its load
                // runs once, so this only makes sure it was started before the cache read.
                HostApp.loadHostModel()
                val request = WeatherManager.createWeatherRequest(this.widgetState.info.locationId, "current")
                val task = WeatherCacheLoadTask(request)
                task.start()
            }
            val current = weather.current
            val manager = current.sync
            manager.forceUpdate = true
            manager.setIntervals(WeatherUpdater.intervals)
            current.setSuspended(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed())
        }
        YoModel.remoteConfig.onChange.add(configChangeCallback)
        HostApp.screenOnEvent.add(weatherDelayCallback)
        HostApp.screenOffEvent.add(weatherRestartCallback)
        onStart()
    }

    protected abstract fun onStart()
    protected abstract fun onUpdateViews()

    /**
     * Shows "?" after the translated label when pressure has an error or the weather is missing or
     * expired; otherwise it shows the described pressure.
     */
    protected fun setPressureText(remoteViews: RemoteViews, pressureTextViewId: Int) {
        val model = widgetState.momentModel
        val weather = model.weather
        val pressure = weather.pressure
        var text: String = LocaleManager.translate("Pressure") + " "
        text += if (pressure.error != null || !(weather.hasWeather && !weather.isExpired)) "?" else WeatherText.describePressure(weather)
        setTextAndColor(remoteViews, pressureTextViewId, text)
    }

    /**
     * Skipped while refreshing, because onLoadFinish redraws when the tasks end.
     */
    fun updateIfNotRefreshing() {
        if (this.refreshing) return
        updateRemoteViews()
    }

    fun getDebugTag(): String {
        if (CoreConfig.debugTags) {
            return this.toString()
        }
        return this.logTag
    }

    /**
     * Shares the companion counter with every controller and with createUpdatePendingIntent, so
     * distinct pending intents get distinct request codes.
     */
    fun nextRequestCode(): Int {
        requestCode++
        return requestCode
    }

    /**
     * The device theme keeps the layout's color. Any other theme forces full alpha, so a textColor
     * of 0x336699 becomes 0xFF336699.
     */
    protected fun applyTextColor(remoteViews: RemoteViews, id: Int) {
        if (settings.theme != WidgetSettings.ThemeMode.THEME_DEVICE) {
            val color = 0xFF000000.toInt() or settings.textColor
            remoteViews.setTextColor(id, color)
        }
    }

    protected fun setTextAndColor(remoteViews: RemoteViews, viewId: Int, text: String) {
        remoteViews.setTextViewText(viewId, text)
        applyTextColor(remoteViews, viewId)
    }

    /**
     * While refreshing, the pending intent is null, so the button gets no click action until a
     * later redraw.
     */
    protected fun setRefreshButton(remoteViews: RemoteViews) {
        val pi = this.createRefreshPendingIntent()
        remoteViews.setOnClickPendingIntent(R.id.btn_refresh, pi)
    }

    protected fun createRefreshPendingIntent(): PendingIntent? {
        if (refreshing) return null
        val intent = refreshIntent
        return PendingIntents.create(this.context, this.nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    protected fun createOpenPendingIntent(): PendingIntent {
        // Tapping sends an update broadcast to NanoWidgetProvider for the currently selected
        // location and this controller's targetId.
        return createUpdatePendingIntent(this.context, this.widgetState.info.widgetId, this.widgetState.location.getCurrentLocationId(), this.targetId)
    }

    protected fun launchApp(date: String? = null, time: String? = null) {
        val locationId = this.widgetState.location.getCurrentLocationId()
        Companion.launchApp(this.context, locationId, date, time)
    }

    /**
     * Marks the controller as disposed first, so a pending onLoadFinish repost does nothing. It
     * then detaches the task listeners and every subscription made in start, and runs the subclass
     * onDispose before the model is released.
     */
    fun dispose() {
        log(logTag, "dispose: id=${this.widgetId}")
        this.disposed = true
        this.weatherTask?.onFinishSignal?.removeListener(weatherTaskListener)
        this.weatherTask = null
        this.forecastTask?.onFinishSignal?.removeListener(forecastTaskListener)
        this.forecastTask = null
        val location = widgetState.location
        if (location.dispatcher.isSubscribed(locationListener)) {
            location.dispatcher.unsubscribe(locationListener)
        }
        YoModel.remoteConfig.onChange.remove(configChangeCallback)
        HostApp.screenOnEvent.remove(weatherDelayCallback)
        HostApp.screenOffEvent.remove(weatherRestartCallback)
        remoteViewsEvents.clear()
        onDispose()
        this.widgetState.release()
    }

    protected abstract fun onDispose()

    /**
     * If not allowed, base class will not update remote views
     */
    fun setViewsUpdateAllowed(isAllowed: Boolean) {
        viewsUpdateAllowed = isAllowed
    }

    /**
     * Any failure, including a null manager or null options, is wrapped in
     * WidgetServiceDeadException. updateRemoteViews calls this outside its try block, so the
     * exception propagates to its caller.
     */
    protected fun loadWidgetOptions(): Bundle {
        val manager = PermissionHelper.getAppWidgetManager(this.context)
        return try {
            manager!!.getAppWidgetOptions(this.widgetState.info.widgetId)!!
        } catch (e: Exception) {
            // widget service is dead
            throw WidgetServiceDeadException(e)
        }
    }

    protected fun createLaunchIntent(activityClass: Class<*>): Intent {
        return createActivityIntent(activityClass, this.context, this.widgetState.info.widgetId)
    }

    val widgetId: Int
        get() = widgetState.info.widgetId

    protected fun getInfo(): WidgetInfo {
        return info
    }

    class WidgetServiceDeadException(e: Exception) : RuntimeException(e)


    /**
     * A null locationId is rejected before any field is assigned.
     */
    init {
        if (info.locationId == null) {
            throw IllegalStateException("locationId is null")
        }
        this.disposed = false
        this.logTag = logTag2
        this.widgetState = WidgetModel(info)
        this.targetId = info.targetId
        this.info = info
        this.context = context
        log(this.logTag, "init: " + info.widgetId)
        settings = HostApp.model.widgetSettings
    }

    /**
     * Widget options are read here only to log sizes when CoreConfig.logWidgetSize is set.
     * Exceptions from onUpdateViews are logged, and are rethrown wrapped only when
     * CoreConfig.throwErrors is set.
     */
    private fun updateRemoteViews() {
        remoteViewsEvents.dispatch(Event("doUpdateRemoteViews"))
        if (viewsUpdateAllowed) {
            val bundle = loadWidgetOptions()
            val widgetOptions = WidgetOptions(bundle)
            if (CoreConfig.logWidgetSize) {
                if (widgetOptions.sizes != null) {
                    for (size in widgetOptions.sizes!!) {
                        log(getDebugTag(), "updating view: widget size %s", size)
                    }
                } else {
                    log(getDebugTag(), "updating view: %s", widgetOptions)
                }
            }
            try {
                onUpdateViews()
            } catch (e: Exception) {
                AppLog.logSevereThrowable(e)
                if (CoreConfig.throwErrors) {
                    throw RuntimeException(e)
                }
            }
        }
    }

    companion object {
        /**
         * 1000 ms, the period onLoadFinish aligns the end of a refresh to.
         */
        private val SECOND_MS = TimeUnit.SECONDS.toMillis(1)

        @JvmField
        var updatesEnabled = true

        /**
         * Global request-code counter, incremented before each use, so the first code is 1001.
         */
        @JvmField
        var requestCode = 1000

        /**
         * Pending broadcast that updates the widget for the given location
         */
        @JvmStatic
        fun createUpdatePendingIntent(context: Context?, widgetId: Int, locationId: String?, targetId: Int): PendingIntent {
            // An explicit broadcast to NanoWidgetProvider with the standard widget update action;
            // the date extra is always put as null.
            val intent = Intent(context, NanoWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            intent.putExtra("locationId", locationId)
            intent.putExtra("date", null as String?)
            intent.putExtra("extra_target_id", targetId)
            // unique request code for each pending intent
            val code = ++requestCode
            return PendingIntents.create(context!!, code, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        fun createActivityIntent(activityClass: Class<*>?, context: Context?, widgetId: Int): Intent {
            val intent = Intent(context, activityClass)
            // NEW_TASK with CLEAR_TASK starts the activity as the root of a fresh task, replacing
            // any existing task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            intent.putExtra("extra_new_widget", false)
            return intent
        }

        @JvmStatic
        fun launchApp(context: Context, locationId: String?, widgetDate: String?, widgetTime: String?) {
            // Opens the main activity with the action "open" and the location, date and time
            // extras in a fresh task; null date and time values are passed through as they are.
            val intent = ActivityIntents.createMainIntent(context)
            intent.action = "open"
            intent.putExtra("locationId", locationId)
            intent.putExtra("date", widgetDate)
            intent.putExtra("time", widgetTime)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }

}
