/*
 * On construction the manager gives YoModel's shared location manager a GeoLocationTracker and a
 * LocationInfoDownloader. After start() registers cacheListener, each LocationInfos change is
 * checked for the controller thread and its landscape items are turned into flags on LandscapeInfo
 * entries. purgeUnusedLocations builds the set of ids still referenced by home, saved, current,
 * widget, marked or city-linked locations and removes every other LocationInfos entry.
 */
package yo.host.model

import rs.core.App
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.ObjectEventListener
import rs.core.log
import rs.core.severe
import yo.core.location.GeoIds
import yo.core.location.LocationInfo
import yo.core.location.LocationInfos
import yo.core.location.LocationInfoState
import yo.core.location.LocationManager2
import yo.core.weather.WeatherIconPicker
import yo.host.HostApp
import yo.host.model.options.WidgetOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.widget.WidgetSettings

/**
 * Keeps LocationInfos pruned and copies its landscape changes into LandscapeInfoCollection.
 * start() may be called only once.
 */
class LocationSyncManager {
    companion object {

        var enabledFlag: Boolean = false

    }
    /**
     * Set once by start(); ensureReady() fails until then.
     */
    private var initialized = false

    val locationManager: LocationManager2
    /**
     * Read from WidgetOptions when the manager is built; each widget's location id is kept from
     * purging.
     */
    var widgetSettings: WidgetSettings = WidgetOptions.settings
        private set
    val weatherDataCache = WeatherIconPicker()

    /**
     * Must run on the controller thread. Every event is cast to a DeltaEvent carrying a
     * LocationInfoState; any other event type throws.
     */
    private val cacheListener = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) {
            App.threadController().checkThread()
            val delta = (value as DeltaEvent).delta as LocationInfoState
            log("onLocationInfoCacheChange(), delta...\n$delta")
            applyLandscapeDelta(delta)
        }
    }

    /**
     * Runs on construction, so creating this manager, as HostLoadTask does, installs the tracker
     * and downloader before start() is ever called.
     */
    init {
        val lm = YoModel.locationManager
        this.locationManager = lm
        lm.setGeoLocationProvider(GeoLocationTracker())
        lm.setLocationInfoDownloader(LocationInfoDownloader())
    }

    /**
     * Builds the keep set in layers: home ids, the fixed home and current ids normalized, marked
     * infos, saved ids, then the city id of every info found so far.
     */
    private fun collectLocationIdsToKeep(): HashSet<String> {
        val homeIds = collectHomeIds()

        val manager = locationManager
        val fixedHomeId = manager.homeLocationId
        if (fixedHomeId != null) {
            homeIds.add(GeoIds.normalize(fixedHomeId))
        }
        val currentLocationInfo = manager.currentLocationInfo
        if (currentLocationInfo != null) {
            val locationId = currentLocationInfo.locationId
            if (locationId != null) {
                homeIds.add(GeoIds.normalize(locationId))
            }
        }

        // An info counts as marked when it has alert ids, a favorite name or is forecast-only;
        // only unmarked infos need another reference to survive.
        for ((key, info) in LocationInfos.all().associateBy { it.id }) {
            val locationId = GeoIds.normalize(key)
            val favorite = info.favoriteName
            val alertIds = info.alertIds
            val isUnmarked = alertIds == null && favorite == null && !info.isForecastOnly
            if (!isUnmarked && !homeIds.contains(locationId)) {
                homeIds.add(locationId)
            }
        }
        // Saved location ids are added as stored, without normalizing.
        val orphanIds = manager.savedLocations.ids
        homeIds.addAll(orphanIds)

        // City ids go into a separate set because adding to homeIds while iterating it would throw
        // ConcurrentModificationException.
        val fixedHomeIds = HashSet<String>()
        for (locationId in homeIds) {
            val info = LocationInfos.find(locationId)
            // Ids with no LocationInfo are logged and skipped; the logged fixedHomeId is still the
            // manager's homeLocationId, since the loop's own val is declared after this point.
            if (info == null) {
                severe("info is null, locationId=$locationId, fixedHomeId=$fixedHomeId")
                continue
            }
            val fixedHomeId = info.serverInfo.cityId
            if (fixedHomeId != null) {
                fixedHomeIds.add(GeoIds.normalize(fixedHomeId))
            }
        }
        homeIds.addAll(fixedHomeIds)
        return homeIds
    }

    /**
     * Ids are added as given except the current location's id, which is normalized; requireNotNull
     * throws if a current LocationInfo has no locationId.
     */
    private fun collectHomeIds(): HashSet<String> {
        val result = HashSet<String>()
        result.add(locationManager.homeId)

        val ids = locationManager.locationIds
        result.addAll(ids)

        val currentLocationId = locationManager.geoLocationMonitor.locationId
        if (currentLocationId != null && !result.contains(currentLocationId)) {
            result.add(currentLocationId)
        }

        val currentLocationInfo = locationManager.currentLocationInfo
        if (currentLocationInfo != null) {
            val id = requireNotNull(currentLocationInfo.locationId)

            val fixedId = GeoIds.normalize(id)
            if (!result.contains(fixedId)) {
                result.add(fixedId)
            }
        }
        for (item in widgetSettings.widgets) {
            // Widgets set to "#home" are skipped; the manager's homeId is already in the set from
            // the start of this method.
            if (item.locationId == "#home") continue
            result.add(item.locationId)
        }
        return result
    }

    /**
     * For each landscape item in the delta, finds or creates the LandscapeInfo under its resolved
     * photo id, moves the item's new or updated flag onto it and applies it.
     */
    private fun applyLandscapeDelta(info: LocationInfoState) {
        val t = HostApp.model
        val locationId = t.locationManager

        val landscapeId = info.id
        for (landscapeOrder in info.landscapeItems) {
            val landscapePhotoRemoteId = LandscapeServer.resolvePhotoLandscapeId(landscapeOrder.id)
            var entry = LandscapeInfoCollection.getOrNull(landscapePhotoRemoteId)
            if (entry == null) {
                entry = LandscapeInfo(landscapePhotoRemoteId)
                LandscapeInfoCollection.put(entry)
            }
            // isNew wins over isUpdated: an item carrying both has only isNew cleared, so its
            // isUpdated flag is still set the next time the item is seen.
            if (landscapeOrder.isNew) {
                log("isNew, id=" + landscapeOrder.id)
                landscapeOrder.isNew = false
                entry.isNew = true
                // locationId here holds the location manager and landscapeId the delta's location
                // id; isNotified is reset only when the delta belongs to the home location.
                if (locationId.homeId == landscapeId) {
                    entry.isNotified = false
                }
            } else if (landscapeOrder.isUpdated) {
                log("isReloadPending, id=" + landscapeOrder.id)
                landscapeOrder.isUpdated = false
                entry.setRedownloadPending(true)
            }

            entry.apply()
        }

        // Each entry is applied per item, and the collection is applied once after the loop.
        LandscapeInfoCollection.apply()
    }

    /**
     * Removes every cache entry that is not kept. Keys are compared and looked up normalized.
     */
    fun purgeUnusedLocations() {
        // Example: with 5 infos of which 3 are in the keep set, 2 ids are collected and the log
        // reads "unused 2 of 5".
        val keepIds = collectLocationIdsToKeep()
        val all = LocationInfos.all().associateBy { it.id }
        val removeIds = ArrayList<String>()

        all.forEach { key, value ->
            val locationId = GeoIds.normalize(key)
            // One hardcoded id is never purged, whatever the keep set says.
            if (keepIds.contains(locationId) || GeoIds.normalize("2640729") == GeoIds.normalize(locationId)) {
                return@forEach
            }
            removeIds.add(locationId)
        }
        if (!removeIds.isEmpty()) {
            log("purgeLocations: unused " + removeIds.size + " of " + all.size)
            for (i in removeIds.indices) {
                val locationId = GeoIds.denormalize(removeIds[i])
                val info = all[removeIds[i]] as LocationInfo
                log("location purged, id=$locationId")

                // Throws IllegalStateException if the keep set ever misses the home location;
                // entries removed earlier in this loop stay removed.
                check(info.id != locationManager.homeId) {
                    "Attempt to delete home"
                }
                LocationInfos.remove(info.id)

                if (info.serverInfo.id == "gn:2640729") {
                    error("removing Oxford")
                }
            }
        }
    }

    fun start() {
        check(!this.initialized) {
            "Already initialized"
        }
        this.initialized = true

        // Guarded by initialized, so cacheListener is added to onChange only once.
        LocationInfos.onChange.add(this.cacheListener)
    }

    /**
     * Throws unless start() has run: the TV settings read the weather cache only after it.
     */
    fun ensureReady() {
        check(this.initialized) { "Not initialized" }
    }
}
