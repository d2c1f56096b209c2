/*
 * Models one cafe chair as a street location that a man walks into, and seats him there by running
 * CafeSitScript with the chair's position and facing.
 */
package yo.nativeland.shared.town.cafe

import rs.core.severe
import rs.lib.mp.script.Script
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.street.BaseStreet
import yo.nativeland.shared.town.street.RandomStreet

class CafeChairLocation(id: String, street: RandomStreet, x: Float, z: Float, screenX: Float, screenY: Float, direction: Int) : BaseStreet() {
    @JvmField
    var cafe: CafeManager? = null
    @JvmField
    var table: CafeTable? = null
    @JvmField
    var occupant: BaseMan? = null
    @JvmField
    var screenX = 0f
    @JvmField
    var screenY = 0f

    init {
        locationId = id
        road = street
        this.x = x
        this.z = z
        this.direction = direction
        this.screenX = screenX
        this.screenY = screenY
    }

    override fun createScript(man: BaseMan): Script {
        val s = CafeEntranceScript(man, this, 3)
        return s
    }

    override fun createScript(man: BaseMan, delay: Float): Script {
        return CafeEntranceScript(man, this, 4)
    }

    override fun onManEnter(man: BaseMan) {
        if (isActive) {
            // A busy chair is only logged; the man is still placed and the chair stays active.
            severe("CafeChairLocation.add(), chair is busy, id=" + locationId)
        }
        man.direction = direction
        man.worldZ = this.z
        man.screenX = screenX
        man.setScreenY(screenY)
        // This runs before isActive is set, and the man is switched to walking, weather-aware and
        // unanimated only after it.
        man.runScript(CafeSitScript(man, this))

        isActive = true
        val creature = man
        creature.setWalking(true)
        creature.setWeatherAware(true)
        creature.animated = false
    }
}
