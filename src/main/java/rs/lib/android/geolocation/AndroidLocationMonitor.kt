/*
 * Feeds location fixes from the Android LocationManager into the LocationMonitor base, both as a
 * one-shot task and as continuous listener updates. The lifecycle hooks drive registration.
 * onResume registers the listener, onPause removes it, and onConfigChanged re-registers it only
 * while it is active. The updatesRunning flag is the shared state. Starting while it is true and
 * stopping while it is false both throw, so starts and stops must alternate. The task created by
 * createTask and the listener both run fixes through isBetterLocation before they hand them to the
 * base class.
 */
package rs.lib.android.geolocation

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import rs.core.RsError
import rs.core.android.PermissionUtil
import rs.core.locale.LocalizedStrings
import rs.core.location.LocationData
import rs.core.location.LocationMonitor
import rs.core.location.LocationTask
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.time.TimeUtil
import java.util.ArrayList

class AndroidLocationMonitor(private val context: Context) : LocationMonitor() {
    /**
     * Set to true before any provider is registered. It therefore stays true even when
     * registration throws and is caught, so a later stop still calls removeUpdates.
     */
    private var updatesRunning = false

    /** Asks for every fix, unthrottled in time and distance. */
    var immediateUpdates = false
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun onInit() {
    }

    override fun onConfigChanged() {
        // Does nothing unless updates are currently running.
        restartLocationUpdates()
    }

    override fun onResume() {
        // Throws IllegalStateException if updates are already running. Without location permission
        // it sets an error instead and leaves the flag false.
        startLocationUpdates2()
    }

    override fun onPause() {
        // The guard keeps a pause from throwing when the resume did not start updates, for example
        // when permission was missing.
        if (this.updatesRunning) {
            stopLocationUpdates2()
        }
    }

    override fun createTask(): LocationTask {
        return object : LocationTask() {
            /**
             * Reads cached fixes only and finishes synchronously with done(), or with an error
             * when permission is missing. setLocation runs once per provider in list order, with
             * null when that provider has no fix. Because null is passed as the current best,
             * isBetterLocation returns true, so every non-null cached fix is passed on.
             */
            override fun doStart() {
                if (!PermissionUtil.instance.hasLocationPermission()) {
                    errorFinish(RsError("error", LocalizedStrings.translate("Permission required")))
                    return;
                }

                val providers = ArrayList<String>()
                providers.clear()
                providers.add(LocationManager.PASSIVE_PROVIDER)
                providers.add(LocationManager.NETWORK_PROVIDER)
                // The GPS provider is queried only in high-accuracy mode, matching the providers
                // registered in startLocationUpdates2.
                if (isHighAccuracy()) {
                    providers.add(LocationManager.GPS_PROVIDER)
                }
                val monitor = this@AndroidLocationMonitor
                for (provider in providers) {
                    val location = monitor.locationManager.getLastKnownLocation(provider)
                    var locationData: LocationData? = if (location != null) LocationData(location) else null
                    if (locationData != null && !monitor.isBetterLocation(locationData, null)) {
                        locationData = null
                    }
                    setLocation(locationData)
                }
                done()
            }
        }
    }

    private fun startLocationUpdates2() {
        if (!PermissionUtil.instance.hasLocationPermission()) {
            val error = RsError("error", LocalizedStrings.translate("Permission required"))
            log("startLocationUpdates(), error=" + error)
            setError(error)
            return
        }
        // Checked after the permission test, so a missing permission never reaches this throw.
        if (this.updatesRunning) {
            throw IllegalStateException("location updates already running")
        }
        this.updatesRunning = true
        val criteria = Criteria()
        var minTimeMsec: Long
        // High accuracy allows one update per 5000 ms; otherwise the interval is 300000 ms, which
        // is five minutes.
        if (isHighAccuracy()) {
            criteria.accuracy = Criteria.ACCURACY_FINE
            minTimeMsec = 5000
        } else {
            criteria.accuracy = Criteria.ACCURACY_COARSE
            minTimeMsec = 300000
        }

        // no throttling of updates when immediate updates are requested
        val minDistanceMeters: Float
        // Immediate mode overrides both limits with 0. Otherwise the listener also needs 500 m of
        // movement between updates.
        if (immediateUpdates) {
            minTimeMsec = 0
            minDistanceMeters = 0f
        } else {
            minDistanceMeters = 500f
        }

        // Integer division, so 300000 is logged as 300 and 5000 as 5.
        log("startLocationUpdates(), minTimeSec=" + minTimeMsec / 1000 + ", minDistanceMeters=" + minDistanceMeters + ", criteria.accuracy=" + criteria.getAccuracy())
        try {
            // Only enabled providers are registered, and all of them share one listener, so one
            // removeUpdates call unregisters every provider.
            if (this.locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                this.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTimeMsec, minDistanceMeters, this.locationListener)
            }
            if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMsec, minDistanceMeters, this.locationListener)
            }
            if (isHighAccuracy() && this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMsec, minDistanceMeters, this.locationListener)
            }
        } catch (e: IllegalStateException) {
            val crashReporter = CrashReporter
            crashReporter.setInt("criteria.accuracy", criteria.getAccuracy())
            crashReporter.recordException(e)
        }
    }

    private fun stopLocationUpdates2() {
        log("stopLocationUpdates()")
        if (!this.updatesRunning) {
            // Stopping twice in a row throws, which is why onPause checks the flag first.
            throw IllegalStateException("location updates are not running")
        }
        this.updatesRunning = false
        this.locationManager.removeUpdates(this.locationListener)
    }

    private fun restartLocationUpdates() {
        if (this.updatesRunning) {
            stopLocationUpdates2()
            startLocationUpdates2()
        }

    }

    /**
     * Only onLocationChanged acts; the other callbacks ignore the event or only log it.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onProviderDisabled(provider: String) {
            //not implemented
        }

        override fun onProviderEnabled(provider: String) {
            //not implemented
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
            log("PureAndroidLocationMonitor.onStatusChanged(), provider=" + provider + ", status=" + status)
        }

        override fun onLocationChanged(location: Location) {
            log("onLocationChanged() (" + location.getLatitude() + ", " + location.getLongitude() +
                    ", acc=" + location.getAccuracy() + ", provider=" + location.getProvider() + ", time=" + TimeUtil.formatTime(location.getTime()) + ")")
            val location2 = LocationData(location)
            // The fix is compared with the monitor's current location and dropped unless it wins,
            // so notifyLocation only ever receives improvements.
            if (!isBetterLocation(location2, getLocation())) {
                log("NOT better location")
                return
            }
            notifyLocation(location2)
        }
    }

    /**
     * Decides by age first, then by accuracy, then by provider. A fix more than 10 minutes newer
     * always wins, and one more than 10 minutes older always loses. Example: a new fix with
     * accuracy 600 that is 1 minute newer than a best of 100 gives a delta of 500, which is
     * significantly less accurate, so it returns false. The same fix against a best of 1000 is
     * more accurate and wins even if it is 2 minutes older.
     */
    fun isBetterLocation(location: LocationData, currentBestLocation: LocationData?): Boolean {
        if (currentBestLocation == null) {
            log("currentBestLocation is null")
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.getTime() - currentBestLocation.getTime()
        // 10 * 60 * 1000 = 600000 ms. Exactly 600000 counts as neither significantly newer nor
        // older.
        val isSignificantlyNewer = timeDelta > 10 * 60 * 1000 // 10 minutes
        val isSignificantlyOlder = timeDelta < -10 * 60 * 1000 // 10 minutes
        if (isSignificantlyNewer) {
            log("significantlyNewer")
            return true
        } else if (isSignificantlyOlder) {
            log("significantlyOlder")
            return false
        }
        // Equal timestamps count as not newer.
        val isNewer = timeDelta > 0

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy()
        // Any fix with accuracy under 500 m turns off all three accuracy flags, so for such a fix
        // only isNewer matters. A 50 m fix 3 minutes newer than a 20 m best wins through the
        // second branch.
        val isLessAccurateVagueSample = location.getAccuracy() < 500
        val isLessAccurate = !isLessAccurateVagueSample && accuracyDelta > 0
        val isMoreAccurate = !isLessAccurateVagueSample && accuracyDelta < 0
        val isSignificantlyLessAccurate = !isLessAccurateVagueSample && accuracyDelta > 200

        // Check if the old and new location are from the same provider
        val isFromSameProvider = location.getLocation().getProvider() == currentBestLocation.getLocation().getProvider()

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            log("moreAccurate")
            return true
        } else if (isNewer && !isLessAccurate) {
            log("newer and NOT lessAccurate")
            return true
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            log("newer and NOT significantlyLessAccurate and sameProvider")
            return true
        }
        log("else")
        return false
    }

}
