/*
 * Chooses the landscape id shown for a location and persists the manager's own options as JSON.
 * Loading goes through LoadTask, which runs the repository's load task, reads defaultId and the
 * random controller's state from repo.optionsJson, and then clears loadTask. Setting the default
 * id calls invalidate. Before start, invalidate only marks a pending flag; after start, it
 * schedules validateAction, which saves the options through a write task. Lookups combine the
 * location's own landscape, its district parent, server photo data and the geo-location record,
 * with defaultLandscapeId as the fallback. "#random" is resolved through the random controller.
 */
package yo.lib.mp.model

import rs.core.App
import rs.core.event.UnitSignal
import rs.core.json.JsonUtil
import rs.core.system.DeviceInfo
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import rs.core.thread.ScheduledAction
import rs.core.util.StringUtil
import yo.core.options.GeneralOptions
import yo.core.AppBuild
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.server.ServerConfig
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscape.LandscapeFileRepository
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.RandomLandscapeController
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class LandscapeManager {
    /**
     * Non-null until loading ends; doAfterFinish sets it to null.
     */
    var loadTask: LoadTask? = LoadTask(this)
    /**
     * Remembers an invalidate that came before start, so start can replay it.
     */
    private var isInvalidatePending: Boolean = false
    private var isStarted = false
    @JvmField
    val repo: LandscapeRepository = LandscapeRepository()
    var diskRepo: LandscapeDiskRepository = LandscapeFileRepository()
    val onChange: UnitSignal = UnitSignal()
    private var _defaultLandscapeId: String? = null
    var randomController: RandomLandscapeController = RandomLandscapeController(this)
    /**
     * invalidate schedules this action, and its only work is save.
     */
    private val validateAction: ScheduledAction = ScheduledAction({ this.validate() }, "LandscapeManager")

    /**
     * The getter falls back to DEFAULT_LANDSCAPE_ID when nothing is stored, and setting an equal
     * value does nothing. writeJson stores the raw field, so the fallback itself is never saved.
     */
    var defaultLandscapeId: String
        get() = _defaultLandscapeId ?: DEFAULT_LANDSCAPE_ID
        set(value) {
            if (this._defaultLandscapeId == value) return
            this._defaultLandscapeId = value
            this.invalidate()
            this.onChange.fire()
        }

    val selectedLandscapeId: String
        get() = this.findLandscapeIdForLocationId(YoModel.locationManager.selectedId ?: "#home")

    class LoadTask(val manager: LandscapeManager) : CompositeTask() {
        override fun doInit() {
            // The repository's load task is the child here, so readJson in doFinish reads options
            // the repository has loaded.
            this.addOrNot(this.manager.repo.loadTask)
        }

        override fun doFinish(e: TaskEvent) {
            this.manager.readJson()
        }

        override fun doAfterFinish() {
            this.manager.loadTask = null
        }
    }

    private fun save() {
        // Builds the options map, turns it into a JSON string and starts a write task without
        // waiting for it.
        val json = HashMap<String, JsonElement>()
        writeJson(json)
        val optionsJson = JsonUtil.toJsonString(JsonObject(json))
        LandscapeRepository.WriteOptionsJsonTask(optionsJson).start()
    }

    private fun validate() {
        this.save()
    }

    fun afterYoModelLoaded() {
        // Copies the server request parameters into LandscapeServer's defaults. Each key and value
        // is cast to String, so a non-string entry throws ClassCastException.
        LandscapeServer.setDefaultParams(ServerConfig.requestParams.keys.associate { it as String to ServerConfig.requestParams.get(it) as String })
        this.randomController.afterYoModelLoaded()

    }

    fun apply() {
        // Flushes validateAction, whose work is the save in validate.
        this.validateAction.flush()
    }

    fun selectLandscape(locationId: String, landscapeId: String) {
        App.threadController().assertThread()
        val locationManager = AppBuild.locationManager
        val location = checkNotNull(locationManager.resolveId(locationId))
        val info = LocationInfos.get(location)
        // Case: home with geolocation on, whose effective landscape is "#global". The choice is
        // written to the geo-location record, and the location info is pinned to "#global", so
        // lookups keep deferring to that record.
        if (locationId == "#home" && locationManager.isGeoLocationEnabled && findLandscapeId(info) == "#global") {
            val model = locationManager.geoLocationInfo
            if (model.landscapeId == landscapeId) {
                return
            }
            info.landscapeId = "#global"
            model.landscapeId = landscapeId
        }
        else {
            // If the id is unchanged, the method returns before anything is applied or
            // invalidated.
            if (info.landscapeId == landscapeId) return
            info.landscapeId = landscapeId
        }

        // Applies the info first, then invalidates and applies the location manager, and records
        // that the user has picked a landscape.
        info.apply()
        locationManager.invalidate()
        locationManager.apply()
        GeneralOptions.isLandscapeWasSelected = true
    }

    /**
     * Example: a non-home location whose info resolves to "#global" gets the default id. The
     * exception is when geolocation is on, the geo record holds a landscape, and this location
     * resolves to the same location as the record; then it gets the record's landscape.
     */
    fun findLandscapeIdForLocationId(locationId: String): String {
        App.threadController().assertThread()
        val locationManager = YoModel.locationManager
        val location = locationManager.resolveId(locationId)
        // A location without info returns the default id.
        val info = LocationInfos.find(location) ?: return defaultLandscapeId
        var result = findLandscapeId(info)
        val hostSettings = locationManager.geoLocationInfo
        var hostLandscapeId: String? = hostSettings.landscapeId
        val isHome = locationId == "#home" && locationManager.isGeoLocationEnabled
        val isGlobal = result == "#global"
        if (isGlobal) {
            result = defaultLandscapeId
            if (locationManager.isGeoLocationEnabled && hostLandscapeId != null) {
                if (location == locationManager.resolveId(hostSettings.locationId)) {
                    result = hostLandscapeId
                }
            }
        }
        // A geo-located home prefers the landscape stored with the geo location
        if (isHome) {
            // On TV, a geo-located home uses the geo record's landscape or the default, and
            // ignores the location's own.
            if (DeviceInfo.isTv()) {
                return if (hostLandscapeId != null) hostLandscapeId else defaultLandscapeId
            }
            // The location's own id replaces the geo record's in two cases: the record has none,
            // or the record is not fixed and the location gives a specific non-global id. Example:
            // record "A" not fixed, location "B" gives "B"; record "A" fixed gives "A". Only the
            // local variable changes, not the record.
            if (hostLandscapeId == null || (!hostSettings.isLandscapeFixed && result != null && !isGlobal)) {
                hostLandscapeId = result
            }
            result = hostLandscapeId
        }
        // result is still null when findLandscapeId found nothing for a non-home, non-global
        // location.
        if (result != null) return result
        return defaultLandscapeId
    }

    fun resolveLandscapeId(abstractLandscapeId: String): String {
        App.threadController().assertThread()
        // Only "#random" is mapped. Every other id, "#global" included, comes back unchanged.
        if (abstractLandscapeId == "#random") {
            return randomController.getCurrentId()
        }
        return abstractLandscapeId
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        App.threadController().assertThread()
        val landscapeId = findLandscapeIdForLocationId(locationId)
        return resolveLandscapeId(landscapeId)
    }

    fun resolveLandscapeIdOrNull(abstractLandscapeId: String?): String? {
        App.threadController().assertThread()
        abstractLandscapeId ?: return null
        return resolveLandscapeId(abstractLandscapeId)
    }

    fun resolveSelectedLandscapeId(): String {
        val landscapeId = this.selectedLandscapeId
        return resolveLandscapeId(landscapeId)
    }

    fun invalidate() {
        // Before start, the work is only flagged; start later schedules it.
        if (!this.isStarted) {
            this.isInvalidatePending = true
            return
        }
        this.validateAction.schedule()
    }

    fun writeJson(map: HashMap<String, JsonElement>) {
        // Writes the stored field, not the getter's fallback, then appends the random controller's
        // keys to the same map.
        JsonUtil.putString(map, "defaultId", _defaultLandscapeId)
        randomController.writeJson(map)
    }

    fun readJson() {
        // If defaultId reads as null, the getter falls back to the default constant.
        this._defaultLandscapeId = JsonUtil.findString(repo.optionsJson, "defaultId")
        randomController.readJson()

    }

    fun start() {
        var t = this
        // isStarted is set before the repository and random controller start. The pending
        // invalidate is replayed last, so this time it schedules instead of flagging again.
        t.isStarted = true
        App.threadController().assertThread()
        t.repo.start()
        t.randomController.start()
        if (t.isInvalidatePending) t.invalidate()

    }

    companion object {

        /**
         * Order of precedence: a district with a parent uses the parent's landscapeId in place of
         * its own. A non-null id wins. Otherwise the server photo id is resolved through
         * LandscapeServer. With no photo, feature code "AIRP" gives the airport landscape and
         * anything else gives null.
         */
        fun findLandscapeId(locationInfo: LocationInfo): String? {
            App.threadController().assertThread()
            var result = locationInfo.landscapeId
            if (locationInfo.serverInfo.isDistrict && locationInfo.parent != null) {
                result = checkNotNull(locationInfo.parent).landscapeId
            }
            if (result != null) {
                return result
            }
            val photoId = locationInfo.serverInfo.landscapePhotoId
            if (photoId == null) {
                return if (locationInfo.serverInfo.featureCode == "AIRP") "com.yowindow.airport" else null
            }
            val landscapeId = LandscapeServer.resolvePhotoLandscapeId(photoId)
            return landscapeId
        }
    }
}
