/*
 * Decides whether the device can render in high quality. On TV devices that cannot, it turns off
 * the default for water in photo landscapes. The check runs on the calling thread, and the option
 * change is posted to the app's thread controller.
 */
package yo.lib.mp.gl

import kotlin.math.max
import rs.core.App
import rs.core.system.DeviceInfo
import rs.lib.mp.debug.RenderInfo
import yo.core.options.GeneralOptions

object RenderSettingsHelper {
    fun canUseHighQuality(): Boolean {
        var result = true
        if (DeviceInfo.osName == "Android" && DeviceInfo.sdkVersion < 24) {
            result = false
        }
        // Only screens whose longer side is at least 1400 check GPU pixel rate. Without a known
        // GPU spec the earlier result stands, so Android below SDK 24 still gives false.
        if (max(DeviceInfo.screenWidth, DeviceInfo.screenHeight) >= 1400) {
            val spec = RenderInfo.gpuSpec ?: return result
            if (spec.pixelRate < 3) {
                result = false
            }
        }
        return result
    }

    private fun applyDeferredOption(highQuality: Boolean) {
        val generalOptions = GeneralOptions
        if (generalOptions.showWaterInPhotoLandscapesDefault && !highQuality) {
            generalOptions.showWaterInPhotoLandscapesDefault = false
        }
    }

    fun scheduleOptionUpdate() {
        if (!DeviceInfo.isAvailable || !DeviceInfo.isTv) return
        val highQuality = canUseHighQuality()
        App.getThreadController().post { applyDeferredOption(highQuality) }
    }
}
