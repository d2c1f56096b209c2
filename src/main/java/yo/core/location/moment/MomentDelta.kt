/*
 * Collects flags for what changed since the last MomentModel validation. MomentModel creates one
 * on demand in getDelta, sets its flags, and sends it in the change event before dropping it.
 */
package yo.core.location.moment

import yo.core.location.LocationDelta

class MomentDelta {
    var allChanged: Boolean = false
    var locationDelta: LocationDelta? = null
    var momentChanged: Boolean = false
    var weatherChanged: Boolean = false
    var astroChanged: Boolean = false
    var dayChanged: Boolean = false

    override fun toString(): String {
        var text = ""
        text += "all=" + allChanged
        text += "\nweather=" + weatherChanged
        text += "\nmoment=" + momentChanged
        text += "\nastro=" + astroChanged
        text += "\nday=" + dayChanged
        return text
    }
}
