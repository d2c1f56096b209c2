/*
 * Permissions to request, with a callback, a required flag (default true), a message and a request
 * code.
 */
package yo.viewmodel

import yo.lib.mp.PermissionCallback
import yo.lib.mp.PermissionType

class PermissionRequest(
    @JvmField var permissions: Array<PermissionType>)
{
    @JvmField var listener: PermissionCallback? = null
    @JvmField var required: Boolean = true
    @JvmField var message: String? = null
    @JvmField var requestCode = 0;

    /**
     * Field-by-field copy; the permissions array and the listener are shared with the original.
     */
    fun copy(): PermissionRequest {
        val request = PermissionRequest(permissions)
        request.listener = listener
        request.required = required
        request.message = message
        request.requestCode = requestCode
        return request
    }
}
