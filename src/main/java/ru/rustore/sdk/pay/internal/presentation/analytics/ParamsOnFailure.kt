/*
 * Ignores the error and returns the params given at construction, whatever was thrown.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

class ParamsOnFailure(val params: Map<String, String>) : (Throwable) -> Map<String, String> {
    override fun invoke(error: Throwable): Map<String, String> {
        return params
    }
}
