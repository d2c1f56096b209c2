package rs.lib.mp.gl.actor

import rs.core.event.Event

/** An event of an actor, such as "disposed" or "exit". */
open class ActorEvent(type: String, val actor: Actor?) : Event(type)
