package rs.core.android

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.provider.AlarmClock
import android.provider.Settings
import android.util.DisplayMetrics
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.os.UserManagerCompat
import java.io.File
import java.io.InputStream
import kotlin.math.sqrt
import rs.core.Platform
import rs.core.severe

/** Weather downloads are scheduled per location while this is on. */
@JvmField var enabled = true

/** Android 12 forbids starting a foreground service from the background. */
@JvmField val foregroundServiceAllowed = Build.VERSION.SDK_INT < 31

@JvmField var weatherCacheEnabled = true

// Checks that log a broken expectation and let the program go on.

fun assertCondition(condition: Boolean, message: String) {
    if (!condition) severe(message)
}

fun assertTrue(condition: Boolean, message: String) = assertCondition(condition, message)
fun assertFalse(condition: Boolean, message: String) = assertCondition(!condition, message)
fun assertState(condition: Boolean, message: String) = assertCondition(condition, message)
fun assertWarning(condition: Boolean, message: String) = assertCondition(condition, message)
fun assertAndroid(condition: Boolean, message: String) = assertCondition(condition, message)
fun debugAssert(condition: Boolean, message: String) = assertCondition(condition, message)
fun androidAssert(condition: Boolean, message: String) = assertCondition(condition, message)
fun androidAssert(value: Any?, message: String) = assertCondition(value != null, message)
fun assertNotNull(value: Any?, message: String) = assertCondition(value != null, message)
fun assertNotNullValue(value: Any?, message: String) = assertCondition(value != null, message)
fun assertNull(value: Any?, message: String) = assertCondition(value == null, message)

// Equality that takes nulls.

fun areEqual(a: Any?, b: Any?): Boolean = a == b
fun isEqual(a: Any?, b: Any?): Boolean = a == b
fun isSame(a: Any?, b: Any?): Boolean = a == b
fun sameId(a: Any?, b: Any?): Boolean = a == b
fun sameLocationId(a: Any?, b: Any?): Boolean = a == b
fun matchesId(a: Any?, b: Any?): Boolean = a == b

fun contains(array: Array<String>, value: String?): Boolean = array.contains(value)

// Notifications.

fun areNotificationsEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

/**
 * False when notifications are off or the channel is blocked; an unknown channel counts as enabled.
 */
fun isChannelEnabled(context: Context, channelId: String): Boolean {
    if (!areNotificationsEnabled(context)) return false
    if (Build.VERSION.SDK_INT < 26) return true
    val channel = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(channelId)
    return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
}

fun isServiceAllowed(context: Context, channelId: String): Boolean = isChannelEnabled(context, channelId)

fun isGroupingSupported(): Boolean = Build.VERSION.SDK_INT >= 24
fun supportsGroups(): Boolean = isGroupingSupported()
val isNotificationGroupingSupported: Boolean get() = isGroupingSupported()

// Intents and settings.

fun createAppSettingsIntent(context: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

fun createSettingsIntent(context: Context): Intent = createAppSettingsIntent(context)

fun openSettings(activity: Activity) = activity.startActivity(createAppSettingsIntent(activity))

fun isIntentResolvable(context: Context, intent: Intent): Boolean = intent.resolveActivity(context.packageManager) != null

fun verifyIntent(context: Context, intent: Intent): Boolean = isIntentResolvable(context, intent)

/** Opens the alarm list of the clock app. */
fun launchIntent(): Intent = Intent(AlarmClock.ACTION_SHOW_ALARMS)

fun refresh(activity: Activity) = activity.recreate()

// Permissions.

fun isPermissionDenied(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED

fun shouldShowRequestRationale(activity: Activity, permission: String): Boolean =
    ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

fun canScheduleExactAlarms(context: Context): Boolean =
    Build.VERSION.SDK_INT < 31 || (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

// Device and app.

fun isTv(context: Context): Boolean =
    (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

fun getScreenDiagonalInches(context: Context): Double {
    val m: DisplayMetrics = context.resources.displayMetrics
    val w = m.widthPixels / m.xdpi.toDouble()
    val h = m.heightPixels / m.ydpi.toDouble()
    return sqrt(w * w + h * h)
}

fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

fun appVersionCode(context: Context): Long =
    PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

fun availableMemoryMb(): Long = Platform.getAvailableMemoryMb()

fun externalFilesRoot(context: Context): File? = context.getExternalFilesDir(null)

fun isInstalledOnExternalStorage(context: Context): Boolean =
    (context.applicationInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0

/** False until the user unlocks the device after boot. */
fun isContextReady(context: Context): Boolean = UserManagerCompat.isUserUnlocked(context)

fun isAppVisible(context: Context): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val processes = am.runningAppProcesses ?: return false
    return processes.any {
        it.processName == context.packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}

// The system navigation bar.

/** 0 none, 1 at the bottom, 2 at the right. */
fun getNavigationBarLocation(activity: Activity): Int {
    if (getSystemDimension(activity, "navigation_bar_height") == 0f) return 0
    return if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1
}

fun getNavigationBarSize(context: Context): Float = getSystemDimension(context, "navigation_bar_height")

fun getNavigationBarWidth(context: Context): Int = getSystemDimension(context, "navigation_bar_width").toInt()

/** 0 three buttons, 1 two buttons, 2 gestures. */
fun getNavigationMode(context: Context): Int {
    val id = context.resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
    return if (id > 0) context.resources.getInteger(id) else 0
}

private fun getSystemDimension(context: Context, name: String): Float {
    val id = context.resources.getIdentifier(name, "dimen", "android")
    return if (id > 0) context.resources.getDimension(id) else 0f
}

fun InputStream.readString(): String = bufferedReader().use { it.readText() }
