package rs.core.event

open class FunctionSignal(checkThread: Boolean = false) : Signal(checkThread) {

    /**
     * f must be a (Any?) -> Unit; any other type fails here with a ClassCastException.
     */
    override fun createWrapper(f: Any) : Any = EventListeners.fromLambda(f as (data: Any?) -> (Unit))

    override fun notifyListener(listener: Any, data: Any?) {
        (listener as ObjectEventListener).onEvent(data)
    }

    /**
     * Keyed by the lambda instance: isSubscribed and unsubscribe need that same instance.
     */
    fun subscribe(f: (data: Any?) -> Unit): Connection {
        return attach(f)
    }

    /**
     * Not keyed; remove it with removeListener using the same object.
     */
    fun addListener(listener: ObjectEventListener) {
        assertThread()
        insertListener(listener, false)
    }

    fun detachLambda(f: (data: Any?) -> Unit) {
        detach(f)
    }

    /**
     * The listener is dropped after its first notification.
     */
    fun addDynamicListener(listener: ObjectEventListener) {
        assertThread()
        insertListener(listener, true)
    }

    fun fire(data: Any?) {
        dispatch(data)
    }

    fun isSubscribed(f: (data: Any?) -> Unit): Boolean {
        return getKeyedListeners()[f] != null
    }

    fun containsListener(listener: ObjectEventListener): Boolean {
        return getListeners().contains(listener)
    }

    fun unsubscribe(f: (data: Any?) -> Unit) {
        removeKeyed(f)
    }

    fun removeListener(listener: ObjectEventListener) {
        removeOrDefer(listener)
    }

}
