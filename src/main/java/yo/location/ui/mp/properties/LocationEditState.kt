/*
 * A mutable record of a location id with home-changed and renamed flags, all shown by toString.
 */
package yo.location.ui.mp.properties

class LocationEditState {
    var id: String = ""
    var homeChanged: Boolean = false
    var renamed: Boolean = false

    override fun toString(): String {
        return "id=$id, homeChanged=$homeChanged, renamed=$renamed"
    }
}
