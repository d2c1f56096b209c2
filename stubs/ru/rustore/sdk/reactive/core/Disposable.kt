// Stand-in for the RuStore SDK's reactive library (not the library).
package ru.rustore.sdk.reactive.core

fun interface Disposable {
    fun dispose()
}
