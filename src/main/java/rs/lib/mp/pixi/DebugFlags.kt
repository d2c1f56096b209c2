package rs.lib.mp.pixi

/** Switches for the engine's debug logging. */
object DebugFlags {
    @JvmField
    var enabled = false

    val isEnabled: Boolean get() = enabled

    @JvmField
    var logTextures = false
}
