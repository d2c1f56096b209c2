/*
 * Forwards a params map to the holder's analyticsSender under the fixed event name.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

class SendEventLambda(
    val holder: AnalyticsSenderHolder,
    val eventName: String
) : (Map<String, String>) -> Unit {

    override fun invoke(params: Map<String, String>) {
        // The sender is read from the holder on every call, not captured at construction.
        holder.analyticsSender.sendEvent(eventName, params)
    }
}
