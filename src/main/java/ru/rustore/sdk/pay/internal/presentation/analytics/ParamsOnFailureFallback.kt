/*
 * Returns the same fallbackParams for any Throwable, so every failure maps to one fixed parameter
 * map.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

class ParamsOnFailureFallback(
    val fallbackParams: Map<String, String>
) : (Throwable) -> Map<String, String> {
    override fun invoke(error: Throwable): Map<String, String> {
        return fallbackParams
    }
}
