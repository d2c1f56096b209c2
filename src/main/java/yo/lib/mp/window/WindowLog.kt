package yo.lib.mp.window

/**
 * The window's own log switch.
 */
object WindowLog {
    @JvmField
    var logEnabled = false
}
