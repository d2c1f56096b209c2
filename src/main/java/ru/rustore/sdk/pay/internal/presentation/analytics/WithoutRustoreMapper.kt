/*
 * Copies the given analytics parameters and adds a without_rustore flag that is the inverse of the
 * installed argument.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

internal class WithoutRustoreMapper(val params: Map<String, String>): (Boolean) -> Map<String, String> {
    override fun invoke(installed: Boolean): Map<String, String> {
        return buildMap {
            putAll(params)
            val keyWithoutRustore = "without_rustore"
            // Example: installed = true puts "false". This runs after putAll, so it overrides any
            // without_rustore entry in params.
            put(keyWithoutRustore, (!installed).toString())
        }
    }
}
