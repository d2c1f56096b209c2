/*
 * Tracks current-weather load tasks per location, keyed by resolved id, and runs them through one
 * shared LimitedTaskQueue created with a limit of 3. loadWeather registers and enqueues a task.
 * When a task finishes and is still registered, signal fires with its resolved id, and callers
 * then use getWeather to read the cache record and build a Weather with an icon adjusted for
 * night. needsReload, isLoading and removeStaleEntries inspect the task map against the weather
 * cache. cancelLoad and dispose detach listeners and drop registrations. The map and queue are
 * plain unguarded state, so most entry points assert the main thread.
 */
package yo.location.ui.mp.search.weather

import rs.core.CoreConfig
import rs.core.astro.AstroCalculator
import rs.core.d
import rs.core.event.Event
import rs.core.event.FunctionSignal
import rs.core.task.LimitedTaskQueue
import rs.core.task.TaskEvent
import rs.core.time.TimeUtil
import rs.core.util.checkOnMainThread
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.weather.WeatherIconPicker
import yo.core.weather.WeatherLoadTask
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherText
import yo.core.weather.cache.CurrentWeatherEntry
import yo.core.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.YoModel

class WeatherLoadController {
    private val changeSignal = FunctionSignal<String>()
    /**
     * Entries stay after their task finishes, so state can still be queried until cancelLoad,
     * removeStaleEntries or dispose removes them.
     */
    private val loadingTasks = HashMap<String, WeatherLoadTask>()
    /**
     * Null until the first load, and null again once the queue finishes (clearLoadTask), so the
     * next loadWeather builds a fresh queue.
     */
    private var loadTask: LimitedTaskQueue? = null
    private val cacheStore = WeatherIconPicker()
    /**
     * Created on the first night check and reused after that; isNightAt resets its time on each
     * call.
     */
    private val astronomy by lazy { createAstronomy() }
    /**
     * Listeners are kept as fields so the same instances can later be unsubscribed.
     */
    private val taskFinishedListener = { event: Event -> clearLoadTask(event) }
    private val weatherLoadedListener = { event: Event -> onLoadTaskFinished(event) }

    /**
     * Fired with the resolved id when a registered weather load task finishes
     */
    val signal: FunctionSignal<String> get() = changeSignal

    private fun createAstronomy(): AstroCalculator {
        return AstroCalculator()
    }

    private fun clearLoadTask(e: Event) {
        checkOnMainThread()
        loadTask = null
    }

    private fun onLoadTaskFinished(e: Event) {
        check(e is TaskEvent)
        // Only WeatherLoadTask instances get weatherLoadedListener attached (in loadWeather), so
        // the cast matches.
        val task = checkNotNull(e.task) as WeatherLoadTask
        removeFinishedTask(task)
    }

    private fun removeFinishedTask(task: WeatherLoadTask) {
        checkOnMainThread()
        val key = task.request.resolvedId
        // A task whose registration was dropped does not fire the signal.
        if (loadingTasks.containsKey(key)) {
            changeSignal.fire(key)
        }
    }

    private fun findCacheEntry(id: String): WeatherCacheRecord? {
        // Builds the same "current" request that loadWeather uses, so the lookup hits the record
        // those tasks fill.
        val request = WeatherManager.createWeatherRequest(id, "current")
        return WeatherManager.cache.findRecord(request, false)
    }

    /**
     * Night means the sun is below the horizon (negative elevation) at the location's position;
     * false without coordinates.
     */
    private fun isNightAt(timeMs: Long, c: LocationInfo): Boolean {
        val a = astronomy
        a.setTime(timeMs)
        // A location without coordinates returns before the sun position is computed.
        val sunInfo = a.getSunPosition(c.coordinates ?: return false)
        return sunInfo.elevation < 0
    }

    fun dispose() {
        // Only listeners and registrations are removed here; tasks already handed to the queue are
        // not stopped by this method.
        changeSignal.removeAll()
        for (task in loadingTasks.values) {
            task.onFinishSignal.unsubscribe(weatherLoadedListener)
        }
        loadingTasks.clear()
        loadTask?.let {
            it.onFinishSignal.unsubscribe(taskFinishedListener)
            this.loadTask = null
        }
    }

    fun getWeather(resolvedId: String): Weather? {

        checkOnMainThread()
        // Null is returned when there is no record, the record is not loaded yet, or the location
        // is unknown.
        val entry = findCacheEntry(resolvedId) ?: return null
        if (!entry.isLoaded) return null
        val currentWeatherEntry = entry as CurrentWeatherEntry
        val moment = currentWeatherEntry.moment
        val temperature = WeatherText.formatTemperatureValue(moment, moment.temperature, false, false)
        val location = LocationInfos.find(resolvedId) ?: return null
        // Night is evaluated at call time, so the same cached moment can yield a different icon
        // later in the day.
        val isNight = isNightAt(TimeUtil.currentTimeMs(), location)
        val iconId = cacheStore.getAdjustedIconId(moment, isNight)
        return Weather(temperature, iconId, currentWeatherEntry.isUpdated)
    }

    fun needsReload(resolvedId: String): Boolean {
        checkOnMainThread()
        // Example: a registered task that finished without success gives true. A successful task
        // gives true only if its cache record has an error or is not loaded. No task or no record
        // gives false.
        val task = loadingTasks[resolvedId]
        if (task == null) {
            // no tasks for the resolved id registered
            return false
        }
        if (task.isFinished() && !task.isSuccess()) {
            return true
        }

        val entry = findCacheEntry(resolvedId) ?: return false
        return entry.error != null || !entry.isLoaded
    }

    fun isLoading(resolvedId: String): Boolean {
        checkOnMainThread()
        // Ids with no registered task count as not loading.
        val task = loadingTasks[resolvedId] ?: return false
        return !task.isFinished()
    }

    /**
     * Starts loading the current weather for the location,
     * unless a task for its resolved id is already registered.
     */
    fun loadWeather(abstractId: String) {
        checkOnMainThread()
        // Keying by resolved id makes abstract ids that resolve to the same location share one
        // entry. A second call returns early in release builds and throws in debug builds.
        val resolvedId = checkNotNull(YoModel.locationManager.resolveId(abstractId))
        if (CoreConfig.isDebug && loadingTasks.containsKey(resolvedId)) {
            throw IllegalStateException("Already loaded")
        }
        if (loadingTasks.containsKey(resolvedId)) return
        d("WeatherLoadController", "loadWeather: $abstractId")

        // The request is built from the abstract id, while the finish handler reads
        // request.resolvedId to match the map key.
        val request = WeatherManager.createWeatherRequest(abstractId, "current")
        request.fromCache = true
        request.clientItem = "favoriteLocations"

        val task = WeatherLoadTask(request)
        // once: the listener is dropped after its first call.
        task.onFinishSignal.once(weatherLoadedListener)
        loadingTasks[resolvedId] = task

        var queue = loadTask
        if (queue == null) {
            queue = LimitedTaskQueue(3)
            queue.name = "LocationSearch.WeatherLoadTask"
        }
        queue.enqueue(task)
        // A reused queue has already been started, so its finish listener is attached and start
        // called only for a newly created queue.
        if (!queue.isStarted()) {
            queue.onFinishSignal.add(taskFinishedListener)
            loadTask = queue
            queue.start()
        }
    }

    fun cancelLoad(resolvedId: String) {
        checkOnMainThread()
        val task = loadingTasks[resolvedId] ?: return
        // Unsubscribing first means that if the task finishes later, the change signal does not
        // fire for it.
        task.onFinishSignal.unsubscribe(weatherLoadedListener)
        loadingTasks.remove(resolvedId)
    }

    /**
     * Drops finished tasks that need a reload or lack an updated cache record, so a later
     * loadWeather can start them again. Unfinished tasks and up-to-date ones stay. Removal goes
     * through the iterator so the map can change during the loop.
     */
    fun removeStaleEntries() {
        val iterator = loadingTasks.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val key = entry.key
            val task = entry.value
            if (!task.isFinished()) {
                // still loading, wait for the task to finish
                continue
            }
            // Example: a failed task is removed here. A successful task with a loaded, error-free
            // record is kept only if that record isUpdated.
            if (needsReload(key)) {
                iterator.remove()
                continue
            }
            val cacheEntry = findCacheEntry(key)
            if (cacheEntry?.isUpdated != true) {
                // no updated cache record exists for the weather
                iterator.remove()
            }
        }
    }
}
