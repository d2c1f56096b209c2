/*
 * Failure handler that accepts any Throwable and does nothing with it.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

class IgnoreFailureLambda(params: Map<String, String>) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {}
}
