/*
 * Base settings item carrying an id, an events signal that subclasses fire with themselves, an
 * enabled flag, and an overridable activation hook.
 */
package yo.ui.settings.core

import rs.core.event.FunctionSignal

abstract class Item (id: String) {
    val id: String
    val events = FunctionSignal<Any?>()
    private var myIsEnabled = true
    var isEnabled: Boolean
        get() = myIsEnabled
        set (value) {
            myIsEnabled = value
        }

    init {
        this.id = id
    }

    protected open fun onActivate() {
    }

    fun activate() {
        onActivate()
    }
}
