/*
 * Drives first-run location setup by running a device geolocation lookup alongside an IP-based
 * lookup and choosing which onboarding fragment to show. start() must run once on the main thread.
 * It begins geolocation when connected and permission is held, and either creates an IP task or
 * reads the cached IP location. Task callbacks, fragment buttons, the permission result and back
 * presses all go through shared state (geoPermissionDenied, geoLocation, ipLocation). That state
 * decides whether to select a location, confirm the IP location, show the loading screen or
 * finish. finish() sets finished and fires finishSignal with true; stop() detaches listeners and
 * cancels both tasks.
 */
package yo.activity.onboarding

import android.content.Context
import androidx.fragment.app.Fragment
import rs.core.App
import rs.core.android.Assert
import rs.core.android.PermissionUtil
import rs.core.event.FunctionSignal
import rs.core.event.ObjectEventListener
import rs.core.system.DeviceInfo
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.util.ThreadUtil
import rs.lib.AppLog
import rs.lib.RsSystemContext
import yo.activity.MainActivity
import yo.core.location.LocationIdStore
import yo.core.location.LocationInfo
import yo.core.location.LocationInfoLoadTask
import yo.core.location.LocationInfos
import yo.core.location.LocationRequestTask
import yo.core.location.LocationManager2
import yo.host.HostApp
import yo.lib.mp.PermissionCallback
import yo.ui.YoActivity
import yo.ui.YoFragment

/**
 * requestLocationPermission casts activity to MainActivity, and the confirmation screen is shown
 * only when it is one.
 */
class LocationOnboardingController(private val activity: YoActivity) {
    private var started = false
    private var finished = false
    private var geoTask: LocationRequestTask? = null
    private var geoLocation: LocationInfo? = null
    private var geoPermissionDenied = false
    private var permissionRequested: Boolean = false
    private var ipTask: Task2? = null
    /**
     * Set either in start() from the cached IP location id or by a successful IP task;
     * ConfirmationFragment reads it.
     */
    var ipLocation: LocationInfo? = null
        private set
    /**
     * Fired with true by finish() and cleared by stop().
     */
    val finishSignal = FunctionSignal<Boolean>()
    private val locationService: LocationManager2 = HostApp.model.locationManager
    private val context: Context = RsSystemContext.requireInstance().appContext

    private fun showFragment(fragment: YoFragment) {
        AppLog.logTagged("LocationOnboardingController", "showOnboardingFragment: " + fragment.logTag)
        activity.replaceFragmentAnimated(fragment)
    }

    /**
     * Resumes the geo monitor and builds a request that may use a cached fix and times out after
     * 5000 ms. The task starts on a later pass of the thread controller, not inline. The assert
     * requires that no geo task is pending, so a second call before the first finishes or is
     * cancelled fails.
     */
    private fun startGeoLocationDetection() {
        AppLog.logTagged("LocationOnboardingController", "startGeoLocationDetection")
        Assert.assertNull(geoTask, "GeoTask allready initialized")
        val c = locationService.geoLocationMonitor
        c.resumeService()
        val b = LocationRequestTask(c)
        b.useCachedLocation = true
        b.timeoutMillis = 5000L
        b.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(eventObject: TaskEvent) {
                notifyGeoFinished(b)
                // The monitor is suspended only after the result has been handled.
                c.suspendService()
            }
        })
        geoTask = b
        App.getThreadController().postLater { startGeoTask(b) }
    }

    private fun startGeoTask(task: LocationRequestTask) {
        task.start()
    }

    private fun startIpDetection() {
        AppLog.logTagged("LocationOnboardingController", "startIpLocationDetection")
        val b = locationService.createIpLocationTask()
        b.onFinishSignal.add(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(eventObject: TaskEvent) {
                // If the IP task finishes before start() has set started, handling is posted for
                // later so it runs after start() completes; otherwise it runs at once.
                if (!isStarted()) {
                    App.getThreadController().postLater { notifyIpFinished(b) }
                    return
                }
                notifyIpFinished(b)
            }
        })
        ipTask = b
    }

    private fun notifyGeoFinished(task: LocationRequestTask) {
        onGeoTaskFinished(task)
    }

    private fun notifyIpFinished(m: LocationInfoLoadTask) {
        onIpTaskFinished(m)
    }

    private fun setPermissionRequested(requested: Boolean) {
        permissionRequested = requested
    }

    /**
     * Clearing geoTask lets startGeoLocationDetection pass its null assert again, and removing
     * listeners detaches the finish handler from the cancelled task.
     */
    private fun cancelGeoTask() {
        val g = geoTask
        if (g != null) {
            AppLog.logTagged("LocationOnboardingController", "cancelGeoLocationTask")
            g.cancel()
            g.onFinishSignal.removeAll()
            geoTask = null
        }
    }

    /**
     * Drops any pending geolocation first. A known ipLocation in a MainActivity shows the
     * confirmation screen, and no IP task means nothing more happens. A finished IP task ends
     * onboarding; otherwise the loading screen is shown to wait for it.
     */
    private fun continueWithIpLocation() {
        AppLog.logTagged("LocationOnboardingController", "continueWithIpLocation")
        cancelGeoTask()
        if (ipLocation != null && activity is MainActivity) {
            showConfirmationFragment()
            return
        }
        val h1 = ipTask ?: return
        if (h1.isFinished) {
            finish()
            return
        }
        showLoadingFragment()
    }

    private fun finish() {
        finished = true
        finishSignal.fire(true)
    }

    /**
     * After a failed IP lookup, onboarding ends only when geolocation is already out and found
     * nothing; otherwise the geo path decides.
     */
    private fun finishIfNoGeoLocation() {
        if (geoPermissionDenied && geoLocation == null) {
            finish()
        }
    }

    private fun hasLocationPermission(): Boolean {
        return PermissionUtil.instance.hasLocationPermission()
    }

    private fun onGeoPermissionDenied() {
        AppLog.logTagged("LocationOnboardingController", "onGeoLocationPermissionDenied")
        geoPermissionDenied = true
        continueWithIpLocation()
    }

    /**
     * geoPermissionDenied becomes true on every outcome, including cancel and success, so later IP
     * results treat geolocation as done. A success selects and applies the found location and
     * finishes; a failure falls back to the IP path.
     */
    private fun onGeoTaskFinished(task: LocationRequestTask) {
        geoTask = null
        geoPermissionDenied = true
        AppLog.logTagged("LocationOnboardingController",
            "onGeoLocationTaskFinished: cancelled=" + task.isCancelled() + ", success=" + task.isSuccess())
        if (task.isCancelled()) {
            return
        }
        if (!task.isSuccess()) {
            continueWithIpLocation()
            return
        } else {
            // A successful task must carry a location, or this throws.
            val b1 = task.locationInfo ?: throw NullPointerException("locationInfo is null")
            geoLocation = b1
            AppLog.logTagged("LocationOnboardingController", "onGeoLocationTaskFinished: locationId=" + b1.id)
            locationService.selectLocation(b1.id, false)
            locationService.apply()
            finish()
        }
    }

    /**
     * Cancelled results are ignored. A failure or null result can only end onboarding through
     * finishIfNoGeoLocation. A found location is stored and acted on at once only when geolocation
     * is already out.
     */
    private fun onIpTaskFinished(m: LocationInfoLoadTask) {
        AppLog.logTagged("LocationOnboardingController",
            "onIpLocationTaskFinished: cancelled=" + m.isCancelled() + ", success=" + m.isSuccess())
        if (m.isCancelled()) {
            return
        }
        if (!m.isSuccess() || m.locationInfo == null) {
            finishIfNoGeoLocation()
            return
        }
        val c = m.locationInfo
        if (c != null) {
            ipLocation = c
            AppLog.logFormattedTagged("LocationOnboardingController", "onIpLocationDetected: %s", c.id)
            continueIfGeoDenied()
        }
    }

    private fun continueIfGeoDenied() {
        if (geoPermissionDenied && geoLocation == null) {
            continueWithIpLocation()
        }
    }

    /**
     * Request code 22 tags this request for the permission helper. permissionRequested is reset on
     * any result, and an empty grant array is ignored.
     */
    private fun requestLocationPermission() {
        (activity as MainActivity).permissionHelper.requestPermissionsWithCallback(22, PermissionUtil.getRequiredPermissions(), object : PermissionCallback() {
            override fun onResult(grantResults: IntArray) {
                setPermissionRequested(false)
                if (grantResults.isEmpty()) {
                    return
                }
                onGeoPermissionResult(grantResults)
            }
        })
    }

    private fun showLoadingFragment() {
        showFragment(LoadingFragment())
    }

    private fun showConfirmationFragment() {
        showFragment(ConfirmationFragment())
    }

    /**
     * No connection counts as geolocation denied, so the IP path alone decides. With a connection
     * but no permission, geoPermissionDenied stays false until a permission result arrives. A
     * cached IP location skips the IP task, and its id must be non-null.
     */
    fun start() {
        AppLog.logTagged("LocationOnboardingController", "start")
        Assert.assertFalse(started, "Already started")
        ThreadUtil.assertMainThread()
        if (DeviceInfo.isConnected()) {
            if (hasLocationPermission()) {
                locationService.isGeoLocationEnabled = true
                startGeoLocationDetection()
            }
        } else {
            geoPermissionDenied = true
        }
        val idStore: LocationIdStore? = locationService.ipLocation
        if (idStore == null) {
            startIpDetection()
        }
        else {
            val s = idStore.locationId ?: error("Required value was null.")
            ipLocation = LocationInfos.get(s)
        }
        // started is set last, and IP finish callbacks check it to defer their handling until
        // start() is done.
        started = true
    }

    /**
     * finishSignal listeners are removed first, so nothing fired while the tasks are cancelled
     * reaches the owner.
     */
    fun stop() {
        finishSignal.removeAll()
        val h1 = ipTask
        if (h1 != null) {
            h1.cancel()
            h1.onFinishSignal.removeAll()
        }
        cancelGeoTask()
    }

    fun createExplanationFragment(): Fragment {
        return ExplanationFragment()
    }

    fun isFinished(): Boolean {
        return finished
    }

    fun isStarted(): Boolean {
        return started
    }

    /**
     * Returns false before start or after finish, so the activity handles back itself. Otherwise
     * back acts as the screen's way forward: Next on the explanation, No on the confirmation, and
     * on loading either the IP path or finish. Any other fragment still has the press consumed.
     */
    fun onBackPressed(): Boolean {
        if (!started || finished) {
            return false
        }
        // currentFragment must be a YoFragment, or the cast throws.
        val fragment = activity.currentFragment as YoFragment
        AppLog.logTagged("LocationOnboardingController", "onBackPressed: " + fragment.logTag)
        if (fragment is ExplanationFragment) {
            onExplanationNext()
        } else if (fragment is ConfirmationFragment) {
            onConfirmationNo()
        } else if (fragment is LoadingFragment) {
            if (ipLocation != null) {
                continueWithIpLocation()
            } else {
                finish()
            }
        }
        return true
    }

    fun onConfirmationNo() {
        AppLog.logTagged("LocationOnboardingController", "onConfirmationNoK")
        finish()
    }

    /**
     * Accepting the IP location turns geolocation off, makes it the home location, selects it and
     * applies it; without ipLocation it only finishes.
     */
    fun onConfirmationOk() {
        AppLog.logTagged("LocationOnboardingController", "onConfirmationOk")
        val location: LocationInfo? = ipLocation
        if (location != null) {
            locationService.isGeoLocationEnabled = false
            locationService.homeLocationId = location.id
            locationService.selectLocation(location.id, true)
            locationService.apply()
        }
        finish()
    }

    /**
     * The flag keeps repeated Next or back presses from stacking permission requests until the
     * result arrives.
     */
    fun onExplanationNext() {
        AppLog.logTagged("LocationOnboardingController", "onExplanationNext")
        if (permissionRequested) {
            return
        }
        permissionRequested = true
        requestLocationPermission()
    }

    /**
     * A denial falls back to the IP path. A grant shows the loading screen, enables geolocation
     * and starts detection, whose task then finishes or falls back through onGeoTaskFinished.
     */
    fun onGeoPermissionResult(grantResults: IntArray) {
        val result = grantResults
        AppLog.logTagged("LocationOnboardingController",
            "onGeoLocationPermissionResult: result=" + result.joinToString(", "))
        if (!PermissionUtil.isPermissionGranted(result)) {
            onGeoPermissionDenied()
            return
        }
        showLoadingFragment()
        locationService.isGeoLocationEnabled = true
        locationService.apply()
        startGeoLocationDetection()
    }

    companion object
}
