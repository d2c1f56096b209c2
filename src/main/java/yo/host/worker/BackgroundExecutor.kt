package yo.host.worker

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs callbacks off the main thread, one at a time in the order they come.
 */
object BackgroundExecutor {
    val executor: Executor = Executors.newSingleThreadExecutor()
}
