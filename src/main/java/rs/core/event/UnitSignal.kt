/*
 * Specializes Signal for listeners that take no data: functions are wrapped in FunctionListener,
 * and notification calls onEvent() without passing the dispatched data. Functions given to add, on
 * or subscribe are keyed by the function object, while EventListener objects and run-once
 * callbacks go into the list unkeyed.
 */
package rs.core.event

open class UnitSignal : Signal() {

    override fun createWrapper(f: Any): Any = FunctionListener(f)

    /**
     * Every listener must be an EventListener; wrappers from createWrapper always are.
     */
    override fun notifyListener(listener: Any, data: Any?) {
        (listener as EventListener<*>).onEvent()
    }

    fun subscribe(f: () -> Unit): Connection {
        return attach(f)
    }

    fun add(f: () -> Unit) {
        attach(f)
    }

    /** The same as add(f), under the name the host's screens use. */
    fun on(f: () -> Unit) {
        attach(f)
    }

    fun addListener(listener: EventListener<*>) {
        assertThread()
        insertListener(listener, false)
    }

    fun add(listener: EventListener<*>) {
        addListener(listener)
    }

    fun once(f: () -> Unit) {
        attachOnce(f)
    }

    fun addDynamicListener(listener: EventListener<*>) {
        assertThread()
        insertListener(listener, true)
    }

    /**
     * The callback runs at the next fire only (Java callers pass a void lambda).
     */
    fun addOnce(f: Runnable) {
        // A new anonymous listener is made per call and not returned, so remove(listener) cannot
        // reach it.
        addDynamicListener(object : EventListener<Any?> {
            override fun onEvent() {
                f.run()
            }
        })
    }

    open fun fire() {
        dispatch(Unit)
    }

    /**
     * Finds only functions attached through add, on or subscribe, matched by the function object
     * itself.
     */
    fun isSubscribed(f: () -> Unit): Boolean {
        return getKeyedListeners()[f] != null
    }

    class FunctionListener(private val function: Any?) : EventListener<Any?> {
        @Suppress("UNCHECKED_CAST")
        override fun onEvent() {
            (function as () -> Unit).invoke()
        }
    }

    fun unsubscribe(f: () -> Unit) {
        removeKeyed(f)
    }

    fun remove(f: () -> Unit) {
        removeKeyed(f)
    }

    fun removeListener(listener: EventListener<*>) {
        removeOrDefer(listener)
    }

    fun remove(listener: EventListener<*>) {
        removeOrDefer(listener)
    }

    fun removeAll() {
        clear()
    }

    /** A unit signal carries no data. */
    fun dispatch() = dispatch(null)
}
