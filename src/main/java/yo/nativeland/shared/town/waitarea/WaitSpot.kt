/*
 * Street location that belongs to a WaitArea. It leaves the area's spot list while attached and
 * returns to it on detach, and it sends a man who uses it to WaitSpotScript.
 */
package yo.nativeland.shared.town.waitarea

import rs.lib.mp.script.Script
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.street.StreetLocation

class WaitSpot(private val area: WaitArea) : StreetLocation() {
    init {
        this.road = area.getStreet()
    }

    override fun createScript(man: BaseMan): Script {
        return WaitSpotScript(man, this)
    }

    override fun onAttach() {
        this.area.removeLocation(this)
    }

    override fun onDetach() {
        this.area.addLocation(this)
    }

    fun getArea(): WaitArea {
        return this.area
    }
}
