package rs.lib.android.util

import android.os.Build
import rs.core.system.DeviceInfo
import rs.lib.DeviceProfile

/** The device facts a debug dump shows. */
object DeviceInfoHelper {
    /** One line a fact: maker and model, Android version, screen and the profile the app chose. */
    @JvmStatic
    fun describeDevice(): String = listOf(
        "device=${Build.MANUFACTURER} ${Build.MODEL}",
        "sdk=${Build.VERSION.SDK_INT}",
        "screen=${DeviceInfo.getScreenWidth()}x${DeviceInfo.getScreenHeight()}, density=${DeviceInfo.getDensity()}, dpi=${DeviceInfo.getDensityDpi()}",
        "deviceType=${DeviceProfile.deviceType}, isPhone=${DeviceProfile.isPhone}, isTelevision=${DeviceProfile.isTelevision}",
        "memory=${DeviceInfo.getMemoryInfo()}",
    ).joinToString("\n")
}
