package rs.core.system

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

object PermissionHelper {
    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Null where the device has no home-screen widgets. */
    @JvmStatic
    fun getAppWidgetManager(context: Context): AppWidgetManager? = AppWidgetManager.getInstance(context)

    private const val READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    /** True when the app holds a persisted read and write grant for the uri or the tree it is in. */
    @JvmStatic
    fun hasUriReadWritePermission(context: Context, uri: Uri): Boolean =
        context.contentResolver.persistedUriPermissions.any { (it.uri == uri || uri.toString().startsWith("${it.uri}/")) && it.isReadPermission && it.isWritePermission }

    /** Keeps the read and write grant for the uri across restarts. */
    @JvmStatic
    fun takeUriPermission(context: Context, uri: Uri) = context.contentResolver.takePersistableUriPermission(uri, READ_WRITE)

    @JvmStatic
    fun releaseUriPermission(context: Context, uri: Uri) = context.contentResolver.releasePersistableUriPermission(uri, READ_WRITE)
}
