package rs.lib.android.util

import android.content.Context
import rs.core.RsError

/** An error of an Android service that the service itself can explain or resolve on screen. */
abstract class RsAndroidError(error: Throwable, message: String?) : RsError("error", message) {
    init {
        initCause(error)
    }

    open fun isRetryable(): Boolean = false

    /** Shows the service's own screen for the error. */
    abstract fun showError(context: Context)

    open fun canResolve(): Boolean = true

    fun resolve(context: Context) = showError(context)
}
