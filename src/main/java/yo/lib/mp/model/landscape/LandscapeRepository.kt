package yo.lib.mp.model.landscape

import database.DatabaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import rs.core.App
import rs.core.event.FunctionSignal
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter
import rs.core.task.CoroutineTask

/**
 * Landscape rows of the database: read into LandscapeInfoCollection on load, written back when
 * an info changes. Also keeps the landscape options (default and random landscape) in the
 * json_map row "landscape".
 */
class LandscapeRepository {
    /**
     * The landscape options as last read, or null.
     */
    var optionsJson: JsonObject? = null
        private set

    var loadTask: LoadTask? = LoadTask(this)
        private set

    private var started = false

    fun start() {
        started = true
    }

    fun removeLandscape(id: String) {
        LandscapeInfoCollection.remove(id)
    }

    /**
     * Reads every landscape row and the options row, off the main thread.
     */
    class LoadTask(private val repo: LandscapeRepository) : CoroutineTask(App.taskScope()) {
        private val infos = ArrayList<LandscapeInfo>()
        private var options: JsonObject? = null

        override fun doRun() {
            val db = DatabaseProvider.database
            for (row in db.landscapeQueries.selectAll().executeAsList()) {
                val info = LandscapeInfo(row.landscapeId)
                info.readRow(row)
                infos.add(info)
            }
            // Each landscape built into the app has its info from the first start, with the
            // manifest that ships in its asset folder.
            for (id in NativeLandscapeIds.IDS) {
                val info = infos.find { it.id == id } ?: LandscapeInfo(id).also { infos.add(it) }
                info.setManifest(LandscapeManifestDiskLoadTask.readNative(id))
            }
            options = db.jsonMapQueries.get(OPTIONS_KEY).executeAsOneOrNull()?.json?.let { JsonUtil.parse(it) as? JsonObject }
        }

        override fun doFinish(e: rs.core.task.TaskEvent) {
            for (info in infos) {
                if (!LandscapeInfoCollection.has(info.id)) LandscapeInfoCollection.put(info)
            }
            repo.optionsJson = options
            repo.loadTask = null
        }
    }

    /**
     * Writes the landscape options row.
     */
    class WriteOptionsJsonTask(private val json: String) : CoroutineTask(App.taskScope()) {
        override fun doRun() {
            DatabaseProvider.database.jsonMapQueries.replace(OPTIONS_KEY, json)
        }
    }

    companion object {
        private const val OPTIONS_KEY = "landscape"

        @JvmField
        val changeSignal = FunctionSignal<String>()

        internal fun writeInfos(infos: List<LandscapeInfo>) {
            val rows = infos.map { it.toRow() }
            App.taskScope().launchRun {
                val db = DatabaseProvider.database
                try {
                    db.transaction {
                        for (r in rows) {
                            db.landscapeQueries.saveLandscape(
                                r.landscapeId, r.isNew, r.isNotified, r.likeStatus, r.isReloadPending, r.timestamp,
                                r.portraitInfo, r.landscapeInfo, r.filesExpirationGmt, r.trialDaysCounter,
                                r.isTrialDayNotificationPending, r.trialTimestamp, r.serverJson, r.viewsJson,
                                r.customJson, r.isRewardedTrial, r.openCounter, r.serverVersionCheckTimestamp,
                            )
                        }
                    }
                } catch (e: Exception) {
                    CrashReporter.recordException(e)
                }
            }
            for (info in infos) changeSignal.fire(info.id)
        }

        @JvmStatic
        fun deleteLandscape(id: String) {
            App.taskScope().launchRun {
                DatabaseProvider.database.landscapeQueries.deleteLandscape(id)
            }
            changeSignal.fire(id)
        }

        private fun CoroutineScope.launchRun(block: () -> Unit) {
            launch(Dispatchers.IO) { block() }
        }
    }
}
