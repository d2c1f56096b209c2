package yo.core.weather.cache

import rs.core.App
import rs.core.task.CoroutineTask
import yo.core.weather.WeatherManager
import yo.core.weather.WeatherRequest

/**
 * Reads the cached record of a request, off the main thread.
 */
class WeatherCacheLoadTask(val request: WeatherRequest) : CoroutineTask(App.taskScope()) {
    var forceLoad = false

    var record: WeatherCacheRecord? = null
        private set

    // Taken on the thread that makes the task: the manager hands out its cache and resolves the
    // request's provider on the main thread only.
    private val cache = WeatherManager.cache
    private val locationId = request.getResolvedId()
    private val providerId = request.getServerUrl()

    override fun doRun() {
        record = cache.load(locationId, request.getRequestId(), providerId)
    }
}
