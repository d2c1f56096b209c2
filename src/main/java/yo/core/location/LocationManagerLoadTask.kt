/*
 * Loads the saved locations into the global LocationInfos registry and the location manager when
 * the app starts. doInit marks the registry as loading, registers this task with the manager and
 * adds a DbLoadTask child, which reads a stored JSON state row and one JSON row per location
 * inside a database transaction. When that child finishes, onDbLoadFinish rebuilds the registry
 * from the rows, linking each district to its city entry, and restores the repository state. It
 * then adds a built-in entry, plus demo defaults when nothing was stored, and marks the repository
 * ready, all between beginLoad and finishLoad. doAfterFinish clears the manager's reference to
 * this task.
 */
package yo.core.location

import database.DatabaseProvider
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.core.App
import rs.core.CoreConfig
import rs.core.RsError
import rs.core.json.JsonUtil
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.CoroutineTask
import rs.core.task.TaskEvent
import rs.core.task.TaskWrapper
import yo.core.AppBuild

class LocationManagerLoadTask(private val locationManager: LocationManager2) : rs.core.task.CompositeTask() {

    /**
     * Set in onDbLoadFinish from the registry contents right after linking, before addOxford runs,
     * so the built-in entry never counts as stored data.
     */
    private var needsDefaults = false

    /**
     * Registers every entry of the "location" array in DEFAULT_LOCATIONS and then adds their ids
     * to the manager in array order with a single addAll(ids, false) call. The status is set to
     * GLOBAL_ADDED before any entry is added, and the "location" element must be a JSON array for
     * the cast to succeed.
     */
    private fun addDefaultLocations2() {
        log("addDefaultLocations()")
        locationManager.setAddedStatus(LocationManager2.Status.GLOBAL_ADDED)
        val ids = ArrayList<String>()
        (JsonUtil.findElement(JsonUtil.parse(DEFAULT_LOCATIONS).jsonObject, "location") as JsonArray).forEach {
            val info = LocationInfo(null)
            info.fromJson(it)
            ids.add(info.id)
            LocationInfos.put(info)
        }
        locationManager.addAll(ids, false)
    }

    /**
     * Registers copies of the loaded entries, so the caller's map is never modified, and points
     * each district at its city entry. A city is looked up first in the registry, then in the
     * snapshot; a city taken from the snapshot is registered at that point. Example: with district
     * d1 of city c1 and entry c1 both in the map, visiting d1 first registers c1's copy and links
     * it; the later visit to c1 finds it already registered and skips it, so d1.cityInfo and the
     * registry share one object.
     */
    private fun linkCityInfos(locationMap: HashMap<String, LocationInfo>) {
        // snapshot
        val link = LinkedHashMap<String, LocationInfo>()
        for (it in locationMap.entries) {
            link.put(it.key, it.value.copy())
        }

        for ((id, locationInfo) in link) {
            locationInfo.threadController = App.threadController
            val cityLink = locationInfo.serverInfo
            if (cityLink.isDistrict) {
                // Both the registry lookup and the snapshot lookup use this normalized id, so a
                // city key stored in another form would not be found here.
                val cityId = GeoIds.normalize(cityLink.cityId)
                var cityInfo = LocationInfos.find(cityId)
                // A city that is already registered gets the same thread controller as the entries
                // being linked.
                cityInfo?.threadController = App.threadController
                if (cityInfo == null) {
                    cityInfo = link[cityId]
                    if (cityInfo == null) {
                        CrashReporter.setString("id", id)
                        CrashReporter.setString("cityId", cityId)
                        CrashReporter.setInt("locationMap.size", link.size)
                        CrashReporter.recordException(IllegalStateException("cityInfo missing"))
                        // Skips this entry only; the remaining entries are still linked and
                        // registered.
                        continue
                    }
                    LocationInfos.put(cityInfo)
                }
                locationInfo.cityInfo = cityInfo
            }
            // The entry is skipped when it is already registered, for example when an earlier
            // district registered it as its city; this keeps the object that district links to.
            if (LocationInfos.find(id) == null) LocationInfos.put(locationInfo)
        }
    }

    /**
     * Runs on every load, not only when defaults are needed, and does nothing if an entry with
     * this id is already registered. Broken embedded JSON makes it throw instead of skipping the
     * entry.
     */
    private fun addOxford() {
        val existing = LocationInfos.find("gn:2640729")
        if (existing != null) return
        val json = JsonUtil.parse(OXFORD_JSON).jsonObject
        val data = LocationInfo(null)
        if (!data.fromJson(json)) {
            throw RuntimeException("oxford data are broken")
        }
        LocationInfos.put(data)
    }

    /**
     * Runs when the database child finishes and consumes its results; it reads task.locations and
     * task.locationJson, which DbLoadTask clears in its own doAfterFinish. The registry is reset
     * first so entries from an earlier load cannot survive, and repository state is restored only
     * when the JSON state row existed.
     */
    private fun onDbLoadFinish(e: TaskEvent) {
        val task = e.task as DbLoadTask
        locationManager.beginLoad()
        LocationInfos.reset()
        this.linkCityInfos(task.locations)
        val json = task.locationJson
        if (json != null) {
            this.locationManager.repository.restoreFrom(json)
        }
        this.needsDefaults = LocationInfos.all().isEmpty()
        // Linking and restoring have already run by now, so a failed read still uses whatever rows
        // were collected before the error, and an empty result leads to the demo defaults below.
        if(!task.isSuccess) {
            val error = IllegalStateException("LocationManager db load failure")
            // In debug mode the failure is thrown here, before isLoading is cleared and before
            // finishLoad is called.
            if (CoreConfig.debugMode) throw error
            else {
                severe("Resetting home...")
                CrashReporter.recordException(error)
                locationManager.resetHome()
            }
        }
        // The loading flag is cleared before the built-in entry and the defaults are added.
        LocationInfos.isLoading = false

        addOxford()
        if (needsDefaults) addDefaultLocations2()

        // Requests a full save when the repository reports it skipped some stored info during
        // restore.
        if (this.locationManager.repository.hasSkippedInfo) {
            locationManager.repository.requestFullSave()
        }
        locationManager.repository.setReady(true)
        locationManager.finishLoad()

        // A write queue that is still running is wrapped and added as a child of this composite
        // task.
        val updateTask = AppBuild.locationManager.repository.writeQueue
        if (updateTask.isRunning) {
            val task = rs.core.task.TaskWrapper(updateTask)
            this.add(task)
        }
    }

    /**
     * Drops the reference that doInit registered with the manager.
     */
    override fun doAfterFinish() {
        super.doAfterFinish()
        locationManager.setLoadTask(null)
    }

    override fun doFinish(e: TaskEvent) {
        log("LocationManagerLoadTask.doFinish()")
    }

    /**
     * The loading flag and the manager's task reference are both set before the database child is
     * added.
     */
    override fun doInit() {
        log("LocationManagerLoadTask.doInit()")
        LocationInfos.isLoading = true
        locationManager.setLoadTask(this)
        this.add(DbLoadTask().also { it.onFinishCallbackFun = ::onDbLoadFinish })
    }

    /**
     * Reads the database on the task scope.
     */
    class DbLoadTask: rs.core.task.CoroutineTask(App.platform) {

        /**
         * Keyed by each row's locationId; rows whose JSON LocationInfo.parse turns into null are
         * left out.
         */
        val locations = HashMap<String, LocationInfo>()
        /**
         * Stays null when there is no "location" row in the JSON map table.
         */
        var locationJson: JsonObject? = null
            private set

        /**
         * Both results are cleared once the task finishes, so the finish callback is the place to
         * read them.
         */
        override fun doAfterFinish() {
            super.doAfterFinish()
            locationJson = null
            locations.clear()
        }

        /**
         * Read errors are recorded and rethrown inside the transaction so that it rolls back and
         * afterRollback finishes the task with an error; the outer catch records the exception and
         * keeps doRun from throwing.
         */
        override fun doRun() {
            val db = DatabaseProvider.database
            var readError: Exception? = null
            try {
                db.transaction {
                    // A failed read rolls the transaction back and finishes the task with an error
                    afterRollback {
                        val error = readError
                        // In debug mode the task finishes with an error and the original error is
                        // rethrown; otherwise the failure is recorded and the task finishes with an error.
                        if (error != null && CoreConfig.debugMode) {
                            errorFinish(RsError("error", "Error"))
                            throw error
                        }
                        CrashReporter.recordException(IllegalStateException("LocationManager.db transaction error, LocationManager db was not loaded."))
                        errorFinish(RsError("error", "Error"))
                    }
                    // A successful commit needs no extra step here.
                    afterCommit { }
                    try {
                        // At most one state row is read; a missing row leaves locationJson null.
                        val json = db.jsonMapQueries.get("location").executeAsOneOrNull()?.json
                        if (json != null) {
                            locationJson = JsonUtil.parseObject(json)
                        }
                        // A row that cannot be parsed is skipped instead of failing the whole
                        // read.
                        for (row in db.locationQueries.getAll().executeAsList()) {
                            val info = LocationInfo.parse(row.json)
                            if (info != null) {
                                locations[row.locationId] = info
                            }
                        }
                    } catch (e: Exception) {
                        CrashReporter.log("LocationManger db reading crash")
                        CrashReporter.recordException(e)
                        // Stored before the rethrow so the rollback handler can see which error
                        // caused it.
                        readError = e
                        throw e
                    }
                }
            } catch (e: Exception) {
                // Exceptions that escape the transaction, including the rethrown read error, are
                // recorded here and not passed on.
                CrashReporter.recordException(e)
            }
        }
    }

    companion object {

        // Demo locations added when no locations are stored
        private const val DEFAULT_LOCATIONS = "{\n\t\t\"location\" :[\n\t\t{\n         \"landscape\": \"com.yowindow.town\",\n\t\t  \"demo\": \"true\",\n         \"server\": {\n             \"id\": \"gn:3067696\",\n             \"name\": \"Prague\",\n             \"path\": \"3077311/3067695/3067696\",\n             \"latitude\": \"50.09\",\n             \"longitude\": \"14.42\",\n             \"e_time_zone\": \"2:00\",\n             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n             \"icao_id\": \"LKKB\",\n             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n            }\n        },\n        {\n\t\t     \"demo\": \"true\",\n            \"server\": {\n\"icao_distance\": \"1.82548\",\n\"id\": \"5128581\",\n\"latitude\": \"40.71\",\n\"longitude\": \"-74.01\",\n\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n\"p\": \"8175133\",\n\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n\"elevation\": \"57\",\n\"e_time_zone\": \"-5:00\",\n\"path\": \"6252001/5128638/5128581\",\n\"landscapes\": {\n\"l\": [\n{\n\"id\": \"640\",\n\"name\": \"Empire State Building\",\n\"v\": \"9\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"150\",\n\"name\": \"Liberty Statue\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"203\",\n\"name\": \"Lower Manhattan\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"geoname_id\": \"5128581\",\n\"name\": \"New York skyline\",\n\"id\": \"204\"\n},\n{\n\"id\": \"210\",\n\"name\": \"Brooklyn Bridge\",\n\"geoname_id\": \"5128581\"\n},\n{\n\"id\": \"147\",\n\"name\": \"Chrysler Building\",\n\"geoname_id\": \"5128581\"\n}\n]\n},\n\"country_name\": \"United States\",\n\"icao_name\": \"MANHATTAN/DWNTWN\",\n\"name\": \"New York\",\n\"icao_id\": \"KJRB\"\n}\n\t\t  },\n         {\n             \"landscape\": \"com.yowindow.valley\",\n\t\t      \"demo\": \"true\",\n             \"server\": {\n                 \"id\": \"gn:2775220\",\n                 \"name\": \"Innsbruck\",\n                 \"path\": \"2782113/2763586/2775220\",\n                 \"latitude\": \"47.26\",\n                 \"longitude\": \"11.39\",\n                 \"e_time_zone\": \"2:00\",\n                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n                 \"icao_id\": \"LOWI\",\n                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n                 \"currentProviderId\": \"metar\",\n                 \"forecastProviderId\": \"yrno\"\n             }\n         },\n\n\n        {\n            \"landscape\": \"com.yowindow.oriental\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:1850147\",\n                \"name\": \"Tokyo\",\n                \"path\": \"1861060/1850144/1850147\",\n                \"latitude\": \"35.61\",\n                \"longitude\": \"139.58\",\n                \"e_time_zone\": \"9:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"RJTT\",\n                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n            }\n        },\n        {\n            \"landscape\": \"com.yowindow.seaside\",\n\t\t     \"demo\": \"true\",\n\t\t    \"server\": {\n                \"id\": \"gn:5368361\",\n                \"name\": \"Los Angeles\",\n                \"path\": \"6252001/5332921/5368361\",\n                \"latitude\": \"34.05\",\n                \"longitude\": \"-118.24\",\n                \"e_time_zone\": \"-8:00\",\n                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n                \"icao\": \"KCQT\",\n                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n            }\n        },\n        {\n  \"demo\": \"true\",\n  \"server\": {\n    \"id\": \"2643743\",\n    \"name\": \"London\",\n    \"path\": \"2635167/6269131/2643743\",\n    \"latitude\": \"51.51\",\n    \"longitude\": \"-0.13\",\n    \"p\": \"7556900\",\n    \"elevation\": \"25\",\n    \"country_name\": \"United Kingdom\",\n    \"e_digest\": \"9663e929e368fb4f64e43460267de3b1_01:00\",\n    \"e_time_zone\": \"01:00\",\n    \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n    \"feature_code\": \"PPLC\",\n    \"icao_id\": \"EGRB\",\n    \"landscapes\": {\n        \"l\": [\n        {\n            \"id\": \"1717\",\n                \"v\": \"2\",\n            \"name\": \"Shard and Bridge Tower\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"id\": \"558\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"3\",\n            \"name\": \"Parliament\"\n        },\n        {\n            \"name\": \"Saint Paul Cathedral\",\n                \"v\": \"3\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"504\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"v\": \"2\",\n            \"name\": \"Ayuntamiento\",\n            \"id\": \"1852\"\n        },\n        {\n            \"id\": \"506\",\n                \"geoname_id\": \"2643743\",\n            \"name\": \"Tower Bridge\",\n            \"v\": \"3\"\n        },\n        {\n            \"id\": \"505\",\n                \"geoname_id\": \"2643743\",\n            \"v\": \"2\",\n            \"name\": \"Tower\"\n        },\n        {\n            \"v\": \"2\",\n                \"name\": \"London skyline\",\n            \"geoname_id\": \"2643743\",\n            \"id\": \"502\"\n        },\n        {\n            \"geoname_id\": \"2643743\",\n                \"name\": \"Buckingham Palace\",\n            \"v\": \"2\",\n            \"id\": \"501\"\n        },\n        {\n            \"id\": \"1851\",\n                \"name\": \"North Bank\",\n            \"v\": \"2\",\n            \"geoname_id\": \"2643743\"\n        },\n        {\n            \"name\": \"The Shard 2\",\n                \"geoname_id\": \"2643743\",\n            \"id\": \"2223\"\n        }\n]\n    }\n    }\n    }\n]\n       }"

        /**
         * A single location object, not wrapped in a "location" array; addOxford parses it
         * directly.
         */
        const val OXFORD_JSON = "        {\n            \"landscape\": \"com.yowindow.village\",\n\t\t    \"server\": {\n                \"id\": \"gn:2640729\",\n                \"name\": \"Oxford\",\n                \"path\": \"2635167/6269131/2640729\",\n                \"latitude\": \"51.75\",\n                \"longitude\": \"-1.26\",\n                \"e_time_zone\": \"01:00\",\n                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n                \"icao\": \"EGTK\",\n                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n            }\n        }"
    }
}
