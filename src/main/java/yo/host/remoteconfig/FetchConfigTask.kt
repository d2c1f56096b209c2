/*
 * Asks Firebase Remote Config to fetch values with the given cache expiration and ends this Task2
 * when the asynchronous fetch completes: done() on success, errorFinish on failure. A
 * NoSuchMethodError thrown while starting the fetch is reported to CrashReporter and also ends the
 * task with an error.
 */
package yo.host.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.core.RsError
import rs.core.severe
import rs.core.service.CrashReporter
import rs.core.task.Task2

class FetchConfigTask(private val cacheExpiration: Long) : Task2() {
    override fun doStart() {
        val instance = FirebaseRemoteConfig.getInstance()
        try {
            val task = instance.fetch(cacheExpiration)
            // The listener hands this task to the static callback, which decides how it finishes.
            task.addOnCompleteListener { onFetchComplete(this@FetchConfigTask, it) }
        } catch (e: NoSuchMethodError) {
            CrashReporter.recordException(e)
            errorFinish(RsError("error", "Error"))
        }
    }

    companion object {
        private fun onFetchComplete(
            fetchTask: FetchConfigTask,
            task: Task<*>
        ) {
            if (!task.isSuccessful) {
                severe("Remote config download failed")
                fetchTask.errorFinish(RsError("error", "Error"))
                return
            }
            fetchTask.done()
        }
    }
}
