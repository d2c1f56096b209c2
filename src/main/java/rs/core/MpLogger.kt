package rs.core

import android.util.Log
import rs.core.service.CrashReporter

/**
 * The in-memory copy of the log, kept while logToString is on.
 */
object MpLogger {
    @JvmField var logToString = false
    @JvmField var log: String = ""
    internal val compactLog = StringBuilder()

    /**
     * The last limit characters of the in-memory log.
     */
    @JvmStatic
    fun buildLimitedLog(limit: Int = 20000): String = if (log.length <= limit) log else log.substring(log.length - limit)

    internal fun append(line: String) {
        if (logToString) log += line + "\n"
    }
}

private const val DEFAULT_TAG = "rs"

private fun write(priority: Int, tag: String, message: String) {
    Log.println(priority, tag, message)
    MpLogger.append(if (tag == DEFAULT_TAG) message else "$tag: $message")
}

fun log(message: String) = write(Log.DEBUG, DEFAULT_TAG, message)

fun log(tag: String, message: String) = write(Log.DEBUG, tag, message)

/**
 * Logs at the given android.util.Log priority; levels below VERBOSE log as VERBOSE.
 */
fun log(level: Int, message: String) = write(level.coerceIn(Log.VERBOSE, Log.ASSERT), DEFAULT_TAG, message)

fun p(message: String) = log(message)
fun p(tag: String, message: String) = log(tag, message)
fun logMessage(message: String) = log(message)
fun logMessage(tag: String, message: String) = log(tag, message)
fun mpLog(message: String) = log(message)
fun mpLog(tag: String, message: String) = log(tag, message)
fun printLog(tag: String, message: String) = log(tag, message)
fun logTag(tag: String, message: String) = log(tag, message)

fun d(tag: String, message: String) = log(tag, message)
fun debug(message: String) = log(message)
fun debug(tag: String, message: String) = log(tag, message)
fun logDebug(message: String) = log(message)
fun logDebug(tag: String, message: String) = log(tag, message)

fun v(tag: String, message: String) = write(Log.VERBOSE, tag, message)

fun info(message: String) = write(Log.INFO, DEFAULT_TAG, message)
fun info(tag: String, message: String) = write(Log.INFO, tag, message)
fun logInfo(message: String) = info(message)
fun logInfo(tag: String, message: String) = info(tag, message)

fun warn(message: String) = write(Log.WARN, DEFAULT_TAG, message)
fun logWarning(tag: String, message: String) = write(Log.WARN, tag, message)

/**
 * An error that the program survives: logged and passed to the crash reporter's log.
 */
fun severe(message: String) {
    write(Log.ERROR, DEFAULT_TAG, message)
    CrashReporter.log(message)
}

fun severe(e: Throwable) = severe(formatStackTrace(e))

fun logSevere(message: String) = severe(message)

/**
 * Reports a broken expectation to the crash reporter without stopping the program.
 */
fun analyticsAssert(message: String, details: String? = null) {
    CrashReporter.setString("details", details ?: "")
    CrashReporter.recordError(message)
}

/**
 * The stack trace as text; without an argument, the caller's.
 */
@JvmOverloads
fun formatStackTrace(e: Throwable = Exception(), withCause: Boolean = true): String {
    val s = StringBuilder(e.toString())
    for (element in e.stackTrace) s.append("\n\tat ").append(element)
    val cause = e.cause
    if (withCause && cause != null && cause !== e) s.append("\nCaused by: ").append(formatStackTrace(cause, true))
    return s.toString()
}

/**
 * Appends a fragment to the one-line compact log, which getCompactLog returns.
 */
fun pCompact(message: String) {
    synchronized(MpLogger.compactLog) { MpLogger.compactLog.append(message) }
    log(message)
}

fun getCompactLog(): String = synchronized(MpLogger.compactLog) { MpLogger.compactLog.toString() }

fun now(): Long = App.currentTimeMs()
