/*
 * Exposes a Play AppUpdateInfo through UpdateInfo, passing availability, allowed update types and
 * available version code straight through; getNativeInfo returns the wrapped object for
 * startUpdateFlowForResult.
 */
package yo.host.appupdate

import com.google.android.play.core.appupdate.AppUpdateInfo
import rs.lib.appupdate.UpdateInfo

/**
 * Wrapper for [AppUpdateInfo].
 */
class AppUpdateInfoWrapper(private val info: AppUpdateInfo) : UpdateInfo {

    override fun getAvailability(): Int = info.updateAvailability()

    override fun supportsType(type: Int): Boolean = info.isUpdateTypeAllowed(type)

    override fun getVersionCode(): Int = info.availableVersionCode()

    fun getNativeInfo(): AppUpdateInfo = info
}
