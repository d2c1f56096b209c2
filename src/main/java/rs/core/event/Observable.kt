package rs.core.event

import rs.core.service.CrashReporter

class Observable<T>(value: T): FunctionSignal<T>() {

    /**
     * Fires the current value even when it has not changed.
     */
    fun notifyChange() {
        fire(value)
    }

    /**
     * Subscribes f and hands it the current value at once when there is one (a null value is not
     * replayed), then every change.
     */
    fun observe(f: (data: T) -> Unit) {
        add(f)
        value?.let { f(it) }
    }

    /**
     * An equal value, by equals, is ignored with no notification; with debug on, a warning is
     * logged instead.
     */
    var value: T = value
        set(newValue) {
            if (field == newValue) {
                if (debug) {
                    if (newValue is Boolean) {
                        CrashReporter.setBoolean("value", newValue)
                    }
                    CrashReporter.logWarning("Same value is not allowed, Observable.name=$name")
                }
                return
            }
            field = newValue
            notifyChange()
        }

    /**
     * The current value; throws IllegalStateException while there is none.
     */
    fun requireValue(): T = value ?: throw IllegalStateException("No value")

    private var name: String? = null

    fun setName(name: String?) {
        this.name = name
    }

    private var debug = false
    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    /**
     * Drops every listener; the value stays readable.
     */
    fun dispose() {
        removeAll()
    }
}
