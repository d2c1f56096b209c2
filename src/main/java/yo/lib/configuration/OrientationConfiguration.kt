/*
 * Reports the permission state as granted exactly while the device configuration is in portrait
 * orientation.
 */
package yo.lib.configuration

import android.content.Context
import android.content.res.Configuration
import yo.lib.mp.PermissionState

class OrientationConfiguration(private val context: Context) :
    PermissionState() {
    public override fun isGranted(): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }
}
