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

    override fun doRun() {
        record = WeatherManager.cache.load(request)
    }
}
