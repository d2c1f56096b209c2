/*
 * Abstract network task whose static, settable factory builds a task from a URL and reports its
 * result through finish.
 */
package rs.core.net

import rs.core.RsError

abstract class NetTask {

    companion object {
        var factory: Factory? = null
    }

    abstract fun getTaskName(): String?
    abstract fun finish(succeeded: Boolean, e: RsError?)

    abstract class Factory {
        abstract fun create(url: String): NetTask
    }
}
