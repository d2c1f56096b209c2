/*
 * A street segment bounded by x1..x2 and z1..z2 that tracks the actors on it. It fires actorAdded
 * or actorRemoved with a child event whenever the list changes.
 */
package yo.nativeland.shared.town.street

import rs.core.event.FunctionSignal
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorEvent

abstract class StreetBase(var x1: Float, var x2: Float, var z2: Float, z1: Float) {
    var id: String? = null
    var streetLife: StreetLife? = null

    var z1: Float = 0f

    var actorAdded = FunctionSignal<ActorEvent>()
    var actorRemoved = FunctionSignal<ActorEvent>()
    /**
     * The crossings with other roads.
     */
    @JvmField
    var myEntries = ArrayList<StreetEntry>()
    private val actorList = ArrayList<Actor>()

    init {
        this.z1 = z1
        // A NaN z1, the RandomStreet default, collapses the depth band to z2.
        if (z1.isNaN()) {
            this.z1 = z2
        }
    }

    fun addActor(actor: Actor) {
        actorList.add(actor)
        this.actorAdded.fire(ActorEvent("child", actor))
    }

    /**
     * The live internal list of the actors on the road.
     */
    val actors: ArrayList<Actor>
        get() = actorList

    fun removeActor(actor: Actor) {
        val i = actorList.indexOf(actor)
        // Removing an actor that is not listed fires no event.
        if (i == -1) return
        actorList.removeAt(i)
        this.actorRemoved.fire(ActorEvent("child", actor))
    }

    override fun toString(): String {
        return "id=" + id + ", x1=" + x1 + ", x2=" + x2 + ", z1=" + z1 + ", z2=" + z2
    }
}
