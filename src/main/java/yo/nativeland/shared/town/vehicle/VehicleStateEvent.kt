/*
 * Actor event named state that carries a vehicle's new state code and keeps the previous code.
 */
package yo.nativeland.shared.town.vehicle

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorEvent

class VehicleStateEvent(actor: Actor, state: Int, oldState: Int) : ActorEvent("state", actor) {
    val state: Int
    private val value: Int

    init {
        this.state = state
        this.value = oldState
    }
}
