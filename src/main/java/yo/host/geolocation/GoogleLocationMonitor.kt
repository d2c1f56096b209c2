/*
 * Feeds device positions from the fused location provider of Google Play services into the
 * LocationMonitor base. onStart builds a request suited to test mode, foreground or background,
 * and subscribes locationCallback on the main looper. onRefresh resubscribes with a fresh request
 * only when updates are running, and onStop unsubscribes. Each update batch is reported to
 * onLocation as its last fix, and a failed subscription sets an error on the monitor. Separately,
 * createTask yields a one-off task that reads the provider's last known location.
 */
package yo.host.geolocation

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import java.util.Date
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.location.LocationData
import rs.core.location.LocationMonitor
import rs.core.location.LocationTask
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.core.time.TimeUtil
import rs.lib.AppLog

class GoogleLocationMonitor(private val context: Context) : LocationMonitor() {
    /**
     * Guards the subscription. startUpdates requires it to be false and stopUpdates requires it to
     * be true, so the two calls must alternate.
     */
    private var updatesRunning = false
    private val fusedClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    private val locationCallback: LocationCallback
    private val failureListener: OnFailureListener
    /**
     * Set by startUpdates and cleared by stopUpdates. stopUpdates removes the callback only when
     * it is set.
     */
    private var locationTask: Task<*>? = null

    /**
     * Stopping first keeps startUpdates from throwing, so a refresh swaps in a request built from
     * the current test mode and foreground state.
     */
    private fun restart() {
        if (updatesRunning) {
            stopUpdates()
        }
        val locationRequest = this.createLocationRequest()
        this.startUpdates(locationRequest)
    }

    private fun startUpdates(locationRequest: LocationRequest) {
        if (updatesRunning) throw IllegalStateException("location updates already running")
        updatesRunning = true
        locationTask = fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        locationTask?.addOnFailureListener(failureListener)
    }

    private fun stopUpdates() {
        check(updatesRunning) { "location updates are not running" }
        updatesRunning = false
        if (locationTask != null) {
            fusedClient.removeLocationUpdates(locationCallback)
            locationTask = null
        }
    }

    protected override fun onInit() {
    }

    protected override fun onRefresh() {
        if (updatesRunning) {
            this.restart()
        }
    }

    protected override fun onStop() {
        if (updatesRunning) {
            this.stopUpdates()
        }
    }

    /**
     * Calls startUpdates without a running check, so a second onStart without an onStop in between
     * throws IllegalStateException.
     */
    protected override fun onStart() {
        val locationRequest = this.createLocationRequest()
        this.startUpdates(locationRequest)
    }

    override fun createTask(): LocationTask {
        return object : LocationTask() {
            override fun doStart() {
                // Cancellation and connectivity are checked before the provider is touched. When
                // offline, the task ends with a translated error and no location.
                if (this.isCancelled) return
                if (!DeviceInfo.isConnected) {
                    this.errorFinish(RsError("error", LocalizedStrings.translate("Error")))
                    return
                }
                val locationTask = fusedClient.lastLocation
                // Completion is routed to onComplete, which finishes this task either with an
                // error or with a location.
                locationTask.addOnCompleteListener(OnCompleteListener { onComplete(this, it) })
            }
        }
    }

    private fun createLocationRequest(): LocationRequest {
        var minTime: Long
        var minDistanceMeters: Float
        var minFastTimeMs: Long
        val req = LocationRequest.create()
        val priority: Int
        // Test mode asks for updates with no interval or distance limits. In the foreground the
        // request asks for high accuracy every 60000 ms, no faster than every 30000 ms, and only
        // after 100 m of movement. In the background it relaxes to balanced power, 300000 ms,
        // 120000 ms and 500 m.
        if (CoreConfig.testMode) {
            minFastTimeMs = 0
            minTime = minFastTimeMs
            minDistanceMeters = 0.0F
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        } else if (this.isForeground) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            minTime = 60000L
            minDistanceMeters = 100.0F
            minFastTimeMs = 30000L
        } else {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            minTime = 300000L
            minDistanceMeters = 500.0F
            minFastTimeMs = 120000L
        }
        if (debug) AppLog.logDebugMessage("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + minTime + ", minDistanceMeters=" + minDistanceMeters + ", priority=" + priority)
        req.setPriority(priority)
        req.setInterval(minTime)
        req.setFastestInterval(minFastTimeMs)
        req.setSmallestDisplacement(minDistanceMeters)
        return req
    }

    companion object {
        private fun onComplete(task: LocationTask, locationTask: Task<Location>) {
            if (!locationTask.isSuccessful) {
                val message = LocalizedStrings.translate("Error")
                task.errorFinish(RsError("error", message))
                return
            }
            // A successful read may still carry no location. In that case the task finishes with
            // location set to null rather than with an error.
            val location = locationTask.result
            var locationData: LocationData? = null
            if (location != null) {
                locationData = LocationData(location)
            }
            task.location = locationData
            task.done()
        }

        private fun onLocationFailure(monitor: GoogleLocationMonitor, e: Exception) {
            if (e is ApiException) {
                CoreConfig.logError("onFailureLocationUpdates, ApiException", e.statusMessage)
            } else {
                CoreConfig.logError("onFailureLocationUpdates", e.message)
            }
            // Every failure, whatever its cause, reaches the monitor with the same "Permission
            // required" message. Only the log line tells an ApiException apart.
            monitor.setError(RsError("error", LocalizedStrings.translate("Permission required")))
        }


    }

    init {
        val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
        // Play services status codes 0 and 2 count as available, and any other status marks the
        // monitor unavailable.
        this.setAvailable(status == 0 || status == 2)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val locations = locationResult.locations
                if (LocationMonitor.Companion.debug) AppLog.logDebugMessage("Locations fix available, size=" + locations.size)
                var i = 0
                val n = locations.size

                while (i < n) {
                    val location = locations[i]
                    if (LocationMonitor.Companion.debug) AppLog.logDebugMessage("location, " + location.latitude + ", " + location.longitude + ", accuracy=" + location.accuracy + ", provider=" + location.provider + ", time=" + TimeUtil.formatTime(location.time))
                    i++
                }
                // Only the batch's last location is forwarded. The loop above only logs the
                // earlier ones, and only when debug is on.
                val bestLocation = locationResult.lastLocation
                if (LocationMonitor.Companion.debug) {
                    AppLog.logDebugMessage("GeoLocationManager.onLocationChanged()")
                    var latitude: String? = null
                    if (bestLocation != null) {
                        latitude = bestLocation.latitude.toString()
                    }
                    var longitude: Double? = null
                    if (bestLocation != null) {
                        longitude = bestLocation.longitude
                    }
                    var accuracy: Float? = null
                    if (bestLocation != null) {
                        accuracy = bestLocation.accuracy
                    }
                    var date: Date? = null
                    if (bestLocation != null) {
                        date = Date(bestLocation.time)
                    }
                    AppLog.logDebugMessage("bestLocation: " + latitude + ", " + longitude + ", accuracy=" + accuracy + ", time=" + date)
                }
                this@GoogleLocationMonitor.onLocation(if (bestLocation != null) LocationData(bestLocation) else null)
            }
        }
        // Inside this lambda, this is the monitor, which onLocationFailure needs in order to set
        // the error.
        failureListener = OnFailureListener { e: Exception ->
            onLocationFailure(this,e)
        }
        }
    }
