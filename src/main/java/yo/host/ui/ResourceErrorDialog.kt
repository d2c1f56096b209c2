package yo.host.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import rs.core.locale.LocalizedStrings
import yo.lib.mp.model.StoreUtil

/**
 * Says that this build lacks a resource it needs (named in the title) and offers the store page;
 * closing it finishes the activity, as the screen can't run without the resource.
 */
object ResourceErrorDialog {
    fun create(activity: Activity, resourceName: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(":( $resourceName")
        builder.setMessage(
            LocalizedStrings.translate("This version of the app is not compatible with your device.") + " " +
                LocalizedStrings.translate("Please, install YoWindow from Google Play.")
        )
        builder.setPositiveButton(LocalizedStrings.translate("Open Google Play")) { _, _ ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getProductPageUrl()))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
        val dialog = builder.create()
        dialog.setOnDismissListener { activity.finish() }
        return dialog
    }
}
