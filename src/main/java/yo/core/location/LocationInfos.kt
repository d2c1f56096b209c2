package yo.core.location

import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.FunctionSignal

/**
 * The registry of every LocationInfo the app knows, by normalized id. The repository listens to
 * it and writes each added, changed or removed info to the database.
 */
object LocationInfos {
    private val infos = LinkedHashMap<String, LocationInfo>()

    /**
     * Set while the manager rebuilds the registry from the database; the repository ignores
     * additions and removals meanwhile.
     */
    @JvmStatic
    var isLoading = false

    @JvmField
    val infoAdded = FunctionSignal<LocationInfo>()

    @JvmField
    val infoRemoved = FunctionSignal<LocationInfo>()

    /**
     * Fires a DeltaEvent whose delta is the LocationInfoState of the info that changed.
     */
    @JvmField
    val onChange = FunctionSignal<DeltaEvent>()

    /**
     * Throws when no info has this id.
     */
    @JvmStatic
    fun get(id: String?): LocationInfo = find(id) ?: throw IllegalStateException("LocationInfo not found, id=$id")

    @JvmStatic
    fun find(id: String?): LocationInfo? {
        if (id == null) return null
        return infos[GeoIds.normalize(id)]
    }

    /**
     * Adds the info, or replaces the one with its id.
     */
    @JvmStatic
    fun put(info: LocationInfo) {
        val id = info.id
        require(id != "") { "LocationInfo has no id" }
        infos[id] = info
        infoAdded.fire(info)
    }

    @JvmStatic
    fun remove(id: String) {
        val info = infos.remove(GeoIds.normalize(id)) ?: return
        infoRemoved.fire(info)
    }

    @JvmStatic
    fun all(): Collection<LocationInfo> = infos.values

    @JvmStatic
    fun reset() {
        infos.clear()
    }

    internal fun onInfoChanged(info: LocationInfo, delta: LocationInfoState) {
        if (infos[info.id] !== info) return
        onChange.fire(DeltaEvent(Event.CHANGE, delta))
    }
}
