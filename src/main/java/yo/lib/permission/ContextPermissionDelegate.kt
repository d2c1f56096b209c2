/*
 * Answers permission queries for a Context and maps PermissionType values to Android manifest
 * permission strings in its companion, which ActivityPermissionDelegate also uses. Location is
 * checked through PermissionUtil.instance, not the given context, while storage is checked against
 * the context. Each getResultChecker call returns a new GrantResultsChecker, which judges raw
 * grant results through PermissionUtil.
 */
package yo.lib.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import rs.core.android.PermissionUtil
import rs.core.android.shouldShowRequestRationale
import rs.core.system.PermissionHelper
import yo.lib.mp.PermissionManager
import yo.lib.mp.PermissionResultChecker
import yo.lib.mp.PermissionType

internal class ContextPermissionDelegate
/**
 * Creates instance of this class.
 *
 * @param context either context or activity
 */
(private val context: Context) : PermissionManager() {
    class GrantResultsChecker : PermissionResultChecker() {
        override fun checkResults(grantResults: IntArray): Boolean {
            return PermissionUtil.isPermissionGranted(grantResults)
        }
    }

    override fun isGranted(permission: PermissionType): Boolean {
        return when (permission) {
            PermissionType.LOCATION -> PermissionUtil.instance.hasLocationPermission()
            PermissionType.STORAGE -> PermissionHelper.hasPermission(context, getManifestPermission(permission))
        }
    }

    // Requires the context to be an Activity, since any other Context throws ClassCastException at
    // this cast. The result tells whether a rationale should be shown for the permission.
    override fun requestPermission(permission: PermissionType): Boolean =
            shouldShowRequestRationale(context as Activity, getManifestPermission(permission))


    override fun getResultChecker(): PermissionResultChecker = GrantResultsChecker()

    companion object {
        fun getManifestPermission(permission: PermissionType): String = when (permission) {
            PermissionType.STORAGE -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            PermissionType.LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
        }
    }
}
