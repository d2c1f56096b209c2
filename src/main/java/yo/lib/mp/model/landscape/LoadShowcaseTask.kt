package yo.lib.mp.model.landscape

import rs.core.json.JsonRequestTask
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.time.TimeUtil
import yo.core.options.GeneralOptions
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ServerShowcaseVersionModel

/**
 * Brings the showcase up to the landscape server's: once it is loaded, the server's version is
 * asked first (at most once a day unless forced) and the showcase is downloaded only when that
 * version differs. A new showcase is written to the database.
 */
class LoadShowcaseTask(private val repo: LandscapeShowcaseRepository) : CompositeTask() {
    var isForceVersionCheck = false

    private var versionTask: JsonRequestTask? = null
    private var showcaseTask: JsonRequestTask? = null

    override fun doInit() {
        name = "LoadShowcaseTask"
        val model = repo.showcaseModel
        if (!model.isLoaded) {
            addShowcaseTask()
            return
        }
        val now = TimeUtil.gmtNow()
        if (!isForceVersionCheck && now - model.versionCheckTimestamp < VERSION_CHECK_INTERVAL_MS) return
        val task = JsonRequestTask(LandscapeServer.getServerUrl() + "/api/showcase_version")
        versionTask = task
        task.onFinishSignal.once { onRequestFinish(task) }
        add(task)
    }

    private fun addShowcaseTask() {
        val task = JsonRequestTask(LandscapeServer.getServerUrl() + "/api/showcase")
        showcaseTask = task
        task.onFinishSignal.once { onRequestFinish(task) }
        add(task)
    }

    /**
     * A request's answer is taken when the request finishes, before this task learns of it: the
     * task finishes with its last child (doChildFinish would come after), and the showcase request
     * that a new version asks for keeps it running.
     */
    private fun onRequestFinish(childTask: Task2) {
        if (!childTask.isSuccess) return
        val model = repo.showcaseModel
        if (childTask === versionTask) {
            val json = versionTask?.json ?: return
            val version = ServerShowcaseVersionModel.fromJson(json).versionTimestamp
            if (version != null && version == model.serverModel?.versionTimestamp) {
                model.versionCheckTimestamp = TimeUtil.gmtNow()
                repo.writeAsync()
                return
            }
            addShowcaseTask()
            return
        }
        if (childTask === showcaseTask) {
            val json = showcaseTask?.json ?: return
            // On the first load every group is new only to those who installed before the showcase
            // came.
            val markNew = model.isLoaded || GeneralOptions.getInstallVersionCodeInt() in 0 until ourShowcaseIntroductionVersionCode
            model.readServerJson(json, markNew, TimeUtil.gmtNow())
            if (model.groups.isNotEmpty()) repo.writeAsync()
        }
    }

    companion object {
        private const val VERSION_CHECK_INTERVAL_MS = 24 * 3600 * 1000L

        /**
         * The app version code that brought the showcase.
         */
        @JvmField
        var ourShowcaseIntroductionVersionCode = 0
    }
}
