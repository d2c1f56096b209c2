/*
 * Forwards each call unchanged to CrashReporter; instance returns the object itself, so Java code
 * can reach it through getInstance() as well as statically.
 */
package rs.core.service

/**
 * CrashReporter under the name some callers use.
 */
object ErrorReporter {
    @JvmStatic val instance: ErrorReporter get() = this

    @JvmStatic fun report(e: Throwable) = CrashReporter.recordException(e)

    @JvmStatic fun putFloat(key: String, value: Float) = CrashReporter.setFloat(key, value)

    @JvmStatic fun putString(key: String, value: String?) = CrashReporter.setString(key, value)

    @JvmStatic fun putInt(key: String, value: Int) = CrashReporter.setInt(key, value)
}
