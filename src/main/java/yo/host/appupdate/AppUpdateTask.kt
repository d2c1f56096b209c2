/*
 * Fetches Play update info asynchronously: on success the info is wrapped, stored with setInfo and
 * the task ends with done; on failure it ends with a generic translated error that does not carry
 * the exception's details.
 */
package yo.host.appupdate

import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.lib.appupdate.UpdateTask

class AppUpdateTask(private val appUpdate: AppUpdateController) : UpdateTask() {
    override fun doStart() {
        val appUpdateInfoTask = appUpdate.getAppUpdateManager().getAppUpdateInfo()
        appUpdateInfoTask.addOnSuccessListener { info ->
            setInfo(AppUpdateInfoWrapper(info))
            done()
        }
        appUpdateInfoTask.addOnFailureListener { e ->
            errorFinish(RsError("error", LocalizedStrings.translate("Error")))
        }
    }
}
