/*
 * Wraps Android system services in static objects: shared preferences, screen and orientation
 * signals, permission, feature and maker checks, and read access to content uris. Each call looks
 * up its service through Platform.getContext() as it runs; only ScreenStateMonitor holds state,
 * registering its receiver and callback when Kotlin first initialises the object.
 */
package rs.core.system

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.preference.PreferenceManager
import java.io.IOException
import rs.core.Platform
import rs.core.android.PermissionUtil
import rs.core.event.UnitSignal

/**
 * Values kept in the app's default shared preferences.
 */
object PreferenceStore {
    /**
     * A getter, so the preferences are fetched from the current context on every call rather than
     * held in a field.
     */
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(Platform.getContext())

    @JvmStatic
    @JvmOverloads
    fun getString(key: String, default: String? = null): String? = preferences.getString(key, default)

    @JvmStatic
    fun putString(key: String, value: String?) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putString(key, value).apply()
    }

    fun getStringOr(key: String, default: String? = null): String? = getString(key, default)

    /**
     * A key never written reads as false, as getLong below reads it as 0.
     */
    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun getBooleanOr(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    fun getIntOr(key: String, default: Int): Int = preferences.getInt(key, default)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getLong(key: String): Long = preferences.getLong(key, 0L)

    fun getLongOr(key: String, default: Long): Long = preferences.getLong(key, default)

    fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()

    /** Every key and value, one a line, for a bug report. */
    @JvmStatic
    fun dump(): String = preferences.all.entries.joinToString("") { "${it.key}=${it.value}\n" }
}

/**
 * Whether the screen is on. screenEvent fires on each switch; the receiver is registered on the
 * first use.
 */
object ScreenStateMonitor {
    val screenEvent = UnitSignal()

    /** Fires when the device turns between portrait and landscape. */
    val orientationEvent = UnitSignal()
    /**
     * Read once at initialisation; the configuration callback compares each new orientation
     * against it, so only a real turn fires.
     */
    private var orientation = Platform.getContext().resources.configuration.orientation

    init {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                screenEvent.fire()
            }
        }
        // One receiver for both actions, so listeners of screenEvent learn only that the state
        // switched and must ask isFullScreen which way.
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        Platform.getContext().registerReceiver(receiver, filter)
        Platform.getContext().registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                // A configuration change that keeps the orientation, such as a locale change,
                // returns here without firing.
                if (newConfig.orientation == orientation) return
                orientation = newConfig.orientation
                orientationEvent.fire()
            }

            override fun onLowMemory() {}
        })
    }

    val isFullScreen: Boolean
        get() = (Platform.getContext().getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
}

object LocationPermission {
    @JvmStatic fun isGranted(): Boolean = PermissionUtil.instance.hasLocationPermission()
}

/** The device can tell its location. */
object SystemFeatures {
    @JvmStatic
    val geolocation: Boolean get() = Platform.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
}

object PlatformFeatures {
    @JvmStatic val isSupported: Boolean get() = SystemFeatures.geolocation
}

object DeviceBrand {
    @JvmStatic fun isHuaweiDevice(): Boolean = Build.MANUFACTURER.equals("huawei", ignoreCase = true)
}

object FilePermissions {
    /** True when the content at the uri opens for reading. */
    @JvmStatic
    fun hasReadAccess(context: Context, uri: Uri): Boolean = try {
        // A stream that opens is closed at once and close() yields Unit, so the result is true; a
        // null stream makes the safe call yield null and the result false.
        context.contentResolver.openInputStream(uri)?.close() != null
    } catch (e: IOException) {
        false
    } catch (e: SecurityException) {
        false
    }
}
