package yo.host.worker

import android.os.Handler
import java.util.concurrent.Executor

/**
 * Executor that posts tasks using the given handler.
 */
class HandlerExecutor private constructor(private val handler: Handler) : Executor {

    override fun execute(task: Runnable) {
        // Tasks run on the handler's thread, in the order they were posted.
        handler.post(task)
    }

    companion object {
        private var instanceOrNull: HandlerExecutor? = null

        /**
         * setInstance must be called first; otherwise this throws an Error, not an exception.
         */
        @JvmStatic
        val instance: HandlerExecutor
            get() = instanceOrNull ?: throw Error("NOT initialized")

        @JvmStatic
        fun setInstance(handler: Handler) {
            instanceOrNull = HandlerExecutor(handler)
        }
    }
}
