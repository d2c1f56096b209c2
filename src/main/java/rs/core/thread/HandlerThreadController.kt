/*
 * ThreadHost backed by an Android Handler. postTask() runs inline on the owning thread and posts
 * otherwise; postRunnable() and postLater() always post. postAfter() maps each lambda to its
 * delayed Runnable, so reposting the same lambda cancels the earlier one, and removeCallbacks()
 * and cancelPending() use that map to drop pending work. postAfter() updates the map directly only
 * when on the main controller's thread, and otherwise through a handler post.
 */
package rs.core.thread

import android.os.Handler
import android.os.Looper
import rs.core.App
import rs.core.CoreRunnable
import rs.core.event.FunctionSignal
import rs.core.formatStackTrace
import rs.core.logDebug

class HandlerThreadController(private val handler: Handler) : AbstractThreadController() {
    override val events: FunctionSignal<Any?>?
        get() = null
    /**
     * The Deferrer gets this controller, so its thread checks use this controller's start().
     */
    override val queue: Deferrer = Deferrer(this)
    private val pendingRunnables = HashMap<() -> Unit, Runnable>()

    override fun postTask(lambda: () -> Unit) {
        if (isCurrentThread) {
            lambda()
        } else {
            handler.post(Runnable { runLambdaNow(lambda) })
        }
    }

    private fun runLambdaNow(lambda: () -> Unit) {
        lambda()
    }

    override fun postRunnable(runnable: CoreRunnable) {
        handler.post(Runnable { runRunnable(runnable) })
    }

    private fun runRunnable(runnable: CoreRunnable) {
        runnable.run()
    }

    override fun pause() {
    }

    override fun dispose() {
        // Removes the ThreadControllers registration of the main looper's thread.
        val mainThread = Looper.getMainLooper().getThread()
        ThreadControllers.unregister(mainThread)
    }

    // Posting the same lambda again replaces its pending delayed runnable.
    override fun postAfter(lambda: () -> Unit, delayMs: Long) {
        // Captured at call time so a replacement log shows where the repost came from.
        val stackTrace = formatStackTrace()
        val replace = { replacePending(this, lambda, stackTrace, delayMs) }
        if (App.mainController().isCurrentThread) {
            replace()
        } else {
            logDebug("postDelayed(), lambda=" + lambda.hashCode())
            handler.post(Runnable { this.runDelayedCheck(replace) })
        }
    }

    private fun runDelayedCheck(lambda: () -> Boolean) {
        lambda()
    }

    private fun replacePending(
        hostImpl: HandlerThreadController,
        oldLambda: () -> Unit,
        stackTrace: String,
        delayMs: Long
    ): Boolean {
        // Example: postAfter(f, 100) then postAfter(f, 200) within 100 ms removes the first
        // Runnable, so f runs once, about 200 ms after the second call.
        val oldRunnable = hostImpl.pendingRunnables.remove(oldLambda)
        if (oldRunnable != null) {
            logDebug("same lambda, removed current runnable\nstack trace...\n" + stackTrace)
            hostImpl.handler.removeCallbacks(oldRunnable)
        }
        val newRunnable = Runnable { runPendingDelayed(hostImpl, oldLambda) }
        hostImpl.pendingRunnables.put(oldLambda, newRunnable)
        return hostImpl.handler.postDelayed(newRunnable, delayMs)
    }

    private fun runPendingDelayed(hostImpl: HandlerThreadController, oldLambda: () -> Unit) {
        // Removing the entry before calling lets the lambda post itself again via postAfter()
        // without its new Runnable being dropped from the map.
        hostImpl.pendingRunnables.remove(oldLambda)
        oldLambda()
    }

    // Removes a lambda that is still waiting after postAfter().
    override fun removeCallbacks(lambda: () -> Unit) {
        App.mainController().start()
        // Lambdas not in the map, because they already ran or were never posted, are ignored.
        val oldRunnable = pendingRunnables.remove(lambda) ?: return
        handler.removeCallbacks(oldRunnable)
    }

    override fun cancelPending() {
        App.mainController().start()
        pendingRunnables.values.forEach { handler.removeCallbacks(it) }
        pendingRunnables.clear()
    }

    override fun postLater(lambda: () -> Unit) {
        handler.post(Runnable { runLambdaPosted(lambda) })
    }

    private fun runLambdaPosted(lambda: () -> Unit) {
        lambda()
    }
}
