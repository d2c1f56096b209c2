/*
 * Base dialog fragment that builds its real dialog only when the host's async source is ready.
 * Otherwise it returns the default DialogFragment dialog and dismisses itself in onStart. A host
 * that is not a YoActivity counts as ready, while a missing host does not.
 */
package yo.ui

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import rs.lib.AppLog

abstract class YoDialogFragment : DialogFragment() {
    private val tag = javaClass.simpleName

    protected abstract fun onCreateDialogContent(bundle: Bundle?): Dialog

    private val isActivityReady: Boolean
        get() {
            val activity = getActivity() ?: return false
            if (activity is YoActivity) {
                return activity.isAsyncReady()
            }
            return true
        }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val ready = isActivityReady
        AppLog.logTagged(tag, "onCreateDialog: ready=$ready")
        if (!ready) return super.onCreateDialog(bundle)
        return onCreateDialogContent(bundle)
    }

    override fun onStart() {
        super.onStart()
        // This check runs again on start, so a dialog restored before readiness closes itself.
        if (!isActivityReady) {
            dismiss()
        }
    }
}
