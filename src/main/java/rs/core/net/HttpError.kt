package rs.core.net

import rs.core.RsError

/**
 * A response with an HTTP error code.
 */
class HttpError(val code: Int, message: String?, details: String?) : RsError("loadError", message, details) {
    override fun toString(): String = "HttpError(code=$code, message=$message, details=$details)"
}
