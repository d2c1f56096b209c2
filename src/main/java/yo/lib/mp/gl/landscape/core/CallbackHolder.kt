package yo.lib.mp.gl.landscape.core

/**
 * Holds the action the host sets for a request that a landscape makes; it does nothing until set.
 */
class CallbackHolder {
    private var callback: () -> Unit = {}

    fun getCallback(): () -> Unit = callback

    fun setCallback(value: () -> Unit) {
        callback = value
    }
}
