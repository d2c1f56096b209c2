package rs.core.thread

import rs.core.App

class ScheduledAction(
    private val function: () -> Unit,
    private val name: String,
    threadController: ThreadHost?,
) {
    private val controller: ThreadHost
    private val deferrer: Deferrer
    /**
     * True while nothing is queued. schedule() clears it and queues the runnable, and running or
     * cancelling sets it again.
     */
    private var idle = true

    constructor(
        validate: () -> Unit,
        name: String,
    ) : this(validate, name, null)

    /**
     * A single lambda instance, so Deferrer.cancelAction() can find it by identity.
     */
    private val runnable = {
        invokeFunction(this)
    }

    init {
        // Falls back to the current thread's controller, then to the main controller.
        this.controller = threadController ?: App.currentControllerOrNull() ?: App.mainController()
        this.deferrer = controller.queue
    }

    fun flush() {
        // If queued, the action is dequeued first and then invoked immediately.
        controller.postTask { runScheduled(this) }
    }

    private fun runScheduled(s: ScheduledAction) {
        if (s.idle) return
        s.cancel()
        s.runnable.invoke()
    }

    fun cancel() {
        controller.postTask { cancelInternal(this) }
    }

    fun reset() {
    }

    fun schedule() {
        controller.postTask { scheduleInternal(this) }
    }

    fun isIdle(): Boolean = idle

    private fun cancelInternal(s: ScheduledAction) {
        if (s.idle) return
        s.idle = true
        s.deferrer.cancelAction(s.runnable)
    }

    private fun scheduleInternal(s: ScheduledAction) {
        if (!s.idle) return
        s.idle = false
        // On a disposed controller the action is marked pending but nothing is queued.
        if (s.controller.isDisposed) return
        s.deferrer.defer(s.runnable, s.name)
    }

    private fun invokeFunction(s: ScheduledAction) {
        // Reset before calling, so the function may schedule() itself.
        s.idle = true
        s.function()
    }

}
