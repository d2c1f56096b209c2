/*
 * Sets up a gate location on the area's street, at the house door's entry x and the street's z2,
 * and passes each man's script choice to the area's MenController; the delayed variant returns no
 * script.
 */
package yo.nativeland.americana.firstLine

import rs.lib.mp.script.Script
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.street.BaseStreet

class FirstLineGate(
    private val area: FirstLineArea,
    id: String,
) : BaseStreet() {

    init {
        val door = area.house.door
        val street = area.street
        locationId = id
        road = street
        x = door.enterScreenPoint.data[0]
        z = street.z2
    }

    override fun createScript(man: BaseMan): Script = area.menController.createScript(man)

    override fun createScript(man: BaseMan, delay: Float): Script? = null
}
