/*
 * Forwards a params map to the metrics sender's inner sender under the fixed event name.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

class SendMetricLambda(
    val metrics: MetricsSender,
    val eventName: String
) : (Map<String, String>) -> Unit {
    override fun invoke(params: Map<String, String>) {
        metrics.sender.send(eventName, params)
    }
}
