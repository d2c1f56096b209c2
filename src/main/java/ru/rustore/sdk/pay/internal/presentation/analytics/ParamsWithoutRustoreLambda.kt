/*
 * Copies the given params and adds a without_rustore flag, the negation of the Boolean received.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

class ParamsWithoutRustoreLambda(val params: Map<String, String>) : (Boolean) -> Map<String, String> {
    override fun invoke(isAppInstalled: Boolean): Map<String, String> {
        val map = buildMap {
            putAll(params)
            // Put after putAll, so it overrides any existing without_rustore key; false input
            // yields "true".
            put("without_rustore", (!isAppInstalled).toString())
        }
        return map
    }
}
