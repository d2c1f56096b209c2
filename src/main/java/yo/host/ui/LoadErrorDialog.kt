package yo.host.ui

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * The TV screen's form of the resource error: the same message, naming the failed part.
 */
object LoadErrorDialog {
    fun create(activity: Activity, name: String): AlertDialog = ResourceErrorDialog.create(activity, name)
}
