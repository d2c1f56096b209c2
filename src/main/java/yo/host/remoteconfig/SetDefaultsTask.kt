/*
 * Applies Remote Config in-app defaults from a resource id on the app task scope. doRun only
 * starts setDefaultsAsync and does not wait for it, and a failure is reported to CrashReporter
 * without failing the task.
 */
package yo.host.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import rs.core.App
import rs.core.service.CrashReporter
import rs.core.task.CoroutineTask

class SetDefaultsTask(private val defaultsResId: Int): CoroutineTask(App.taskScope()) {
    override fun doRun() {
        val instance = FirebaseRemoteConfig.getInstance()
        instance.setDefaultsAsync(defaultsResId).addOnCompleteListener { onDefaultsSet(it) }
    }

    companion object {
        private fun onDefaultsSet(task: Task<*>) {
            if (!task.isSuccessful) {
                CrashReporter.recordException(IllegalStateException("Remote config fetch failed"))
            }
        }
    }
}
