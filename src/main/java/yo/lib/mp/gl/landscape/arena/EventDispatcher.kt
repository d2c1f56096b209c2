/*
 * Routes typed events to listeners registered per type string, either at once or after a delay
 * posted on the app's thread host. Persistent events are kept so that a listener added later still
 * receives them, until markDone or a removal drops them. Delayed events wait in pendingEvents
 * until delivery, so hasActiveEvent can see them. A listener that is the same object as an event's
 * source never receives that event.
 */
package yo.lib.mp.gl.landscape.arena

import rs.core.App

class EventDispatcher {
    fun interface Listener {
        fun onEvent(event: Any)
    }

    open class Event(
        val type: String,
        val source: ArenaScript?,
        val delay: Int = 0,
        val isPersistent: Boolean = false,
        var isDone: Boolean = false
    )

    private val listeners = mutableMapOf<String, MutableList<Listener>>()
    private val persistentEvents = mutableListOf<Event>()
    private val pendingEvents = mutableListOf<Event>()

    /**
     * A positive delay parks the event and reposts it with delay 0; the event's own delay field is
     * not read here. If markDone flagged it in the meantime, the repost delivers nothing.
     */
    fun dispatch(event: Event, delay: Int = 0) {
        if (delay > 0) {
            pendingEvents.add(event)
            checkNotNull(App.threadHost).postAfter({ dispatchDelayed(event) }, delay.toLong())
            return
        }

        if (!event.isDone) {
            if (event.isPersistent) {
                persistentEvents.add(event)
            }
            // The loop iterates a copy, so listeners may register or unregister during delivery
            // without disturbing it.
            listeners[event.type]?.toList()?.forEach { listener ->
                if (listener != event.source) {
                    listener.onEvent(event)
                }
            }
        }
        /**
         * Clears the pending entry of a delayed event and does nothing for an immediate one.
         */
        pendingEvents.remove(event)
    }

    private fun dispatchDelayed(event: Event) {
        dispatch(event)
    }

    /**
     * Events are flagged before removal so that an already posted delayed callback finds isDone
     * and skips delivery.
     */
    fun markDone(type: String) {
        pendingEvents.forEach { if (hasType(type, it)) it.isDone = true }
        persistentEvents.forEach { if (hasType(type, it)) it.isDone = true }
        pendingEvents.removeAll { hasType(type, it) }
        persistentEvents.removeAll { hasType(type, it) }
    }

    fun clearPersistentEvents() {
        persistentEvents.clear()
    }

    fun removePersistent(type: String) {
        persistentEvents.removeAll { hasType(type, it) }
    }

    fun hasActiveEvent(type: String): Boolean = persistentEvents.any { hasType(type, it) && !it.isDone }
        || pendingEvents.any { hasType(type, it) && !it.isDone }

    private fun hasType(type: String, e: Event): Boolean = e.type == type

    fun addListener(type: String, listener: Listener) {
        val l = listeners.getOrPut(type) { mutableListOf() }
        // Registering the same listener twice for one type throws IllegalStateException.
        check(!l.contains(listener))
        l.add(listener)
        // Replays the still-active persistent events of this type to the new listener, skipping
        // those it sourced.
        notifyExisting(type, listener)
    }

    fun removeListener(type: String, listener: Listener) {
        listeners[type]?.remove(listener)
        // Drops types left with no listeners, so the map never keeps empty lists.
        listeners.entries.removeAll { it.value.isEmpty() }
    }

    fun removeListenerEverywhere(listener: Listener) {
        listeners.values.forEach { it.remove(listener) }
        listeners.entries.removeAll { it.value.isEmpty() }
    }

    fun clearListeners() {
        listeners.clear()
    }

    private fun notifyExisting(type: String, listener: Listener) {
        persistentEvents.toList().forEach { event ->
            if (hasType(type, event) && !event.isDone && event.source != listener) {
                listener.onEvent(event)
            }
        }
    }

}
