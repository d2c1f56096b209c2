// Stand-in for the RuStore SDK's reactive library (not the library): a Single runs its source for
// each subscriber and hands on one value or one error.
package ru.rustore.sdk.reactive.single

import ru.rustore.sdk.reactive.core.Dispatcher
import ru.rustore.sdk.reactive.core.Disposable

class Single<T> internal constructor(
    private val source: (onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) -> Unit,
) {
    internal fun run(onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        try {
            source(onSuccess, onError)
        } catch (e: Throwable) {
            onError(e)
        }
    }
}

fun <T, R> Single<T>.map(mapper: (T) -> R): Single<R> =
    Single { onSuccess, onError -> run({ value -> onSuccess(mapper(value)) }, onError) }

fun <T> Single<T>.subscribeOn(dispatcher: Dispatcher): Single<T> =
    Single { onSuccess, onError -> dispatcher.execute { run(onSuccess, onError) } }

fun <T> Single<T>.onErrorReturn(fallback: (Throwable) -> T): Single<T> =
    Single { onSuccess, _ -> run(onSuccess) { error -> onSuccess(fallback(error)) } }

/** After dispose() the callbacks hear nothing more. */
fun <T> Single<T>.subscribe(onError: (Throwable) -> Unit = {}, onSuccess: (T) -> Unit = {}): Disposable {
    var disposed = false
    run({ value -> if (!disposed) onSuccess(value) }, { error -> if (!disposed) onError(error) })
    return Disposable { disposed = true }
}
