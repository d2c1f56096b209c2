package rs.core

/**
 * A failure a task ends with: id names the kind ("error", "loadError", "noConnection", ...),
 * message is the text for the user and details the text for the log.
 */
open class RsError(val id: String, message: String? = null, var details: String? = null) : Exception(message) {
    /** A short code for the log, telling apart failures of one id. */
    var debugCode: String? = null

    constructor(id: String, cause: Throwable?, message: String? = cause?.message) : this(id, message, null) {
        if (cause != null) initCause(cause)
    }

    constructor(cause: Throwable, message: String?) : this("error", cause, message)

    fun addDetails(text: String) {
        details = if (details == null) text else details + "\n" + text
    }

    override fun toString(): String = "RsError(id=$id, message=$message, details=$details" +
        (if (debugCode != null) ", debugCode=$debugCode" else "") + ")"
}
