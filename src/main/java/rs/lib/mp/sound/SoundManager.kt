package rs.lib.mp.sound

import rs.core.event.FunctionSignal

/** The sounds of one place (a landscape, the app) under one master volume, read from [assetsPath]. */
open class SoundManager(val assetsPath: String) {

    /** Fired when [volume] changes, so playing sounds apply it. */
    val signal = FunctionSignal<Any?>()

    /** Master volume, 0..1. */
    var volume = 1f
        set(value) {
            if (field == value) return
            field = value
            signal.fire(null)
        }
}
