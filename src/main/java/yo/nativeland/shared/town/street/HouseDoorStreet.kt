/*
 * Places a door on a street and builds the door scripts for men walking in or out of it. Once a
 * man leaves, onManLeave hands him to a route script toward a randomly chosen finish.
 */
package yo.nativeland.shared.town.street

import rs.lib.mp.script.Script
import yo.nativeland.shared.town.car.StreetWithLanes
import yo.nativeland.shared.town.house.Door
import yo.nativeland.shared.town.man.BaseMan
import yo.nativeland.shared.town.man.ManRouteScript

class HouseDoorStreet(
    streetLife: StreetLife,
    door: Door,
    id: String,
    street: RandomStreet,
    carStreet: StreetWithLanes?
) : DoorStreet(streetLife, door, id) {

    init {
        this.road = street
        this.carStreet = carStreet
        // x comes from the door's enter point; z is the street's z1.
        this.x = door.enterScreenPoint.data[0]
        this.z = street.z1
    }

    override fun createScript(man: BaseMan): Script {
        // Direction 3 is the value HouseDoorScript.doStart checks when it reports a door that is
        // already busy.
        man.direction = 3
        val script = HouseDoorScript(this, man)
        script.manScript.targetY = man.worldZ
        return script
    }

    override fun createScript(man: BaseMan, z: Float): Script {
        man.setWeatherAware(false)
        val script = HouseDoorScript(this, man)
        // A NaN z picks a random depth between the road's z1 and z2. The cast holds because init
        // stores a RandomStreet as road.
        script.manScript.targetY = if (z.isNaN()) {
            (road as RandomStreet).randomZ()
        } else {
            z
        }
        return script
    }

    override fun onManLeave(man: BaseMan) {
        val populator = man.streetLife.menController
        val finish = populator.randomiseRouteFinish(man, this)
        val routeList = populator.routeFinder.findRoute(this, finish)
        val routeScript = ManRouteScript(man, routeList)
        man.runScript(routeScript)
    }
}
