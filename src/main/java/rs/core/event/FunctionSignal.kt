package rs.core.event

open class FunctionSignal<T>(checkThread: Boolean = false) : Signal(checkThread) {

    /**
     * f must be a (T) -> Unit; any other type fails here with a ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createWrapper(f: Any) : Any = EventListeners.fromLambda(f as (data: T) -> (Unit))

    @Suppress("UNCHECKED_CAST")
    override fun notifyListener(listener: Any, data: Any?) {
        (listener as ObjectEventListener<T>).onEvent(data as T)
    }

    /**
     * Keyed by the lambda instance: isSubscribed and unsubscribe need that same instance.
     */
    fun subscribe(f: (data: T) -> Unit): Connection {
        return attach(f)
    }

    /** Kotlin only: Java lambdas take add(ObjectEventListener), which would be ambiguous beside it. */
    @JvmSynthetic
    fun add(f: (data: T) -> Unit) {
        attach(f)
    }

    fun listen(f: (data: T) -> Unit) {
        attach(f)
    }

    /** The same as add(f), under the name the host's screens use. */
    fun on(f: (data: T) -> Unit) {
        attach(f)
    }

    /**
     * Not keyed; remove it with removeListener using the same object.
     */
    fun addListener(listener: ObjectEventListener<in T>) {
        assertThread()
        insertListener(listener, false)
    }

    fun add(listener: ObjectEventListener<in T>) {
        addListener(listener)
    }

    fun listen(listener: ObjectEventListener<in T>) {
        addListener(listener)
    }

    /**
     * f runs on the next dispatch only.
     */
    fun once(f: (data: T) -> Unit) {
        attachOnce(f)
    }

    /** Kotlin only, as add(f). */
    @JvmSynthetic
    fun addOnce(f: (data: T) -> Unit) {
        attachOnce(f)
    }

    /** The same as once(f): f runs on the next notification only. */
    fun subscribeOnce(f: (data: T) -> Unit) {
        attachOnce(f)
    }

    /**
     * The listener is dropped after its first notification.
     */
    fun addDynamicListener(listener: ObjectEventListener<in T>) {
        assertThread()
        insertListener(listener, true)
    }

    fun once(listener: ObjectEventListener<in T>) {
        addDynamicListener(listener)
    }

    fun addOnce(listener: ObjectEventListener<in T>) {
        addDynamicListener(listener)
    }

    fun fire(data: T) {
        dispatch(data)
    }

    fun isSubscribed(f: (data: T) -> Unit): Boolean {
        return getKeyedListeners()[f] != null
    }

    fun containsListener(listener: ObjectEventListener<in T>): Boolean {
        return getListeners().contains(listener)
    }

    fun has(listener: ObjectEventListener<in T>): Boolean = containsListener(listener)

    fun has(f: (data: T) -> Unit): Boolean = isSubscribed(f)

    fun unsubscribe(f: (data: T) -> Unit) {
        removeKeyed(f)
    }

    fun remove(f: (data: T) -> Unit) {
        removeKeyed(f)
    }

    fun removeListener(listener: ObjectEventListener<in T>) {
        removeOrDefer(listener)
    }

    fun remove(listener: ObjectEventListener<in T>) {
        removeOrDefer(listener)
    }

    fun removeAll() {
        clear()
    }
}
