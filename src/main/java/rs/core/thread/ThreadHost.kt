package rs.core.thread

import rs.core.CoreRunnable
import rs.core.event.FunctionSignal
import rs.core.time.CalendarWrapper

/**
 * Exposes clock, timer, events and queue, and posts actions with various ordering or delay.
 */
interface ThreadHost {
    fun getClock(): CalendarWrapper

    val events: FunctionSignal<Any?>?

    val queue: Deferrer

    fun getTimer(): CalendarWrapper

    fun dispose()

    /**
     * Once disposed, a host runs nothing more; it stays disposed.
     */
    var isDisposed: Boolean

    /**
     * True on the host's own thread.
     */
    val isCurrentThread: Boolean

    fun pause()

    fun postAfter(action: () -> Unit, delay: Long)

    fun removeCallbacks(action: () -> Unit)

    fun postLater(action: () -> Unit)

    fun postTask(action: () -> Unit)

    /**
     * Drops the posted actions that still wait for their time (postAfter, and on a dispatcher's own
     * queue postLater too).
     */
    fun cancelPending()

    fun postRunnable(runnable: CoreRunnable)

    fun setPaused(paused: Boolean) {
    }

    /**
     * Marks a user action (a touch on a GL surface) now, in ThreadControllers.lastUserActivityTime.
     */
    fun markUserActivity() {
        ThreadControllers.lastUserActivityTime = System.currentTimeMillis()
    }

    /**
     * Throws unless the caller runs on this host's thread.
     */
    fun start()

    /**
     * Runs the action later on this host's thread, after the caller returns.
     */
    fun post(action: () -> Unit) = postLater(action)

    /** [post] for Java callers whose action returns nothing. */
    fun post(action: Runnable) = postLater { action.run() }

    fun enqueue(action: () -> Unit) = postLater(action)

    /**
     * Runs the action at once on this host's thread, else posts it there.
     */
    fun execute(action: () -> Unit) = postTask(action)

    fun assertThread() = start()

    fun checkThread() = start()
}
