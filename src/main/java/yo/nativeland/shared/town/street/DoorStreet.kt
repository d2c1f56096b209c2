/*
 * Street location placed at a house door's screen entry point, with depth from the projector. A
 * man entering goes through the door and marks the street active, and active state is mirrored to
 * the door's walking flag. A man leaving is handed to spawnHandler, which must be assigned before
 * any man leaves.
 */
package yo.nativeland.shared.town.street

import yo.nativeland.shared.town.car.StreetWithLanes
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.man.BaseMan

open class DoorStreet(streetLife: StreetLife, private val door: Door, id: String?) : BaseStreet() {
    @JvmField
    var carStreet: StreetWithLanes? = null
    lateinit var spawnHandler: SpawnHandler

    init {
        this.x = door.enterScreenPoint.data[0]
        // The depth comes from the entry point's screen y via the projector.
        this.z = streetLife.view.projector.getDepthScale(door.enterScreenPoint.data[1])
        this.locationId = id
    }

    override fun onManEnter(man: BaseMan) {
        this.door.enterDoor(man)
        this.isActive = true
    }

    override var isActive: Boolean
        get() {
            return super.isActive
        }
        set(value) {
            super.isActive = value
            this.door.setWalking(value)
        }


    override fun onManLeave(man: BaseMan) {
        spawnHandler.onSpawn(this, man)
    }

    fun getDoor(): Door {
        return this.door
    }

    interface SpawnHandler {
        fun onSpawn(street: DoorStreet, man: BaseMan)
    }
}
