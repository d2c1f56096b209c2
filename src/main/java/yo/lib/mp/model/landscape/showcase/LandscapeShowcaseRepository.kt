/*
 * Keeps the in-memory showcase model, moves it to and from the local database, and starts the
 * network load. A read runs a ReadTask in the background scope: it queries the showcase row and
 * its group rows in one transaction, then posts to the main thread to fill showcaseModel. A write
 * copies the model on the calling thread and replaces every row in one transaction. At most one
 * read and one load run at a time, tracked by two nullable task fields that the finish handlers
 * clear before firing the matching signal. Methods that touch the model assert the main thread,
 * while deleteShowcaseRecords must run off it.
 */
package yo.lib.mp.model.landscape.showcase

import database.DatabaseProvider
import kotlinx.serialization.SerializationException
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.FunctionSignal
import rs.core.json.JsonUtil
import rs.core.log
import rs.core.logMessage
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.task.CoroutineTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.time.TimeUtil
import rs.core.util.ThreadChecker
import yo.lib.mp.model.landscape.LoadShowcaseTask
import yo.sqldelight.LandscapeGroup
import yo.sqldelight.LandscapeShowcase

class LandscapeShowcaseRepository {
    /**
     * Non-null while a read is in progress; readShowcaseDatabase uses it to ignore repeated calls.
     */
    private var readShowcaseTask: ReadTask? = null
    /**
     * Non-null from requestLoadShowcaseTask until onLoadTaskFinished runs; isShowcaseLoading
     * reports exactly this.
     */
    private var loadShowcaseTask: LoadShowcaseTask? = null

    @JvmField
    val onReadShowcaseFinished = FunctionSignal<Task2>()

    @JvmField
    val onShowcaseLoadFinished = FunctionSignal<Task2>()

    var showcaseModel = ShowcaseModel()
        private set

    /**
     * One callback object serves every load task. The field is cleared before the signal fires, so
     * a listener that calls requestLoadShowcaseTask starts a new task instead of returning early.
     */
    private val onLoadTaskFinished = object : Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            logMessage("LandscapeShowcaseRepository::LoadShowcaseTask: finished")
            loadShowcaseTask = null
            onShowcaseLoadFinished.fire(e.task)
        }
    }

    fun deleteShowcaseRecords() {
        log(LOG_TAG, "deleteShowcaseRecords")
        ThreadChecker.assertNotMainThread()
        val db = DatabaseProvider.database
        // Both tables are cleared in one transaction, so a failure leaves neither table half
        // deleted.
        db.transaction {
            db.landscapeGroupQueries.clear()
            db.landscapeShowcaseQueries.deleteAllShowcases()
        }
    }

    fun isShowcaseLoading(): Boolean {
        ThreadChecker.assertMainThread()
        return loadShowcaseTask != null
    }

    /**
     * Database calls are put into background thread
     */
    fun readShowcaseDatabase() {
        ThreadChecker.assertMainThread()
        if (readShowcaseTask != null) {
            log(LOG_TAG, "readShowcaseDatabase: already running ...")
            return
        }
        val task = ReadTask(this)
        readShowcaseTask = task
        task.onFinishSignal.once { _: TaskEvent ->
            log("LandscapeShowcaseRepository::ReadTask", "finished")
            // Cleared before the signal fires, so a listener may start another read at once.
            readShowcaseTask = null
            onReadShowcaseFinished.fire(task)
        }
        task.start()
    }

    fun requestLoadShowcaseTask() {
        requestLoadShowcaseTask(false)
    }

    fun writeAsync() {
        ThreadChecker.assertMainThread()
        // An empty showcase throws in debug builds; other builds report it and write it.
        if (CoreConfig.isDebug && showcaseModel.groups.isEmpty()) {
            throw IllegalStateException("Showcase with NO groups is going to be saved")
        }
        if (showcaseModel.groups.isEmpty()) {
            CrashReporter.logException(IllegalStateException("Showcase with NO groups is going to be saved"))
        }
        // WriteTask's init copies the model on this thread, so later changes to showcaseModel
        // don't reach this write.
        WriteTask().start()
    }

    /**
     * Database calls are put into background thread
     */
    fun writeGroupAsync(group: GroupModel) {
        ThreadChecker.assertMainThread()
        // group.localModel and showcaseModel.id are read on the calling thread when this is
        // called, not when the task runs.
        val localModelJson = JsonUtil.stringify(group.localModel.toJson())
        val groupId = group.groupId
        val showcaseId = showcaseModel.id
        object: CoroutineTask(App.backgroundScope()) {
            override fun doRun() {
                log(LOG_TAG, "writeGroupAsync: doRun")
                val db = DatabaseProvider.database
                val q = db.landscapeGroupQueries
                // Passes an empty string as the third argument, the same as WriteTask does for
                // every group row.
                q.replace(groupId, showcaseId, "", localModelJson)
            }
        }.start()
    }

    fun requestLoadShowcaseTask(forceVersionCheck: Boolean) {
        ThreadChecker.assertMainThread()
        log(LOG_TAG, "requestShowcaseTask(): forceVersionCheck=$forceVersionCheck")
        // While a load task is stored, this returns without starting another. Because
        // onLoadTaskFinished clears the field when a task finishes, a stored task that is not
        // running breaks that rule and throws.
        loadShowcaseTask?.let { if (!it.isRunning) throw IllegalStateException("RequestShowcaseTask is not running unexpectedly") ; return }
        val task = LoadShowcaseTask(this)
        task.isForceVersionCheck = forceVersionCheck
        loadShowcaseTask = task
        // The shared callback clears loadShowcaseTask and forwards the finish event on
        // onShowcaseLoadFinished.
        task.onFinishCallback = onLoadTaskFinished
        task.start()
    }

    /**
     * Database calls are put into background thread
     */
    private class ReadTask(val host: LandscapeShowcaseRepository) : CoroutineTask(App.backgroundScope()) {

        override fun doRun() {
            log("LandscapeShowcaseRepository::ReadTask", "doRun")
            var showcaseEntity: LandscapeShowcase? = null
            var groupEntities: List<LandscapeGroup>? = null
            val db = DatabaseProvider.database
            // The showcase row and the group rows are read in one transaction, so both come from
            // the same database state.
            db.transaction {
                try {
                    val query = db.landscapeShowcaseQueries.getShowcase()
                    val result = query.executeAsList()
                    // Group rows are fetched only when a showcase row exists. With no showcase
                    // both values stay null, and the posted block leaves the model untouched.
                    if (result.isNotEmpty()) {
                        showcaseEntity = result[0]
                        groupEntities = db.landscapeGroupQueries.getAll().executeAsList()
                    }
                } catch (e: Exception) {
                    // errors are ignored, the showcase stays unread
                }
            }
            // The model is changed only on the main thread, so the results are posted there rather
            // than applied on this background thread.
            App.mainThread().post {
                showcaseEntity?.let {
                    try {
                        host.showcaseModel.read(it, checkNotNull(groupEntities))
                    }
                    catch (e: SerializationException) {
                        // A SerializationException while filling the model is reported and logged,
                        // and the model is then replaced with a new empty ShowcaseModel.
                        CrashReporter.logException(e)
                        severe(e)
                        log(LOG_TAG, "doRun: resetting current model")
                        host.showcaseModel = ShowcaseModel()
                    }
                }
            }
        }

    }

    /**
     * Database calls are put into background thread
     */
    inner class WriteTask : CoroutineTask(App.backgroundScope()) {

        /**
         * A copy taken in init on the thread that builds the task; doRun writes only these copies
         * and never reads showcaseModel.
         */
        private val showcaseEntity: LandscapeShowcase
        private val groupEntities = ArrayList<LandscapeGroup>()

        init {
            showcaseEntity = LandscapeShowcase(
                showcaseModel.id,
                checkNotNull(TimeUtil.formatTimestamp(showcaseModel.timestamp)),
                showcaseModel.groupCount,
                0,
                showcaseModel.versionCheckTimestamp,
                showcaseModel.serverJsonString
            )

            // Each group becomes a row with id 0. Its local state is serialized now, so the
            // background thread never touches a GroupModel.
            for (groupModel in showcaseModel.groups) {
                val localModelJson = JsonUtil.stringify(groupModel.localModel.toJson())
                val groupEntity =
                    LandscapeGroup(
                        0,
                        groupModel.groupId,
                        showcaseModel.id,
                        "",
                        localModelJson
                    )
                groupEntities.add(groupEntity)
            }
        }

        /**
         * Deletes and then inserts inside one transaction, so the stored showcase becomes exactly
         * this copy, and a failure rolls back to the previous rows.
         */
        override fun doRun() {
            val db = DatabaseProvider.database
            db.transaction {
                val showcaseQueries = db.landscapeShowcaseQueries
                val groupQueries = db.landscapeGroupQueries
                showcaseQueries.deleteAllShowcases()
                groupQueries.clear()
                showcaseQueries.saveShowcase(
                    showcaseEntity.id,
                    showcaseEntity.timestamp,
                    showcaseEntity.group_count,
                    0L,
                    showcaseEntity.version_check_timestamp,
                    showcaseEntity.server_json
                )
                for (group in groupEntities) {
                    groupQueries.replace(group.group_id, group.showcase_id, "", group.local_json)
                }
            }
        }
    }

    companion object {
        private const val LOG_TAG = "LandscapeShowcaseRepository"
    }
}
