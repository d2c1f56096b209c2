package rs.weather.radar.request

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Utility class for launching requests asynchronously.
 */
class RequestLauncher {
    /**
     * Jobs run on the Default dispatcher, so request work leaves the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    private val exceptionHandler = LoggingExceptionHandler()

    /**
     * Executes the given [job] in a coroutine scope with a logging exception handler.
     *
     * @param job The function to execute asynchronously.
     */
    fun launchJob(job: () -> Unit) {
        // Exceptions thrown by the job go to the handler instead of propagating.
        scope.launch(exceptionHandler) { job() }
    }
}
