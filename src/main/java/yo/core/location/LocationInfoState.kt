/*
 * Tracks which parts of a location's info are loaded, and lists the landscape items that a load
 * found new or updated, with a readable dump for logs.
 */
package yo.core.location

import java.util.ArrayList

class LocationInfoState(val id: String) {
    @JvmField
    var all = false
    var server = false
    var landscape = false
    var stationInfo = false
    /**
     * Filled by LocationInfoLoadTask.checkLandscapeUpdates with items flagged isNew or isUpdated.
     */
    val landscapeItems: MutableList<CityLink.LandscapeItem> = ArrayList()

    override fun toString(): String {
        var s = "id=" + id
        if (all) s += ", all"
        if (server) s += ", server"
        if (landscape) s += ", landscape"
        if (stationInfo) s += ", stationInfo"
        // Example: id "x" with only all set and no items prints "id=x, all".
        if (landscapeItems.size != 0) {
            s += ", landscapeItems...\n"
            landscapeItems.forEach { item ->
                val name = item.id
                val v = item.version
                val d = item.name
                s += name + "/version=" + v + "/" + d + "\n"
            }
        }
        return s
    }
}
