/*
 * Answers permission queries against an Activity that it holds only weakly, and maps each
 * PermissionType to a manifest string through ContextPermissionDelegate.getManifestPermission.
 * Once the Activity is collected, isGranted and requestPermission throw from checkNotNull.
 * requestPermission reports whether a rationale should be shown. The result checker comes from the
 * wrapped delegate.
 */
package yo.lib.permission

import android.app.Activity
import rs.core.android.shouldShowRequestRationale
import rs.core.system.PermissionHelper
import yo.lib.mp.PermissionManager
import yo.lib.mp.PermissionResultChecker
import yo.lib.mp.PermissionType
import java.lang.ref.WeakReference

internal class ActivityPermissionDelegate(activity: Activity, private val delegate: PermissionManager) : PermissionManager() {
    private val activityRef = WeakReference(activity)
    private val activity
        get() = checkNotNull(activityRef.get())

    override fun isGranted(permission: PermissionType): Boolean =
            PermissionHelper.hasPermission(activity, ContextPermissionDelegate.getManifestPermission(permission))

    override fun requestPermission(permission: PermissionType) = shouldShowRequestRationale(activity, ContextPermissionDelegate.getManifestPermission(permission))

    override fun getResultChecker(): PermissionResultChecker = delegate.resultChecker
}
