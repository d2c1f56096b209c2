/*
 * Process-wide holder for storage access and the permission defaults, which start as all-granting
 * policies.
 */
package yo.lib.mp

import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

object StorageHolder {

    /**
     * Must be assigned before its first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var storageAccess: LandscapeStorageAccess

    @JvmField
    var defaultPolicy: PermissionState = GrantedPermissionState()

    @JvmField
    var permissions: PermissionManager = GrantingPermissionPolicy()

    @JvmStatic
    fun isSafAvailable(): Boolean = YoStorage.isSafAvailable
}
