/*
 * Keeps an ordered list of listeners that subclasses wrap and notify, plus a map from each
 * function a caller attached to its wrapper, so that function can later be looked up or removed.
 * Removals requested while a dispatch runs go into a pending set that dispatch skips and flushes
 * at its end. Run-once listeners are tracked in a separate set and queued for removal after their
 * first notification.
 */
package rs.core.event

import rs.core.App
import rs.core.severe

abstract class Signal(private val checkThread: Boolean = false) {

    private var parent : UnitSignal? = null
    private var pendingRemovals: MutableSet<Any>? = null
    // Listeners added with once = true; they are removed after their first notification
    private var onceListeners: MutableSet<Any>? = null

    /**
     * Lazy, so these collections are allocated on first access only.
     */
    private val keyedListenerMap by lazy { LinkedHashMap<Any, Any>() }
    private val listenerList by lazy { ArrayList<Any>() }

    /**
     * True only inside dispatch; removals check it to decide between removing now and deferring.
     */
    private var dispatching = false

    protected fun attach(f: Any): Connection {
        assertThread()
        val wrapper = createWrapper(f)
        // Attaching the same function again replaces its old wrapper, which is removed or deferred
        // before the new one is inserted.
        getKeyedListeners().put(f, wrapper)?.let { removeOrDefer(it) }
        insertListener(wrapper, false)
        return Connection(this, wrapper)
    }

    protected fun attachOnce(f: Any) {
        assertThread()
        // Run-once wrappers are not keyed, so isSubscribed and removeKeyed cannot find them.
        insertListener(createWrapper(f), true)
    }

    protected fun assertThread() {
        if (!checkThread) return
        checkNotNull(App.getThreadChecker()).checkThread()
    }

    fun dispatch(data: Any?) {
        assertThread()
        dispatching = true

        var index = 0
        // The size is read once, so listeners appended during this dispatch are first notified on
        // the next one.
        val len = getListeners().size
        while (index < len) {
            val listener = getListeners()[index]
            // Listeners removed earlier in this dispatch stay in the list but are skipped.
            val isRemoved = pendingRemovals!=null && pendingRemovals!!.contains(listener)

            if (!isRemoved) {
                notifyListener(listener, data)

                // A run-once listener is queued for removal right after its first notification.
                if (onceListeners!=null && onceListeners!!.remove(listener)) {
                    pendingRemovals = pendingRemovals ?: HashSet()
                    pendingRemovals!!.add(listener)
                }
                if (onceListeners!=null) parent?.fire()
            }
            index += 1
        }

        // An Event learns here that every listener has run.
        if (data is Event) data.dispatchComplete()

        dispatching = false

        // The flush runs after dispatching is cleared; for example, a run-once listener notified
        // at index 0 leaves the list here.
        if (pendingRemovals!=null && pendingRemovals!!.isNotEmpty()) {
            for (listener in pendingRemovals!!) getListeners().remove(listener)
            pendingRemovals!!.clear()
        }

        parent?.fire()
    }

    abstract fun notifyListener(listener: Any, data: Any?)

    abstract fun createWrapper(f: Any): Any

    fun hasListeners(): Boolean {
        // Run-once listeners count even before they are notified.
        if (onceListeners != null && onceListeners!!.isNotEmpty()) {
            return true
        }
        return getListeners().isNotEmpty()
    }

    protected fun getKeyedListeners(): MutableMap<Any,Any> {
        return keyedListenerMap
    }

    protected fun getListeners(): ArrayList<Any> {
        return listenerList
    }

    protected fun insertListener(listener: Any, once: Boolean) {
        if (once) {
            onceListeners = onceListeners ?: HashSet()
            onceListeners!!.add(listener)
            parent?.fire()
        }

        // A listener already present is never added twice; if its removal is pending, that removal
        // is cancelled and it keeps its original position.
        if (getListeners().contains(listener)) {

            if (pendingRemovals!=null && pendingRemovals!!.contains(listener)) {
                pendingRemovals!!.remove(listener)
                return
            } else {
                severe("Signal.add(), listener is already added")
            }

            return
        }

        getListeners().add(listener)
        parent?.fire()
    }

    fun clear() {
        assertThread()
        // Shrinking the list mid-dispatch would shift the index loop, so every listener is marked
        // pending instead.
        if (dispatching) {
            pendingRemovals = pendingRemovals ?: HashSet()
            pendingRemovals!!.addAll(getListeners())
        } else {
            getListeners().clear()
        }
        getKeyedListeners().clear()
        onceListeners?.clear()

        parent?.fire()
    }

    protected fun removeKeyed(f: Any) {
        assertThread()
        val listener = keyedListenerMap.remove(f)
        if (listener != null) removeOrDefer(listener)
    }

    fun removeOrDefer(listener: Any) {
        assertThread()
        // The listener loses its run-once status even when its removal is deferred.
        onceListeners?.remove(listener)

        if (dispatching) {
            if (pendingRemovals == null) pendingRemovals = HashSet()
            pendingRemovals!!.add(listener)
        }
        else {
            getListeners().remove(listener)
            parent?.fire()
        }
    }

}
