package yo.nativeland.airport.runaway

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.script.TimerScript

/**
 * Base for plane scripts. getActor reads the plane's actor, so the plane must already be attached.
 */
abstract class PlaneScript(plane: PlaneObject) : TimerScript() {

    var plane: PlaneObject = plane

    fun getActor(): Actor {
        return plane.getActor()
    }
}
