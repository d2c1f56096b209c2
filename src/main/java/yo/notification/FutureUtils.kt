/*
 * Blocks on a future's result and turns cancellation, execution failure or interruption into a
 * CrashReporter report plus a null return.
 */
package yo.notification

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import rs.core.service.CrashReporter

/**
 * Returns null if error happens
 */
fun ListenableFuture<*>.getOrNull(): Any? {
    try {
        // get() blocks the calling thread, and a genuine null result cannot be told apart from a
        // failure.
        val result = get()
        return result
    } catch (e: CancellationException) {
        CrashReporter.report(e)
    } catch (e: ExecutionException) {
        CrashReporter.report(e)
    } catch (e: InterruptedException) {
        CrashReporter.report(e)
    }
    return null
}
