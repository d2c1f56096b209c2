/*
 * Persists the location manager's state and per-location info to the database by batching changes
 * into background write tasks. Listeners on LocationInfos collect added, changed and removed ids
 * into changedIds and deletedIds and mark a validation as pending. A validation is scheduled only
 * when the repository is ready and no write task is running. validate turns the pending ids, plus
 * an optional full JSON snapshot from serialize, into one WriteTask and starts writeQueue. When a
 * task finishes, the finish listener either chains a new task for ids changed in the meantime or
 * clears the task and finishes writeQueue. restoreFrom reads the layout that serialize writes.
 * Apart from serialize, restoreFrom and setReady, the methods check they are on the app's
 * controlled thread.
 */
package yo.core.location

import database.DatabaseProvider
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import rs.core.App
import rs.core.CoreConfig
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.json.JsonUtil
import rs.core.logInfo
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.task.CoroutineTask
import rs.core.task.NoOpTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ScheduledAction

class LocationRepository(val locationManager: LocationManager2) {
    /**
     * The write in flight. While it is non-null, validateIfReady schedules nothing and validate
     * only re-marks itself as pending, so at most one WriteTask runs at a time.
     */
    private var currentWriteTask: Task2? = null
    /**
     * Set by requestFullSave and cleared by buildWriteTask once a task carries the serialized
     * snapshot.
     */
    private var fullSaveRequested = false
    private var restoring = false

    /**
     * Some recent locations were skipped because they referenced non-existent location info.
     */
    var hasSkippedInfo = false
        private set

    /**
     * Started when a write begins and finished when no more writes are pending.
     */
    val writeQueue = NoOpTask()
    /**
     * Until setReady(true), changes only accumulate. buildWriteTask fails its check if it is
     * called while this is false.
     */
    private var ready = false
    /**
     * Both lists are swapped for new ones, never cleared, because the old deleted list is handed
     * to WriteTask and iterated there.
     */
    private var changedIds = ArrayList<String>()
    private var deletedIds = ArrayList<String>()
    private var validatePending = false

    /**
     * validate runs through this action rather than directly from the change handlers.
     */
    private val validator: ScheduledAction = ScheduledAction(::validate, "LocationRepository.validate")

    val isRestoring: Boolean
        get() = restoring

    private val writeFinishListener = object : ObjectEventListener<TaskEvent> {

        // Runs when the current write task signals it has finished. Only changedIds decides
        // whether to chain a task here. Deletions and full saves requested during the write were
        // left pending and are picked up by validateIfReady when the task is cleared.
        override fun onEvent(value: TaskEvent) {
            assertThread()
            val currentTask = currentWriteTask ?: throw IllegalStateException("currentWriteTask is null")
            logInfo("LocationRepository", "LocationRepository.onWriteTaskFinish()")
            // Detached so the finished task no longer triggers this listener.
            currentTask.onFinishSignal.removeListener(this)
            val haveMore = changedIds.size != 0

            if (haveMore) {
                /*
                there were some saving requests, so start a new write task
                 */
                logInfo("LocationRepository", "restarting write task ...")
                val task = buildWriteTask()
                if (task != null) {
                    changedIds = ArrayList()
                    setWriteTask(task)
                    task.start()
                }
            } else {
                // Clearing the task calls validateIfReady, which schedules validate if any change
                // arrived while the write was running.
                setWriteTask(null)
                writeQueue.done()
            }
        }
    }

    private fun setWriteTask(currentTask: Task2?) {
        // An unchanged value skips the extra validateIfReady.
        if (currentWriteTask == currentTask) return
        currentWriteTask = currentTask
        validateIfReady()
    }

    init {
        assertThread()
        LocationInfos.infoAdded.addListener(object : ObjectEventListener<LocationInfo> {

            override fun onEvent(info: LocationInfo) {
                // Adds and removes that arrive while LocationInfos is loading are ignored, so a
                // bulk load queues no writes.
                if (LocationInfos.isLoading) return
                this@LocationRepository.onInfoAdded(info)
            }
        })
        LocationInfos.infoRemoved.addListener(object : ObjectEventListener<LocationInfo> {

            override fun onEvent(info: LocationInfo) {
                if (LocationInfos.isLoading) return
                this@LocationRepository.onInfoRemoved(info)
            }
        })
        LocationInfos.onChange.addListener(object : ObjectEventListener<DeltaEvent> {

            override fun onEvent(value: DeltaEvent) {
                if (LocationInfos.isLoading) {
                    throw IllegalStateException("Unexpected onChange while LocationInfoCache is still loading")
                }
                // The delta must be a LocationInfoState, and any other type makes the cast throw.
                val delta = value.delta as LocationInfoState
                this@LocationRepository.onInfoChanged(LocationInfos.get(delta.id))
            }
        })
    }

    private fun assertThread() {
        App.getThreadController().assertThread()
    }

    /**
     * Deduplicates, so repeated changes to one info produce a single parcel.
     */
    private fun markChanged(locationId: String) {
        if (!changedIds.contains(locationId)) {
            changedIds.add(locationId)
        }

        scheduleValidate()
    }

    private fun markDeleted(locationId: String) {
        if (!deletedIds.contains(locationId)) {
            deletedIds.add(locationId)
        }
        // A deleted id is dropped from the pending saves, so buildWriteTask never looks it up in
        // LocationInfos.
        changedIds.remove(locationId)
        scheduleValidate()
    }

    private fun writeLocationState(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtil.putBoolean(map, "geoLocationEnabled", locationManager.isGeoLocationEnabled, false)
        JsonUtil.putString(map, "homeLocationId", locationManager.homeLocationId)
        JsonUtil.putString(map, "selectedId", locationManager.selectedId)
        // geoLocation is always written, even when empty.
        run {
            val json = LinkedHashMap<String, JsonElement>()
            locationManager.geoLocation.toJson(json)
            map.put("geoLocation", JsonObject(json))
        }
        val ipLocation = locationManager.ipLocation
        if (ipLocation != null) {
            val json = LinkedHashMap<String, JsonElement>()
            ipLocation.saveLocationId(json)
            map.put("ipLocation", JsonObject(json))
        }
        // Null entries are dropped, and the key is omitted entirely when nothing was visited.
        val visitedLocations = ArrayList<JsonObject?>()
        locationManager.geoLocationMonitor.saveVisitedLocations(visitedLocations)
        if (visitedLocations.isNotEmpty()) {
            map["visitedLocations"] = JsonArray(visitedLocations.filterNotNull())
        }
    }

    private fun writeRecentLocations(map: MutableMap<String, JsonElement>) {
        logInfo("LocationManager", "writeRecentLocationsJson: ${locationManager.recentIds.size}")
        val arrayList: MutableList<JsonElement> = ArrayList()
        map.put("location", JsonArray(arrayList))
        val ids = ArrayList<String>()
        // minimumFavoriteIndex tracks the last favorite seen and maximumRecentIndex the first
        // non-favorite. Order is violated whenever a favorite follows a non-favorite.
        var minimumFavoriteIndex = -1
        var maximumRecentIndex = -1
        for (i in locationManager.recentIds.indices) {
            val id = locationManager.recentIds.get(i)
            val recent = locationManager.recentInfos.get(id) ?: throw IllegalStateException("recent is null 2")
            val locationJson = LinkedHashMap<String, JsonElement>()
            JsonUtil.putString(locationJson, "id", id)
            if (recent.isFavorite) {
                minimumFavoriteIndex = i
            } else if (!recent.isFavorite && maximumRecentIndex == -1) {
                maximumRecentIndex = i
            }
            // With [fav, fav, recent] the indices are 1 and 2, which passes. With [recent, fav]
            // they are 1 and 0, so strictOrder throws; otherwise the crash reporter gets "1, 0"
            // and writing continues.
            if (minimumFavoriteIndex != -1 && maximumRecentIndex != -1) {
                if (CoreConfig.strictOrder) {
                    check(minimumFavoriteIndex < maximumRecentIndex) { "Recent locations must be located below favorites" }
                } else {
                    if (minimumFavoriteIndex > maximumRecentIndex) {
                        CrashReporter.setString("f_r", "$minimumFavoriteIndex, $maximumRecentIndex")
                        CrashReporter.recordException(RuntimeException("Recent locations must be located below favorites"))
                    }
                }

            }
            if (recent.isFavorite) {
                JsonUtil.putBoolean(locationJson, "isFavorite", true, false)
            }
            // Duplicates are detected only when the flag is on. Otherwise a repeated id is written
            // twice.
            if (CoreConfig.checkDuplicates) {
                check(!ids.contains(id)) { "Duplicate location $id" }
                ids.add(id)
            }
            arrayList.add(JsonObject(locationJson))
        }

    }

    /**
     * Returns null when nothing is pending, and in that case the pending state is left untouched.
     * Parcel JSON and the snapshot are produced here, on the calling thread, so they capture the
     * state at build time rather than at write time.
     */
    private fun buildWriteTask(): WriteTask? {
        check(this.ready)
        var hasChanges = !deletedIds.isEmpty()
        val parcels: MutableList<LocationInfoParcel>?
        var locationJson: String? = null
        if (changedIds.isNotEmpty()) {
            parcels = LocationInfoParcel.createParcels(changedIds)
            hasChanges = true
        } else {
            parcels = null
        }
        if (fullSaveRequested) {
            locationJson = serialize()
            hasChanges = true
        }
        if (hasChanges) {
            // The current deleted list goes to the task, and fresh lists collect changes made
            // while it runs.
            val idsToDelete = deletedIds
            changedIds = ArrayList<String>()
            deletedIds = ArrayList<String>()
            fullSaveRequested = false
            val task: WriteTask = WriteTask(parcels, idsToDelete, locationJson)
            task.name = "LocationRepository.write"
            // Every task built here reports its finish to writeFinishListener, which drives
            // chaining.
            task.onFinishSignal.addListener(this.writeFinishListener)
            return task
        }
        return null
    }

    private fun validateIfReady() {
        // All three conditions must hold. A pending flag set while busy or not ready stays set
        // until setReady or setWriteTask re-checks it.
        if (this.validatePending && this.ready && currentWriteTask == null) {
            setValidatePending(false)
            validator.schedule()
        }
    }

    /**
     * Setting true while idle and ready calls validator.schedule() right away, so scheduleValidate
     * needs no separate trigger.
     */
    private fun setValidatePending(value: Boolean) {
        if (validatePending == value) return
        validatePending = value
        validateIfReady()
    }

    private fun validate() {
        assertThread()
        // A scheduled run can land while a write is active. Re-marking as pending defers it until
        // setWriteTask(null).
        if (currentWriteTask != null) {
            severe("LocationRepository, before write task start. One more save required")
            setValidatePending(true)
            return
        }
        val task = buildWriteTask()
        if (task != null) {
            // writeQueue is restarted for each new batch, so observers see it start again after
            // each done().
            writeQueue.isRestartAllowed = true
            writeQueue.start()
            setWriteTask(task)
            task.start()
        }
    }

    private fun scheduleValidate() {
        setValidatePending(true)
    }

    private fun onInfoAdded(info: LocationInfo) {
        assertThread()
        // This adds without the contains check that markChanged uses.
        changedIds.add(info.id)
        scheduleValidate()
    }

    private fun onInfoChanged(info: LocationInfo) {
        assertThread()
        logInfo("LocationRepository", "onLocationInfoChanged: ${info.id}")
        markChanged(info.id)
    }

    private fun onInfoRemoved(info: LocationInfo) {
        assertThread()
        logInfo("LocationRepository", "onLocationInfoRemoved: ${info.id}")
        markDeleted(info.id)
    }

    private fun readLocationState(o: JsonObject?) {
        assertThread()
        // A null object leaves all state unchanged and never sets restoring.
        if (o == null) return
        restoring = true

        val tmpGeoLocationEnabled = JsonUtil.getBoolean(o, "geoLocationEnabled", false)
        locationManager.isGeoLocationEnabled = tmpGeoLocationEnabled
        val tmpGeoLocation = JsonUtil.getElement(o, "geoLocation")?.jsonObject
        val tmpGeoLocationCache = JsonUtil.getElement(o, "lastGeoLocation")?.jsonObject

        // Either object alone is enough to load the geo location, and the missing one is passed as
        // null.
        if (tmpGeoLocation != null || tmpGeoLocationCache != null) {
            locationManager.geoLocation.load(tmpGeoLocation, tmpGeoLocationCache)
        }
        JsonUtil.getElement(o, "ipLocation")?.jsonObject?.let {
            // create the IP location when it does not exist yet
            var ipLocation = locationManager.ipLocation
            if (ipLocation == null) {
                ipLocation = LocationIdStore()
                locationManager.ipLocation = ipLocation
            }
            ipLocation.loadLocationId(it)
        }


        // homeId stays non-null only if LocationInfos knows the id. An unknown id is logged and
        // becomes null.
        val homeId = JsonUtil.getString(o, "homeLocationId")?.let { homeId ->
            val info = LocationInfos.find(homeId)
            if (info != null) try {
                logInfo("locationManager.fixedHomeId=${locationManager.homeLocationId}, homeId=$homeId")
                return@let homeId
            } catch (e: DuplicateRecentLocationException) {
                severe(e)
                CrashReporter.recordException(e)
                return@let null
            } else {
                severe("home not found in LocationInfoCache, homeId=" + homeId)
                return@let null
            }
        }
        var selectedId = JsonUtil.getString(o, "selectedId")
        if (selectedId != null) {
            // The lookup uses the resolved id, but the stored selectedId is the raw value. If it
            // is missing, selection falls back to homeId or, when there is no home, to "#home".
            val resolvedSelectedId = locationManager.resolveId(selectedId)
            val info = LocationInfos.find(resolvedSelectedId)
            if (info == null) {
                severe("selectedId not found in LocationInfoCache, resolvedSelectedId=" + resolvedSelectedId)
                selectedId = if (homeId == null) "#home" else homeId
            }
            locationManager.selectedId = selectedId
        }
        // Home is assigned after the selection, and a home id that was not found clears any
        // previous home.
        locationManager.homeLocationId = homeId
        locationManager.geoLocationMonitor.loadVisitedLocations(JsonUtil.getElement(o, "visitedLocations")?.jsonArray)

        restoring = false
    }

    /**
     * Writes top-level state keys plus "recentLocations": {"location": [...]}, the layout
     * restoreFrom reads back.
     */
    fun serialize(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeLocationState(map)
        run {
            val json = LinkedHashMap<String, JsonElement>()
            writeRecentLocations(json)
            JsonUtil.putObject(map, "recentLocations", JsonObject(json))
        }

        return JsonUtil.toJson(JsonObject(map))
    }

    private fun readRecentLocations(o: JsonObject?) {
        assertThread()
        if (o == null) return
        // A missing or non-array "location" value makes this cast throw.
        val recentLocationsArray = JsonUtil.getElement(o, "location") as JsonArray
        // Reads at most 70 raw elements. Skipped elements still count toward the limit.
        val count = recentLocationsArray.size.coerceAtMost(70)
        var checkFavoriteOrder = false
        var minimumFavoriteIndex = -1
        var maximumRecentIndex = -1
        // Only recentIds is replaced. recentInfos keeps existing entries, and an id already
        // present there is reported and skipped below as a duplicate.
        locationManager.recentIds = ArrayList<String>()
        for (i in 0 until count) {
            val element = recentLocationsArray[i]
            if (element !is JsonObject) {
                CrashReporter.setString("ob", element.toString())
                CrashReporter.recordException(IllegalStateException("LocationManager.readRecentLocationsJson()"))
                continue
            }
            val obj = recentLocationsArray[i] as JsonObject
            val id: String = JsonUtil.getString(obj, "id") ?: throw NullPointerException("id is null")
            val isFavorite: Boolean = JsonUtil.getBoolean(obj, "isFavorite", false)
            // The normalized id is used for lookup and storage, and it must start with "gn:" or
            // the check throws.
            val id2 = GeoIds.normalize(id)
            if (LocationInfos.find(id2) == null) {
                severe("LocationManager.readRecentLocationsJson() info missing, location restore skipped, id=" + id2)
                CrashReporter.setString("id", id2)
                CrashReporter.recordException(IllegalStateException("info missing, location restore skipped"))
                hasSkippedInfo = true
                continue
            }
            check(id2.startsWith("gn:")) { "gn missing, id=$id2" }
            val recent = locationManager.recentInfos[id2]
            if (recent != null) {
                // duplicates are reported and skipped
                CrashReporter.setString("id", id2)
                CrashReporter.recordException(IllegalStateException("Location is already added"))
                continue
            }
            if (isFavorite) {
                minimumFavoriteIndex = i
            } else if (!isFavorite && maximumRecentIndex == -1) {
                maximumRecentIndex = i
            }
            if (minimumFavoriteIndex != -1 && maximumRecentIndex != -1) {
                if (CoreConfig.strictOrder) {
                    check(minimumFavoriteIndex < maximumRecentIndex) { "Recent locations must be located below favorites" }
                } else {
                    if (minimumFavoriteIndex > maximumRecentIndex) {
                        CrashReporter.setString("f_r", "$minimumFavoriteIndex, $maximumRecentIndex")
                        CrashReporter.recordException(RuntimeException("Recent locations must be located below favorites"))
                    }
                }
                checkFavoriteOrder = true

            }
            locationManager.recentIds.add(id2)
            locationManager.recentInfos[id2] = LocationManager2.RecentInfo(isFavorite)
        }
        // Favorites are moved ahead of non-favorites while each group keeps its relative order.
        // For example, [A, fav B, C] becomes [B, A, C]. Sorting happens only if both kinds were
        // seen.
        if (checkFavoriteOrder && locationManager.recentIds.size > 1) {
            locationManager.recentIds.sortWith(Comparator { i: String, i2: String ->
                val recentA = locationManager.recentInfos.get(i) ?: throw IllegalStateException("recent is null")
                val isAFavorite = if (recentA.isFavorite) 0 else 1
                val recentB = locationManager.recentInfos.get(i2) ?: throw IllegalStateException("recent is null")
                val isBFavorite = if (recentB.isFavorite) 0 else 1
                isAFavorite - isBFavorite
            })
        }

    }

    /**
     * Becoming ready can immediately schedule a validation that was pending.
     */
    fun setReady(value: Boolean) {
        if (ready == value) return
        ready = value
        validateIfReady()
    }

    /**
     * Restores information saved by [LocationRepository.serialize] method
     */
    fun restoreFrom(o: JsonObject) {
        // The nested "recentLocations" object is read first, then the top-level state keys of the
        // same object.
        readRecentLocations(JsonUtil.getObject(o, "recentLocations"))
        readLocationState(o)
    }

    /**
     * Calling this method will cause Repository to update
     * a state of database to match the [LocationRepository.serialize]
     * result as soon as possible.
     */
    fun requestFullSave() {
        // The snapshot is serialized later in buildWriteTask, so it reflects the state when the
        // task is built.
        fullSaveRequested = true
        scheduleValidate()
    }

    private inner class WriteTask(
        private val parcels: MutableList<LocationInfoParcel>?,
        private val deleteList: MutableList<String>,
        private val locationJson: String?
    ) : CoroutineTask(App.taskRunner) {


        /**
         * Deletes run before saves inside one transaction, so an id both deleted and re-added in
         * one batch ends up saved. A failing saveLocation is reported and the remaining parcels
         * are still saved. A rollback is only reported, not retried.
         */
        override fun doRun() {
            val database = DatabaseProvider.database
            database.transaction {
                fun onTransactionError() {
                    CrashReporter.recordException(IllegalStateException("LocationRepository transaction error, LocationManager state was not saved."))
                }

                fun onTransactionSuccess() {

                }

                afterRollback { onTransactionError() }
                afterCommit { onTransactionSuccess() }
                for (id in deleteList) {
                    database.locationQueries.deleteLocation(id)
                }
                parcels?.let { parcels ->
                    for (parcel in parcels) {
                        try {
                            database.locationQueries.saveLocation(parcel.id, parcel.json)
                        } catch (e: Exception) {
                            CrashReporter.recordException(e)
                        }

                    }
                }
                locationJson?.let { json ->
                    database.jsonMapQueries.replace("location", json)
                }
            }
        }
    }

    data class LocationInfoParcel(val id: String, val json: String) {
        companion object ParcelFactory {

            /**
             * Each id must exist in LocationInfos, and its JSON is captured at this moment.
             */
            fun createParcels(ids: MutableList<String>): MutableList<LocationInfoParcel> {
                val parcels: MutableList<LocationInfoParcel> = ArrayList<LocationInfoParcel>()
                for (id in ids) {
                    val info = LocationInfos.get(id)
                    parcels.add(LocationInfoParcel(id, info.toJsonString()))
                }
                return parcels
            }

        }
    }

    companion object
}
