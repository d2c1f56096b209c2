package yo.host.ui

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * The TV screen's reminder that the free edition is still installed beside the unlimited one.
 */
object FreeVersionDialog {
    fun create(activity: Activity): AlertDialog = EditionConflictDialog.create(activity)
}
