/*
 * Runs the host's startup load as a composite task that cannot be cancelled and may be initialized
 * only once per process. A serial chain loads options and remote config, then appends the model
 * load and a step that attaches location sync. Alongside that chain it adds the install id,
 * localized strings and the user weather cache. When the attach step finishes, a listener starts
 * the model, adds migrations and enqueues the showcase-check and cache-purge workers.
 */
package yo.host.model

import rs.core.RsError
import rs.core.locale.LocalizedStrings
import rs.core.system.ContextIdHolder
import rs.core.task.CallbackTask
import rs.core.task.CompositeTask
import rs.core.task.NoOpTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.lib.RsSystemContext
import yo.app.R
import yo.core.weather.cache.UserWeatherCache
import yo.host.HostApp
import yo.host.InstallIdTask
import yo.host.migration.MigrationController
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.HandlerExecutor
import yo.host.worker.WeatherCachePurgeWorker
import yo.lib.mp.model.YoModel

class HostLoadTask() : CompositeTask() {
    /**
     * Built with the task, so LocationSyncManager's init already hands its providers to YoModel's
     * location manager here.
     */
    private val locationSyncManager = LocationSyncManager()

    override fun doChildFinish(childTask: Task2) {
    }

    override fun doInit() {
        isCancellable = false
        // loaded lives in the companion, so a second HostLoadTask in the same process fails this
        // check with IllegalStateException.
        check(!loaded) { "HostLoadTask.doInit() already seen" }
        loaded = true

        // Any status message ends the task with a localized error before a single child is added.
        val error = RsSystemContext.statusMessage
        if (error != null) {
            errorFinish(RsError("error", LocalizedStrings.localize("Error")))
            return
        }

        val serial = CompositeTask()
        add(serial, true)
        serial.addOrNot(YoModel.options.loadTask, true)
        // The remote config's defaults are set before the model loads, which reads the config.
        serial.add(YoModel.remoteConfig.createLoadTask(ContextIdHolder(HostApp.appContext, R.xml.remote_config_defaults)), true)
        serial.add(CallbackTask {
            startLoadTasks(this)
        }, true, "successive")

        add(InstallIdTask())
        // The app's strings (the locale files), for every start: activity, widget, wallpaper or worker.
        addOrNot(LocalizedStrings.initTask, true)
        // The main handler is installed before UserWeatherCache is added as a child.
        HandlerExecutor.setInstance(RsSystemContext.requireInstance().mainHandler)
        add(UserWeatherCache(), true)
    }

    private val loadFinishListener = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            // isCancellable is false, so a cancelled run is treated as a broken state and throws.
            if (e.task.isCancelled) {
                throw IllegalStateException("Host.LoadTask cancelled")
            }
            HostApp.apply {
                model.start()
                addMigrationTask()
                CheckShowcaseVersionWorker.enqueue(appContext)
                WeatherCachePurgeWorker.enqueue(appContext)
            }
        }
    }

    companion object {
        private var loaded = false

        private fun startLoadTasks(e: HostLoadTask) {
            // t is started before the model load and attach steps are added and marked done only
            // after them, so it is running for the whole time e is being extended.
            val t = NoOpTask();
            t.start()
            e.add(t)
            e.addOrNot(YoModel.loadTask, false, "successive")

            val startTask = CallbackTask {
                attachLocationSync(e)
            }
            e.add(startTask, false, "successive")
            // The finish listener hangs off the attach step, so the model starts only after
            // location sync is attached to HostApp.
            startTask.onFinishCallback = e.loadFinishListener
            t.done()
        }

        private fun attachLocationSync(e: HostLoadTask) {
            val locationSyncManager = e.locationSyncManager
            HostApp.attachModel(locationSyncManager)
        }

    }
    /**
     * MigrationController fills a fresh composite with its steps, which then joins this task as
     * one more child.
     */
    private fun addMigrationTask() {
        val task = CompositeTask()
        MigrationController().migrate(task)
        add(task)
    }
}
