/*
 * Reads one LocationInfo by id from the SQLDelight database and, on the main thread, stores it in
 * the LocationInfos cache. doRun runs a LocationInfoDbLoader synchronously. The loader runs its
 * queries in one transaction and leaves its results in location, cityLocation and error. doRun
 * then finishes with the error, finishes empty when no row was found, or posts applyLoadedLocation
 * to the main thread. That method caches the city before the district, publishes location and
 * calls done().
 */
package yo.core.location

import app.cash.sqldelight.TransactionWithoutReturn
import database.DatabaseProvider
import rs.core.App
import rs.core.RsError
import rs.core.service.CrashReporter
import rs.core.severe
import rs.core.task.CoroutineTask
import yo.sqldelight.Database

class LocationInfoDbLoadTask(private val id: String) : CoroutineTask(App.platform) {

    var location: LocationInfo? = null
    private set

    init {
        // Turned off because the task ends only through explicit done() or errorFinish() calls,
        // and on success that call comes from a later main-thread post rather than from doRun.
        isAutoFinish = false
    }

    /**
     * Holds its results in three fields that only run() sets, so it is read once run() has
     * returned.
     */
    class LocationInfoDbLoader(private val id: String): Runnable {
        var location: LocationInfo? = null
            private set
        var cityLocation: LocationInfo? = null
            private set
        var error: RsError? = null
            private set

        override fun run() {
            val database = DatabaseProvider.database
            try {
                // An exception inside the transaction rolls it back, which runs the afterRollback
                // hook and sets error; the exception is then caught and reported here, so run()
                // itself does not throw it further.
                database.transaction { loadLocationTransaction(database, this) }
            }
            catch (e: Exception) {
                CrashReporter.recordException(e)
            }
        }

        private fun loadLocationTransaction(database: Database, transaction: TransactionWithoutReturn) {
            // Hooks are registered before any query so a rollback from any later step is still
            // reported.
            transaction.afterRollback { onLoadTransactionError() }
            transaction.afterCommit { onTransactionEnd() }
            try {
                // A missing row returns with both location and error still null, which doRun
                // treats as "not stored" and finishes with done().
                val locationRow = database.locationQueries.getById(id).executeAsOneOrNull() ?: return
                location = LocationInfo.parse(locationRow.json)
                // Local copy allows a smart cast, which the mutable property would not allow.
                val location = location
                if (location == null) {
                    error = RsError("error", "Parse location json error")
                    return
                }
                // A district is only usable with its city, so the city row is read in the same
                // transaction.
                if (location.serverInfo.isDistrict) {
                    // a district is stored together with its city
                    val cityId = GeoIds.normalizeId(location.serverInfo.cityId)
                    val cityLocationRow = database.locationQueries.getById(cityId).executeAsOneOrNull()
                    if (cityLocationRow == null) {
                        error = RsError("city not found for " + cityId)
                        return
                    }
                    val cityLocation = LocationInfo.parse(cityLocationRow.json)
                    // Assigned before the null check, so a failed city parse leaves the district
                    // with a null cityInfo and sets error.
                    location.cityInfo = cityLocation
                    this.cityLocation = cityLocation
                    if (cityLocation == null) {
                        error = RsError("error", "Parse json error")
                        return
                    }
                }
            } catch (e: Exception) {
                severe(e.stackTraceToString())
                throw e
            }
        }

        private fun onLoadTransactionError() {
            CrashReporter.recordException(IllegalStateException("jsonMap transaction error, LocationInfo was not loaded, id=" + id + "."))
            error = RsError("error", "Error")
        }

        private fun onTransactionEnd() {

        }
    }

    override fun doRun() {
        try {
            val loader = LocationInfoDbLoader(id)
            loader.run()
            // After a cancel the loader's results are dropped and no finish call is made here.
            if (isCancelled) return
            val error = loader.error
            if (error != null) {
                errorFinish(error)
                return
            }

            val location = loader.location
            if (location == null) {
                done()
                return
            }

            // Cache writes and the done() call happen on the main thread, after doRun has
            // returned.
            App.mainThread().post {
                applyLoadedLocation(loader, location)
            }
        } catch (e: Exception) {
            severe(e.stackTraceToString())
            throw e
        }
    }

    private fun applyLoadedLocation(loader: LocationInfoDbLoader, location: LocationInfo) {
        // The city goes into the cache before the district that refers to it.
        loader.cityLocation?.let {
            LocationInfos.put(it)
        }
        LocationInfos.put(location)
        this.location = location
        done()
    }

    override fun doRetry(retry: Boolean) {
        super.doRetry(retry)
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        // Cleared once the task ends, so listeners must read location in their finish handler.
        location = null
    }

}
