package yo.lib.mp.model

import yo.core.location.LocationInfos

/**
 * The landscapes that a location's last load from the server found new (its landscape items
 * marked new), for the new-landscapes notification and guide.
 */
object LocationLandscapeUtil {
    /**
     * The short ids of the location's new landscapes; empty for an unknown location.
     */
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        val items = LocationInfos.find(locationId)?.serverInfo?.landscapeItems ?: return emptyArray()
        return items.filter { it.isNew }.map { it.id }.toTypedArray()
    }

    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        LocationInfos.find(locationId)?.serverInfo?.landscapeItems?.forEach { it.isNew = false }
    }
}
