/*
 * Base for scripts driving a Car; the car getter casts actor, so the script must be built with a
 * Car.
 */
package yo.nativeland.shared.town.car

import rs.lib.mp.gl.actor.Actor2dScript

abstract class CarBehavior(car: Car) : Actor2dScript(car) {
    val car: Car
        get() = actor as Car
}
