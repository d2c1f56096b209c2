/*
 * Makes sure a client id is stored in PrefsStore, and completes at once if one already exists.
 * StoreType.HUAWEI builds and pure Android devices store the MD5 of a random UUID. Other builds
 * fetch the Firebase installation id asynchronously and store its MD5.
 */
package yo.host

import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import java.util.UUID
import rs.core.android.AndroidUtil
import rs.core.task.Task2
import rs.lib.util.Md5Hasher
import yo.core.AppBuild
import yo.core.StoreType
import yo.core.options.PrefsStore

class InstallIdTask : Task2() {
    override fun doStart() {
        if (!PrefsStore.getClientId().isNullOrEmpty()) {
            done()
            return
        }

        // These builds skip the Firebase fetch and use a locally generated id.
        if (AppBuild.store == StoreType.HUAWEI || AndroidUtil.isPureAndroid()) {
            reportId(generateId())
            return
        }

        FirebaseInstallations.getInstance().id.addOnCompleteListener { onIdTaskComplete(this, it) }
    }

    private fun reportId(id: String) {
        PrefsStore.setClientId(id)
        done()
    }

    private fun generateId(): String {
        val id = UUID.randomUUID().toString()
        return Md5Hasher.md5(id)
    }

    companion object {
        private fun onIdTaskComplete(
            this_: InstallIdTask,
            task: Task<String>,
        ) {
            // A result that arrives after the task has finished is ignored.
            if (this_.isFinished) return
            // A failed fetch falls back to a random id, so the task still completes with some id
            // stored.
            if (!task.isSuccessful) {
                this_.reportId(this_.generateId())
                return
            }
            // Throws if a successful fetch still returns null.
            val id = checkNotNull(task.getResult())
            this_.reportId(Md5Hasher.md5(id))
        }
    }
}
