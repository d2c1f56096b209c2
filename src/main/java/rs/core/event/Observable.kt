package rs.core.event

import rs.core.service.CrashReporter

class Observable(value: Any?): FunctionSignal() {

    /**
     * Fires the current value even when it has not changed.
     */
    fun notifyChange() {
        fire(value)
    }

    private var value = value

    fun getValue(): Any? {
        return value
    }

    private var name: String? = null

    fun setName(name: String?) {
        this.name = name
    }

    private var debug = false
    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    /**
     * An equal value, by equals, is ignored with no notification; with debug on, a warning is
     * logged instead.
     */
    fun setValue(newValue: Any?) {
        if (value == newValue) {
            if (debug) {
                if (newValue is Boolean) {
                    CrashReporter.setBoolean("value", newValue)
                }
                CrashReporter.logWarning("Same value is not allowed, Observable.name=$name")
            }
            return
        }
        value = newValue
        notifyChange()
    }

}
