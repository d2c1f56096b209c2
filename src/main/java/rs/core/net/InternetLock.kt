package rs.core.net

/**
 * While locked, downloads fail at once without touching the network.
 */
object InternetLock {
    @JvmStatic
    var locked = false

    @JvmStatic
    fun isLocked(): Boolean = locked
}
