/*
 * Carries task lifecycle events with progress values, an error-retry callback, and a completion
 * action gated on pendingCount. The event's completeAction runs when dispatch completes with no
 * pending handlers. If handlers are still pending, it runs later, when decrementPending() brings
 * the count to zero after dispatch.
 */
package rs.core.task

import rs.core.Action
import rs.core.event.Event
import rs.core.service.CrashReporter

open class TaskEvent (name: String) : Event(name) {
    companion object {
        private val START_NAME: String = "start";
        private val PROGRESS_NAME: String = "progress";
        private val ERROR_NAME: String = "error";
        private val RETRY_NAME: String = "retry";
        private val FINISH_NAME: String = "finish";
        private val LABEL_CHANGE_NAME: String = "labelChange";
        @JvmStatic
        fun errorName(): String {
            return Companion.ERROR_NAME;
        }
        @JvmStatic
        fun finishName(): String {
            return Companion.FINISH_NAME;
        }
        @JvmStatic
        fun labelChangeName(): String {
            return Companion.LABEL_CHANGE_NAME;
        }
        @JvmStatic
        fun progressName(): String {
            return Companion.PROGRESS_NAME;
        }
        @JvmStatic
        fun retryName(): String {
            return RETRY_NAME;
        }
        @JvmStatic
        fun startName(): String {
            return START_NAME;
        }
    }
    private var ownTarget : Any? = null;
    var units = 0f
        private set
    var totalUnits = 0
        private set
    /**
     * Number of async response handlers that are not called yet
     */
    var pendingCount = 0
    var completeAction: Action? = null
    var errorCallback: ErrorRetryCallback? = null

    var isSkipped = false
        private set

    /**
     * Returns the target set here, or the Event's own target when none was set.
     */
    override var target: Any?
        get() = if(ownTarget != null) ownTarget!! else super.target
        set(value) {
            ownTarget = value
        }

    /**
     * When pendingCount is above zero, the action is left for decrementPending() to run.
     */
    override fun doDispatchComplete() {
        if ((completeAction != null) && (pendingCount == 0)) {
            completeAction?.run()
        }
    }

    /**
     * Example: with pendingCount at 1 after dispatch, one call brings it to zero and runs
     * completeAction. A drop below zero is recorded but not corrected.
     */
    fun decrementPending() {
        pendingCount--
        if (pendingCount < 0) {
            CrashReporter.recordException(IllegalStateException("this.pendingAsyncResponseCount=" + this.pendingCount))
        }
        if (myIsDispatched) {
            if(pendingCount == 0) {
                completeAction?.run()
            }
        }
    }

    /**
     * Throws ClassCastException when the target is not a Task2.
     */
    open val task : Task2 get() = target as Task2;

    fun markSkipped() {
        isSkipped = true
    }

    fun setTotalUnitsValue(totalUnits: Int) {
        this.totalUnits = totalUnits
    }

    fun setUnitsValue(units: Float) {
        this.units = units
    }

    interface ErrorRetryCallback {
        fun onRetry(retry: Boolean, isImmediate: Boolean)
    }
}
