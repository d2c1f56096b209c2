package rs.lib.mp.gl.ui

import rs.core.event.Event

/** A UI state change; the flag tells what kind, as the firing control defines it. */
class UiEvent : Event("ui") {
    private var flagValue = false

    val flag: Boolean
        get() = flagValue

    fun setFlag(value: Boolean) {
        flagValue = value
    }
}
