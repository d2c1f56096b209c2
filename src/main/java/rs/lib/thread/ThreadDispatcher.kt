/*
 * Keeps a time-ordered queue of callbacks that run only when tick() is called on the controller's
 * own thread, after which the events signal fires once. postTask runs a lambda at once when called
 * on that thread or after disposal, and otherwise hands it to postLater, which is postAfter with
 * zero delay. callbacks and callbackTimes are parallel lists sorted by due time, and every insert
 * or removal touches both at the same index. The dispatcher registers itself with
 * ThreadControllers on construction and unregisters in dispose.
 */
package rs.lib.thread

import rs.core.event.FunctionSignal
import rs.core.severe
import rs.core.thread.AbstractThreadController
import rs.core.thread.Deferrer
import rs.core.thread.ThreadControllers

/**
 * Runs posted tasks and delayed callbacks on the controller's thread.
 */
abstract class ThreadDispatcher: AbstractThreadController() {
    private var paused: Boolean
    /**
     * Parallel to callbackTimes: entry i here is the callback due at callbackTimes[i], so both
     * lists must always change together.
     */
    private val callbacks = ArrayList<() -> Unit>()
    private val callbackTimes = ArrayList<Long>()
    private val handler: Deferrer
    private val eventDispatcher: FunctionSignal<Any?>

    init {
        paused = false
        handler = Deferrer(this)
        eventDispatcher = FunctionSignal(false)

        // Registration happens during construction, so dispose() must run to drop this controller
        // from ThreadControllers.
        ThreadControllers.register(this, this.thread)
     }

    override fun postTask(lambda: () -> Unit) {
        // After dispose the queue is gone, so the lambda runs synchronously on whatever thread
        // called postTask.
        if (isDisposed) {
            lambda()
            return
        }
        if (isCurrentThread) {
            lambda()
            return
        }

        postLater(lambda)
    }

    override val events: FunctionSignal<Any?>
        get() = eventDispatcher

    /** Runs [action] at the next tick. */
    override fun postLater(action: () -> Unit) {
        postAfter(action, 0)
    }

    override fun pause() {
        paused = true
    }

    override fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    /** Set by pause() or setPaused(true) (AppGlSurface: a paused GL thread's renderer is not stopped again). */
    val isPaused: Boolean
        get() = paused


    override val queue: Deferrer
        get() = handler


    override fun dispose() {
        isDisposed = true
        queue.clear()
        callbackTimes.clear()
        callbacks.clear()
        ThreadControllers.unregister(this.thread)
    }

    /**
     * Drains every callback whose time has passed, in order, and stops at the first future entry
     * because the list is sorted. Each entry is removed before it runs, so a callback can post or
     * remove callbacks without disturbing the loop.
     */
    fun tick() {
        if (Thread.currentThread()!==this.thread) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        }
        while (callbackTimes.size != 0) {
            val time = callbackTimes[0]
            if (time > System.currentTimeMillis()) {
                break
            }
            callbackTimes.removeAt(0)
            val callback = callbacks.removeAt(0)
            callback()
        }
        // Fires on every tick, even when no callback was due.
        this.events.fire(null)
    }

    override fun removeCallbacks(lambda: () -> Unit) {
        if ((Thread.currentThread() !== this.thread) && !isDisposed) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        }
        var i = 0
        // Removes every queued entry equal to lambda, capped at 1000 removals.
        while (i < 1000) {
            val index = callbacks.indexOf(lambda)
            if (index == -1) {
                return
            }
            callbacks.removeAt(index)
            callbackTimes.removeAt(index)
            i++
        }
        // This also logs when exactly 1000 matches existed and all were removed.
        if (i==1000) severe("removeCallbacks(), seems like an infinite loop")
    }

    override fun cancelPending() {
        callbacks.clear()
        callbackTimes.clear()
    }

    override fun postAfter(lambda: () -> Unit, millis: Long) {
        // After disposal, posts are silently dropped.
        if (isDisposed) return
        
        if ((Thread.currentThread() !== this.thread) && !isDisposed) {
            throw RuntimeException("Bad thread, thread=" + Thread.currentThread())
        }

        // Insertion sort by due time: the new entry goes before the first strictly later time, so
        // equal times keep posting order. With times [100, 200, 200], a new 200 goes to index 3
        // and a new 150 goes to index 1.
        val time = System.currentTimeMillis() + millis
        val length = callbackTimes.size
        var index = -1
        var i = 0
        while (i < length) {
            if (time < callbackTimes[i]) {
                index = i
                break
            }
            i++
        }
        val position = index.takeIf { it != -1 } ?: length
        callbacks.add(position, lambda)
        callbackTimes.add(position, time)
    }
}
