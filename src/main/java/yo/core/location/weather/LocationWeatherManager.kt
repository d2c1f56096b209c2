/*
 * Bundles the current and forecast weather providers of one location and merges their events. A
 * change in either one sets a flag in a shared WeatherUpdateFlags object, which fireUpdate sends
 * on updateEvent and then clears. Each new load task they report joins one CompositeTask, which is
 * created on first use and started if it is not running. When the composite starts, loadEvent
 * announces it; when it finishes, LoadFinishListener detaches itself and empties the slot, so the
 * next task opens a new composite. Alerts are kept apart and fire alertEvent only when the set
 * changes.
 */
package yo.core.location.weather

import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.task.CompositeTask
import rs.core.task.NewTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.core.location.LocationInfoState
import yo.core.location.LocationSelector
import yo.core.weather.alert.WeatherAlertSet

class LocationWeatherManager(private val location: LocationSelector) {
    var enabled = false
    var current: CurrentWeatherProvider
    var forecast: ForecastWeather
    private var updateEvent = FunctionSignal<Any?>()
    private var loadEvent = FunctionSignal<Any?>()
    private val alertEvent = FunctionSignal<Any?>()
    private var loadTask: CompositeTask? = null
    /**
     * Collects flags between fireUpdate calls; null means there is nothing to send.
     */
    private var pendingUpdate: WeatherUpdateFlags? = null
    private var alert: WeatherAlertSet? = null

    private val loadListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            val event = e as NewTask
            addLoadTask(event.task)
        }
    }

    private val currentChangedListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            // The flag is sent at once, so each change event from current becomes one updateEvent.
            val flags = getPendingUpdate()
            flags.setCurrent(true)
            fireUpdate()
        }
    }

    private val forecastListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            val event = e as NewTask

            addLoadTask(event.task)
        }
    }

    private val forecastChangedListener: ObjectEventListener<Any?> = object : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            var flags = getPendingUpdate()
            flags.forecast = true
            fireUpdate()
        }

    }

    init {
        this.current = CurrentWeatherProvider(location)
        this.forecast = ForecastWeather(location)
        current.taskEvent.addListener(loadListener)
        current.changeEvent.addListener(currentChangedListener)
        forecast.taskEvent.addListener(forecastListener)
        forecast.changeEvent.addListener(forecastChangedListener)
    }

    fun fireUpdate() {
        location.threadController.assertThread()
        // With no pending flags nothing fires; the flags are cleared before firing, so a listener
        // that asks for flags gets a fresh set.
        val flags = pendingUpdate?: return
        val event = DeltaEvent(Event.CHANGE, flags)
        this.pendingUpdate = null
        updateEvent.fire(event)
    }

    /**
     * Detaches from both providers before disposing them, and leaves loadTask and the alert as
     * they are.
     */
    fun dispose() {
        current.taskEvent.removeListener(loadListener)
        current.changeEvent.removeListener(currentChangedListener)
        current.dispose()
        forecast.taskEvent.removeListener(forecastListener)
        forecast.changeEvent.removeListener(forecastChangedListener)
        forecast.dispose()
        // The composite's loads are not cancelled: they are shared (a worker's, another screen's).
    }

    fun getLoadTask(): CompositeTask? {
        return this.loadTask
    }

    /**
     * Example: the first task creates and starts the composite; a second task that arrives while
     * it runs is only added; a task that arrives after the composite has finished, but before the
     * slot is cleared, is dropped.
     */
    fun addLoadTask(loadTask: Task2) {
        App.threadController.assertThread()
        var loadTask2 = this.loadTask
        if (loadTask2 == null) {
            loadTask2 = CompositeTask()
            loadTask2.label = "Location Weather load"
            loadTask2.name = loadTask2.label
            this.loadTask = loadTask2
        }
        if (loadTask2.isFinished) {
            return
        }
        loadTask2.add(loadTask, true, null)
        if (loadTask2.isRunning) return
        // The same callback fires loadEvent once on start, and LoadFinishListener later
        // unsubscribes it.
        val callback = { event: TaskEvent -> this.postLoadTask(loadTask2, event) }
        val tmp = LoadFinishListener(loadTask2, callback, this)
        loadTask2.onStartSignal.once(callback)
        loadTask2.onFinishSignal.addDynamicListener(tmp)
        loadTask2.start()
    }

    fun getAlert(): WeatherAlertSet? {
        return alert
    }

    /**
     * alertEvent fires only when the new set differs from the held one.
     */
    fun setAlert(h: WeatherAlertSet?) {
        if (this.alert == h) return
        this.alert = h
        alertEvent.fire(h)
    }

    fun getUpdateEvent(): FunctionSignal<Any?> {
        return updateEvent
    }

    fun getAlertEvent(): FunctionSignal<Any?> {
        return alertEvent
    }

    fun getLoadEvent(): FunctionSignal<Any?> {
        return loadEvent
    }

    /**
     * Both providers get the same three arguments, and each returned task is started right away.
     */
    fun startLoadTasks(useLastK: Boolean, lastUpdate: Long, ignoreSKVer: Boolean) {
        rs.core.App.threadController.assertThread()
        current.createWeatherTask(useLastK, lastUpdate, ignoreSKVer).start()
        forecast.createLoadTask(useLastK, lastUpdate, ignoreSKVer).start()

    }

    fun reloadAll() {
        rs.core.App.threadController.assertThread()
        current.forceRefresh()
        forecast.reload()
    }

    /**
     * Reloads both providers on a full change, or on any change whose landscape flag is unset.
     */
    fun onLocationChanged(delta: LocationInfoState) {
        rs.core.App.threadController.assertThread()
        if (delta.all || !delta.landscape) {
            current.forceRefresh()
            forecast.reload()
        }
    }

    private fun postLoadTask(loadTask2: CompositeTask, event: TaskEvent) {
        val e = NewTask(loadTask2)
        loadEvent.fire(e)
    }

    fun updateAlert(alert: WeatherAlertSet?) {
        setAlert(alert)
    }

    /**
     * Returns the existing pending flags or stores a new set, so several change events before one
     * fireUpdate share a single object.
     */
    fun getPendingUpdate(): WeatherUpdateFlags {
        location.threadController.assertThread()
        var pendingUpdate = this.pendingUpdate
        if (pendingUpdate == null) {
            pendingUpdate = WeatherUpdateFlags()
        }
        this.pendingUpdate = pendingUpdate
        return pendingUpdate!!
    }

    fun setLoadTask(loadTask: CompositeTask?) {
        this.loadTask = loadTask
    }

    /**
     * Cleans up after the composite finishes: it unsubscribes the start callback, removes itself,
     * and empties the manager's slot.
     */
    class LoadFinishListener internal constructor(
        private val loadTask: CompositeTask,
        private val callback: (TaskEvent) -> Unit,
        private val manager: LocationWeatherManager
    ) : ObjectEventListener<Any?> {
        fun onEvent(e: TaskEvent) {
            loadTask.onStartSignal.unsubscribe(callback)
            loadTask.onFinishSignal.removeListener(this)
            // Emptying the slot lets the next addLoadTask build a fresh composite.
            manager.setLoadTask(null)
        }

        override fun onEvent(e: Any?) {
            onEvent(e as TaskEvent)
        }

    }


}
