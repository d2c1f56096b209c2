package rs.core.system

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.view.ViewConfiguration
import androidx.core.content.pm.PackageInfoCompat
import rs.core.Platform
import rs.core.net.NetworkMonitor

/**
 * Facts about the device and the installed app. The host sets debugMode (a small screen that is
 * not a TV) and televisionMode (a TV) once it has read the resources.
 */
object DeviceInfo {
    @JvmField var debugMode = false
    @JvmField var televisionMode = false
    @JvmField var releaseMode = true
    @JvmField var clipboardSupported = true
    @JvmField var screenReceiverEnabled = true
    @JvmField var nightModeSupported = Build.VERSION.SDK_INT >= 29

    @JvmStatic val instance: DeviceInfo get() = this

    /** True on Android, where the device services below exist. */
    @JvmStatic fun isAvailable(): Boolean = true
    @get:JvmName("isAvailableValue") val isAvailable: Boolean get() = isAvailable()

    @JvmStatic fun isDebugMode(): Boolean = debugMode
    @get:JvmName("isDebugModeValue") val isDebugMode: Boolean get() = debugMode

    /** The same as isTv(), under the name NativeLandscapeRepository's lock check and UnlockDialog still read. */
    @JvmStatic fun isLoggingEnabled(): Boolean = televisionMode

    @JvmStatic fun isReleaseMode(): Boolean = releaseMode
    @get:JvmName("isReleaseModeValue") val isReleaseMode: Boolean get() = releaseMode

    @JvmStatic fun isTv(): Boolean = televisionMode
    @get:JvmName("isTvValue") val isTv: Boolean get() = televisionMode
    @JvmStatic fun isPhone(): Boolean = debugMode
    @JvmStatic fun isMobile(): Boolean = !televisionMode
    @JvmStatic fun isTablet(): Boolean = !debugMode && !televisionMode

    /** A screen at least 600 dp wide on its shorter side (the sw600dp resources). */
    @JvmStatic fun isLargeScreen(): Boolean = Platform.getContext().resources.configuration.smallestScreenWidthDp >= 600
    @JvmStatic fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") || Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
    @get:JvmName("isEmulatorValue") val isEmulator: Boolean get() = isEmulator()

    @JvmStatic fun isConnected(): Boolean = NetworkMonitor.isConnected()
    @get:JvmName("isConnectedValue") val isConnected: Boolean get() = isConnected()

    @JvmStatic fun isReportWeatherAvailable(): Boolean = true

    /** True when the app runs in a restricted context (Context.isRestricted), where no background checks may start. */
    @JvmStatic fun isRestricted(): Boolean = Platform.getContext().isRestricted

    @JvmStatic val isXiaomi: Boolean get() = Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)
    @JvmStatic val manufacturer: String get() = Build.MANUFACTURER
    @JvmStatic val model: String get() = Build.MODEL
    @JvmStatic val osRelease: String get() = Build.VERSION.RELEASE

    @JvmStatic fun getOsName(): String = "Android"
    @get:JvmName("osNameValue") val osName: String get() = getOsName()
    @JvmStatic fun getOsVersion(): Int = Build.VERSION.SDK_INT
    @JvmStatic fun getSdkVersion(): Int = Build.VERSION.SDK_INT
    @get:JvmName("sdkVersionValue") val sdkVersion: Int get() = getSdkVersion()

    // The display.

    @JvmStatic fun getDensity(): Float = Resources.getSystem().displayMetrics.density
    @get:JvmName("densityValue") val density: Float get() = getDensity()
    @JvmStatic fun getDensityDpi(): Int = Resources.getSystem().displayMetrics.densityDpi
    @get:JvmName("densityDpiValue") val densityDpi: Int get() = getDensityDpi()
    @JvmStatic fun getDpi(): Float = getDensityDpi().toFloat()
    @JvmStatic fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels
    @get:JvmName("screenWidthValue") val screenWidth: Int get() = getScreenWidth()
    @JvmStatic fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
    @get:JvmName("screenHeightValue") val screenHeight: Int get() = getScreenHeight()
    @JvmStatic fun getTouchSlop(): Float = ViewConfiguration.get(Platform.getContext()).scaledTouchSlop.toFloat()
    @get:JvmName("touchSlopValue") val touchSlop: Float get() = getTouchSlop()

    // The app.

    private fun packageInfo() = Platform.getContext().let { it.packageManager.getPackageInfo(it.packageName, 0) }

    @JvmStatic fun getVersionCode(): Long = PackageInfoCompat.getLongVersionCode(packageInfo())
    @JvmStatic fun getVersionCodeString(): String = getVersionCode().toString()
    @JvmStatic fun getVersionName(): String = packageInfo().versionName ?: ""

    @JvmStatic
    fun getMemoryInfo(): String {
        val info = ActivityManager.MemoryInfo()
        (Platform.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        val runtime = Runtime.getRuntime()
        return "availMem=${info.availMem / 1048576}MB, totalMem=${info.totalMem / 1048576}MB, lowMemory=${info.lowMemory}, " +
            "heap=${(runtime.totalMemory() - runtime.freeMemory()) / 1048576}MB of ${runtime.maxMemory() / 1048576}MB"
    }

    /**
     * Offers the text to the apps that share plain text (FootballGame's score).
     */
    @JvmStatic
    fun shareText(subject: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text)
        val intent = Intent.createChooser(send, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Platform.getContext().startActivity(intent)
    }

    /**
     * Opens the url in the browser, outside the app's task.
     */
    @JvmStatic
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Platform.getContext().startActivity(intent)
    }

    /** When the app was first installed on this device (gmt ms, the package's first install time). */
    @JvmStatic fun getInstallTime(): Long = packageInfo().firstInstallTime
}
