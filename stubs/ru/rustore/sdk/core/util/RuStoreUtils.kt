// Stand-in for the RuStore SDK (not the library). The store counts as installed when the device
// has the RuStore app's package; opening it for sign-in launches that app when there is one.
// There is no store to download here, so the download instruction opens nothing.
package ru.rustore.sdk.core.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object RuStoreUtils {
    private const val STORE_PACKAGE = "ru.vk.store"

    @JvmStatic
    fun isRuStoreInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(STORE_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun openRuStoreAuthorization(context: Context) {
        val intent = context.packageManager.getLaunchIntentForPackage(STORE_PACKAGE) ?: return
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @JvmStatic
    fun openRuStoreDownloadInstruction(context: Context) {
    }
}
