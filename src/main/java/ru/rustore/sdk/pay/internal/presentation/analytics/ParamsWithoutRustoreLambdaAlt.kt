/*
 * Same mapping as ParamsWithoutRustoreLambda: params plus without_rustore set to the negated
 * input.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

class ParamsWithoutRustoreLambdaAlt(
    val params: Map<String, String>
) : (Boolean) -> Map<String, String> {
    override fun invoke(isInstalled: Boolean): Map<String, String> {
        val result = buildMap {
            putAll(params)
            // Written last, so it replaces a without_rustore entry from params; true input yields
            // "false".
            put("without_rustore", (!isInstalled).toString())
        }
        return result
    }
}
