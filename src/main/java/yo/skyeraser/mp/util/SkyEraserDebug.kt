package yo.skyeraser.mp.util

/**
 * The sky eraser's debug switch; the app sets it at start from its debug and test modes.
 */
object SkyEraserDebug {
    @JvmStatic
    var verbose = false
}
