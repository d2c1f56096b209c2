/*
 * A street location at area 3's house door. init copies the door's entry screen x and the street's
 * z2, so house and street must already be set. Scripts come from the area's MenController.
 */
package yo.nativeland.americana.firstLine

import rs.lib.mp.script.Script
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.street.BaseStreet

class GateLocation3(private val area: FirstLineArea3, id: String) : BaseStreet() {
    init {
        locationId = id
        val door = area.house.door
        road = area.street
        x = door.enterScreenPoint.data[0]
        z = area.street.z2
    }

    override fun createScript(man: BaseMan): Script {
        return area.menController.createScript(man)
    }

    /**
     * The progress variant always returns null.
     */
    override fun createScript(man: BaseMan, progress: Float): Script? {
        return null
    }

}
