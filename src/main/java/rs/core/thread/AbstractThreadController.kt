/*
 * Base ThreadHost bound to the thread that constructs it. Its start() serves as an assertion: off
 * that thread it logs, records the controller's, current and main threads to the crash reporter,
 * and throws IllegalThreadStateException. Once isDisposed is set, the check passes on every
 * thread. Timer and clock come lazily from App on first request and are then reused.
 */
package rs.core.thread

import rs.core.App
import rs.core.severe
import rs.core.service.CrashReporter
import rs.core.time.CalendarWrapper

abstract class AbstractThreadController : ThreadHost {
    private var disposed = false
    /**
     * Captured at construction, so a subclass must be created on the thread it is meant to guard.
     */
    val thread: Thread = Thread.currentThread()
    /**
     * Kotlin's lazy is synchronized by default, so each value is fetched once even with calls from
     * several threads.
     */
    private val schedulerLazy = lazy { defaultScheduler() }
    private val dispatcherLazy = lazy { defaultDispatcher() }

    // Throws unless called on the controller's own thread or once the controller is idle.
    override fun start() {
        if (isCurrentThread) return
        severe("Unexpected thread")
        CrashReporter.Companion.setString("thread", this.thread.toString())
        CrashReporter.Companion.setString("currentThread", Thread.currentThread().toString())
        CrashReporter.Companion.setString("mainThread", (App.mainController() as AbstractThreadController).thread.toString())
        throw IllegalThreadStateException("Unexpected thread")
    }

    override fun getTimer(): CalendarWrapper {
        return schedulerLazy.value
    }

    override var isDisposed: Boolean
        @Synchronized get() = disposed
        @Synchronized set(value) {
            disposed = value
        }

    /**
     * Once disposed, it is true on every thread, so start() stops enforcing the owning thread.
     */
    override val isCurrentThread: Boolean
        get() = isDisposed || thread === Thread.currentThread()

    override fun getClock(): CalendarWrapper {
        return dispatcherLazy.value
    }

    fun getThread2(): Thread {
        return thread
    }

    private fun defaultScheduler(): CalendarWrapper {
        return App.timer()
    }

    private fun defaultDispatcher(): CalendarWrapper {
        return App.clock()
    }

    override fun toString(): String {
        return "thread=" + thread + ", this=" + super.toString()
    }

}
