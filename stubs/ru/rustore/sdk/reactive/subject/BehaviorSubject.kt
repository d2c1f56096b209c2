// Stand-in for the RuStore SDK's reactive library (not the library): holds the latest value.
package ru.rustore.sdk.reactive.subject

interface StateObservable<T> {
    val value: T
}

class BehaviorSubject<T>(initial: T) : StateObservable<T> {
    @Volatile
    override var value: T = initial
        private set

    fun set(value: T) {
        this.value = value
    }
}

fun <T> BehaviorSubject<T>.asStateObservable(): StateObservable<T> = this
