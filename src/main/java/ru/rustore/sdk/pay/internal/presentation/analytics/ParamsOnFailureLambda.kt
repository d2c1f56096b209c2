/*
 * Maps any Throwable to the params passed in, ignoring the error; behaves like ParamsOnFailure.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

class ParamsOnFailureLambda(val params: Map<String, String>) : (Throwable) -> Map<String, String> {
    override fun invoke(error: Throwable): Map<String, String> {
        return params
    }
}
