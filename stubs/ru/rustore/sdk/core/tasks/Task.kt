// Stand-in for the RuStore SDK (not the library): the answer of a store call. The answer is known
// when the task is made; listeners hear it on the main thread after they are added, as the SDK
// answers from the store app.
package ru.rustore.sdk.core.tasks

import android.os.Handler
import android.os.Looper

class Task<T> internal constructor(private val result: Result<T>) {

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        result.onSuccess { value -> post { listener.onSuccess(value) } }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        result.onFailure { error -> post { listener.onFailure(error) } }
        return this
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    internal companion object {
        fun <T> success(value: T) = Task(Result.success(value))
        fun <T> failure(error: Throwable) = Task<T>(Result.failure(error))
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(throwable: Throwable)
}
