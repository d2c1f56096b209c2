/*
 * Resolves one pending position fix into a LocationInfo by running a server-forced info load
 * inside a CompositeTask. notifyLocation stores the fix, cancels any running batch and starts a
 * new one when the network is up. On success onTaskFinish hands the result to the geo location
 * monitor's onLocationInfoKnown and clears the fix, and the batch's finish then tears everything
 * down. On an error the fix stays pending, so isEnabled stays true, and the Retrier or a
 * reconnection restarts the batch.
 */
package yo.core.location

import rs.core.Retrier
import rs.core.location.LocationData
import rs.core.net.NetworkMonitor
import rs.core.p
import rs.core.task.CompositeTask
import yo.core.AppBuild
import yo.core.weather.WeatherLoadTask
import yo.core.weather.WeatherManager

/**
 * Downloads location info for given geo location and also (optionally) home weather
 */

class SimpleLocationInfoDownloader(private val locationId: String?) : LocationProvider() {

    /**
     * Current batch; replaced on every restart and cleared by finish.
     */
    private var compositeTask: CompositeTask? = null
    private var infoTask: LocationInfoLoadTask? = null
    /**
     * Fix still waiting to be resolved; non-null means this provider is busy, which is exactly
     * what isEnabled reports.
     */
    private var pendingLocation: LocationData? = null
    private var loadHomeCurrent: Boolean = false
    private var loadHomeForecastNowcast: Boolean = false
    private var forceForecast: Boolean = false
    private val retryAction = {
        onRetry()
        Unit
    }
    /**
     * Each retry runs onRetry, which restarts only while a fix is pending.
     */
    private val retrier: Retrier = Retrier(retryAction)

    init {
        retrier.name = "SimpleLocationInfoDownloader"
        retrier.setEnabled(true)
    }

    private fun createCompositeTask(isManual: Boolean): CompositeTask {
        val compositeTask = CompositeTask()
        val infoTask = createInfoTask(isManual)
        infoTask.onFinishCallbackFun = { onInfoTaskDone(infoTask) }
        this.infoTask = infoTask
        compositeTask.add(infoTask)
        return compositeTask
    }

    private fun onInfoTaskDone(it: LocationInfoLoadTask) {
        onTaskFinish(it)
    }

    /**
     * Requires pendingLocation, otherwise throws. The request carries the coordinates as floats,
     * while the task's lat and lon fields hold the fix's altitude and accuracy, which onTaskFinish
     * passes on to onLocationInfoKnown as those values.
     */
    private fun createInfoTask(isManual: Boolean): LocationInfoLoadTask {
        val pendingLocation = pendingLocation ?: throw IllegalStateException("Required value was null.")
        val request = ServerLocationInfoRequest(pendingLocation.getLatitude().toFloat(), pendingLocation.getLongitude().toFloat())
        request.clientItem = locationId
        val infoTask = LocationInfoLoadTask(request)
        infoTask.forceServer = true
        infoTask.lat = pendingLocation.getAltitude()
        infoTask.lon = pendingLocation.getAccuracy()
        infoTask.manual = isManual
        infoTask.name = "LocationInfoLoadTask from SimpleLocationInfoDownloader"
        return infoTask
    }

    private fun onCompositeDone() {
        // A pending fix here means the batch ended without success or a newer fix replaced it, so
        // state is kept for the retry or the newer batch.
        if (pendingLocation != null) return
        finish()
    }

    /**
     * Stops retries, unsubscribes from network events and drops the batch and fix, leaving the
     * provider idle.
     */
    private fun finish() {
        p("SimpleGeoLocationInfoDownloader.finish()")
        retrier.cancel()
        NetworkMonitor.events.remove(this::onConnectionChange)
        compositeTask = null
        infoTask = null
        pendingLocation = null
    }

    override fun isEnabled(): Boolean = pendingLocation != null

    private fun onRetry() {
        p("SimpleLocationInfoDownloader.onRetry()")
        if (pendingLocation == null) return
        restartTasks()
    }

    private fun onConnectionChange() {
        if (GeoLocationMonitor.debugLogging) p("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected=" + NetworkMonitor.isConnected)
        // Reconnecting restarts the batch only while a fix is still pending.
        if (NetworkMonitor.isConnected) {
            if (isEnabled()) restartTasks()
        }
    }

    private fun onTaskFinish(task: LocationInfoLoadTask) {
        p("SimpleLocationInfoDownloader.onTaskFinish()")
        // The error check comes first, so a failed task never takes the success path.
        if (task.error != null) {
            p("error=" + task.error)
        }
        else if (task.isCancelled) {
            p("cancelled")
        }
        else if (task.isSuccess) {
            val locationManager = AppBuild.locationManager.geoLocationMonitor
            check(task.locationInfo != null) {"task.info is null"}
            val info = task.locationInfo ?: throw IllegalStateException("Required value was null.")
            locationManager.onLocationInfoKnown(task.request.lat.toDouble(), task.request.lon.toDouble(), task.lat, task.lon, info)
            val compositeTask = compositeTask ?: throw IllegalStateException("compositeTask is null")
            compositeTask ?: throw IllegalStateException("Required value was null.")
            if (loadHomeCurrent) {
                val request = WeatherManager.createWeatherRequest("#home", "current")
                request.clientItem = locationId
                val homeCurrentTask = WeatherLoadTask(request)
                homeCurrentTask.forceLoad = true
                homeCurrentTask.onFinishCallbackFun = {logCurrentTaskFinish(homeCurrentTask)}
                compositeTask.add(homeCurrentTask)
            }
            val providerId = WeatherManager.resolveProviderId("#home", "current")
            if (forceForecast || loadHomeForecastNowcast && providerId != "nowcasting") {
                val homeForecastTask = WeatherLoadTask(WeatherManager.createWeatherRequest("#home", "forecast"))
                homeForecastTask.forceLoad = true
                homeForecastTask.onFinishCallbackFun = {logForecastTaskFinish(homeForecastTask)}
                compositeTask.add(homeForecastTask)
            }
            // Clearing the fix before the batch finishes lets onCompositeDone call finish.
            pendingLocation = null
        }
        // An error keeps pendingLocation, so the Retrier reschedules the same fix; cancellation
        // neither retries nor clears it.
        if (task.error != null) {
            if (pendingLocation == null) throw IllegalStateException("pendingLocation is null")
            pendingLocation ?: throw IllegalStateException("Required value was null.")
            retrier.schedule()
        }
    }

    private fun logCurrentTaskFinish(it: WeatherLoadTask) {
        p("currentTask.onFinish()" + (if (it.isSuccess()) "success" else "error=" + it.error))
    }

    private fun logForecastTaskFinish(it: WeatherLoadTask) {
        p("forecastTask.onFinish(), " + (if (it.isSuccess()) "success" else "error=" + it.error))
    }

    private fun restartTasks() {
        // Cancels a running batch before replacing it; restarts always pass false for manual.
        if (compositeTask?.isRunning == true) compositeTask?.cancel()
        compositeTask = createCompositeTask(false)
        compositeTask?.onFinishSignal?.once { onCompositeDone() }
        compositeTask?.start()
    }

    override fun notifyLocation(location: LocationData, isManual: Boolean) {
        p("SimpleLocationInfoDownloader.download(), (" + location.getLatitude() + ", " + location.getLongitude() + ")")
        // Stored before the network check, so a fix given while offline waits until
        // onConnectionChange starts it.
        pendingLocation = location
        if (compositeTask?.isRunning == true) compositeTask?.cancel()
        NetworkMonitor.events.subscribe(this::onConnectionChange)
        if (!NetworkMonitor.isConnected) return
        compositeTask = createCompositeTask(isManual)
        compositeTask?.onFinishSignal?.once { onCompositeDone() }
        compositeTask?.start()
    }
}
