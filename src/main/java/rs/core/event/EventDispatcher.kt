/*
 * Keeps a list of listeners per event type, with null a valid type key, and calls each listener of
 * an event's type in the order it was added.
 */
package rs.core.event

abstract class EventDispatcher {
    private val listenersByType : HashMap<String?, MutableList<ObjectEventListener<Event>>> = HashMap()

    fun addListener(type: String?, eventListener: ObjectEventListener<Event>) {
        var typeListeners  = listenersByType[type]
        if (typeListeners  == null) {
            typeListeners  = ArrayList()
            listenersByType[type] = typeListeners
        }
        // The same listener added twice is called twice per dispatch.
        typeListeners.add(eventListener)
    }

    fun dispatch(event: Event): Boolean {
        val listeners = listenersByType[event.type]
        // The target is stamped even when the type has no listeners, and the result is true in
        // every case.
        event.target = this
        if (listeners != null) {
            for(listener in listeners) listener.onEvent(event)
        }
        return true
    }

    fun hasListeners(type: String?): Boolean {
        val listenersOfType = listenersByType[type]
        return listenersOfType != null && listenersOfType.isNotEmpty()
    }

    fun removeListener(type: String?, eventListener: ObjectEventListener<Event>) {
        listenersByType[type]?.remove(eventListener)
    }
}
