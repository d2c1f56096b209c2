/*
 * Deferred send of one event. It captures the sender, event name and params, and on invocation
 * passes them to the sender's analytics.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

class SendAnalyticsAction(
    val analyticsSender: AnalyticsSender,
    val eventName: String,
    val params: Map<String, String>
) : () -> Unit {
    override fun invoke() {
        val analytics = analyticsSender.analytics
        val context = analyticsSender.context
        analytics.send(
            context,
            context.packageName,
            eventName,
            params,
        )
    }
}
