package yo.lib.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import rs.core.service.Analytics
import rs.lib.AppLog
import rs.lib.util.StringArrayUtils
import yo.lib.mp.PermissionCallback

/**
 * Routes permission results to callbacks by request code. Default callbacks stay until reset().
 * Pending callbacks are one-shot and are removed when their result arrives. Only one of fragment
 * or hostActivity is set, chosen by the constructor.
 */
class PermissionUiController {
    private val defaultCallbacks = SparseArray<PermissionCallback>()
    private val pendingCallbacks = SparseArray<PermissionCallback>()
    private var hostActivity: Activity? = null
    private var fragment: Fragment? = null

    constructor(fragment: Fragment) {
        this.fragment = fragment
    }

    constructor(activity: Activity) {
        this.hostActivity = activity
    }

    /**
     * Only one outstanding pending request per code. A second one before its result arrives
     * throws.
     */
    private fun addPendingCallback(requestCode: Int, callback: PermissionCallback) {
        if (hasPendingCallback(requestCode)) {
            throw IllegalStateException("Permission is already being requested on this code, requestCode=$requestCode")
        }
        pendingCallbacks.put(requestCode, callback)
    }

    /**
     * Resets the controller and clears all state info.
     */
    fun reset() {
        fragment = null
        hostActivity = null
        pendingCallbacks.clear()
        defaultCallbacks.clear()
    }

    /**
     * hostActivity is preferred. Otherwise requireActivity() throws if the fragment is detached.
     * After reset() both are null, so access throws.
     */
    val activity: Activity
        get() = hostActivity ?: checkNotNull(fragment?.requireActivity())

    /**
     * Checks if specified default callback is registered.
     */
    fun hasDefaultCallback(requestCode: Int) = defaultCallbacks.get(requestCode) != null

    /**
     * Checks if specified pending callback is registered.
     */
    fun hasPendingCallback(requestCode: Int) = pendingCallbacks.get(requestCode) != null

    /**
     * Handles permission request result.
     * Should be called from Activity.onRequestPermissionsResult(). Searches for and calls the callback for the provided request code.
     * When found, it calls onResult for the callback.
     *
     * @param requestCode the request code of the permission request
     * @param permissions the requested permissions
     * @param grantResults the grants results for the corresponding permissions
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        AppLog.logFormattedTagged("PermissionUiController", "onRequestPermissionsResult: code=%d", requestCode)
        // For analytics, a grant of either fine or coarse location counts as allowed, and a later
        // denied entry does not undo it. Example: fine denied and coarse granted sends "allowed".
        // grantResults must be at least as long as permissions.
        if (!permissions.isEmpty()) {
            var locationPermissionRequested = false
            var locationPermissionGranted = false
            for ((index, permission) in permissions.iterator().withIndex()) {
                if (permission == Manifest.permission.ACCESS_FINE_LOCATION
                        || permission == Manifest.permission.ACCESS_COARSE_LOCATION) {
                    locationPermissionRequested = true
                    if (locationPermissionGranted || grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        locationPermissionGranted = true
                    } else {
                        locationPermissionGranted = false
                    }
                }
            }
            if (locationPermissionRequested) {
                Analytics.sendEvent(if (locationPermissionGranted) "geo_location_access_allowed" else "geo_location_access_denied", null)
            }
        }
        // A pending callback wins over the default one. It is removed before onResult runs, so the
        // same code can be requested again from inside the callback.
        var callback = defaultCallbacks.get(requestCode)
        val pendingCallback = pendingCallbacks.get(requestCode)
        // Reached for codes never registered, and for any code after reset().
        if (pendingCallback == null && callback == null) {
            throw IllegalStateException("callback not found for code, requestCode=$requestCode");
        }
        if (pendingCallback != null) {
            pendingCallbacks.remove(requestCode)
            callback = pendingCallback;
        }
        callback.onResult(grantResults)
    }

    /**
     * Register default callback for requests using the PermissionUiController.
     */
    fun registerDefaultCallback(requestCode: Int, callback: PermissionCallback?) {
        // A code holds either a default or a pending callback, never both. A null callback leaves
        // the code unregistered, since lookups treat null as absent.
        if (defaultCallbacks.get(requestCode) != null) {
            throw IllegalArgumentException("Default callback already registered for $requestCode")
        }
        if (pendingCallbacks.get(requestCode) != null) {
            throw IllegalArgumentException("Callback already registered for $requestCode")
        }
        defaultCallbacks.put(requestCode, callback)
    }

    /**
     * Requests the permissions using the default callback registered for `requestCode`.
     */
    fun requestPermissions(requestCode: Int, permissions: Array<String>) {
        AppLog.logFormattedTagged("PermissionUiController", "requestPermissions: code=%d, perm=%s", requestCode, StringArrayUtils.join(permissions))
        val callback = defaultCallbacks.get(requestCode)
        if (callback == null) {
            throw IllegalStateException("No default callback for request code $requestCode")
        }
        requestPermissionsWithCallback(requestCode, permissions, callback);
    }

    /**
     * Requests the permissions with the given callback. Unless a default callback is registered
     * for `requestCode`, the callback is kept until the result arrives.
     */
    fun requestPermissionsWithCallback(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        AppLog.logFormattedTagged("PermissionUiController", "requestPermissions: code=%d, perm=%s", requestCode, StringArrayUtils.join(permissions))
        // If every permission is already granted, the callback runs synchronously with these
        // results, no system request is made and nothing is stored. An empty array takes this path
        // with an empty result.
        val permissionsGranted = IntArray(permissions.size)
        var allGranted = true
        for ((index, permission) in permissions.iterator().withIndex()) {
            permissionsGranted[index] = ContextCompat.checkSelfPermission(activity, permission)
            allGranted = allGranted && permissionsGranted[index] == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            callback.onResult(permissionsGranted)
        } else {
            // When a default callback exists, the result is delivered to it. The callback passed
            // here is then not stored and is not called on the later result.
            if (defaultCallbacks.get(requestCode) == null) {
                addPendingCallback(requestCode, callback)
            }
            // Only the target set by the constructor is non-null, so one request is issued.
            fragment?.requestPermissions(permissions, requestCode)
            hostActivity?.requestPermissions(permissions, requestCode)
        }
    }

    /** Whether a one-shot request on this code still waits for its result. */
    fun isRequestPending(requestCode: Int) = hasPendingCallback(requestCode)

    /** Whether a default callback stands for this code. */
    fun hasCallback(requestCode: Int) = hasDefaultCallback(requestCode)

    /** The same as registerDefaultCallback, under the name the organizer uses. */
    fun registerCallback(requestCode: Int, callback: PermissionCallback) = registerDefaultCallback(requestCode, callback)

    /** Drops the host and every callback, as reset() does, when the owner's view goes away. */
    fun dispose() = reset()

    companion object
}
