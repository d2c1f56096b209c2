/*
 * Sends error messages to the severe logger as "tag::message", and info messages to p under a
 * "Comments::tag" tag.
 */
package yo.landcape.ui.mp.comments.util

import rs.core.p
import rs.core.severe

object CommentsLog {


    private val TAG="Comments"

    private var enabled = true


    fun logError(tag: String, message: String) {
        severe(tag+"::"+message)
    }

    fun logInfo(tag: String, message: String) {
        p(TAG+"::"+tag, message)
    }
}
