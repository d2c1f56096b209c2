package yo.notification.temperatureleap

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.c
import androidx.work.WorkerParameters
import androidx.work.p
import com.google.common.util.concurrent.ListenableFuture
import rs.core.CoreConfig
import rs.core.Task2
import rs.lib.AppLog
import yo.host.HostApp
import yo.host.worker.HandlerExecutor

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) : p(appContext, workerParams) {
    private lateinit var completer: c.a<p.a>

    override fun startWork(): ListenableFuture<p.a> {
        AppLog.logTagged("temperatureleap.NotificationWorker", "startWork")
        val result = c.a<p.a> {
            HostApp.loadModelThen(object : Task2 {
                override fun run() {
                    // The completer is stored before complete() runs, because complete() reads
                    // this lateinit field and would throw if it were unset.
                    completer = it
                    if (CoreConfig.isDebugBuild) {
                        Toast.makeText(applicationContext, "Tomorrow temperature check ...", Toast.LENGTH_LONG).show()
                    }

                    complete()
                }
            })
        }

        // The listener is attached to the returned future, so it runs on HandlerExecutor once the
        // completer finishes it.
        result.addListener(WorkCompletionListener(), HandlerExecutor.getInstance())
        return result
    }

    private fun complete() {
        HostApp.temperatureLeapNotificationController.performLeapCheck()
        completer.b(p.a.c())
    }
}
