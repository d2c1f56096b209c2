package rs.lib.mp.pixi

import rs.core.event.Event

/**
 * All key events share the type "RsKeyEvent"; each subclass supplies the action.
 */
abstract class KeyEvent2(val keyCode: Int, val modifiers: Int, private val timestamp: Long) : Event("RsKeyEvent") {
    companion object {
    }

    abstract val action: Int

    /** How many times the key has repeated while held; 0 for a fresh press. */
    abstract fun getRepeatCount(): Int

}
