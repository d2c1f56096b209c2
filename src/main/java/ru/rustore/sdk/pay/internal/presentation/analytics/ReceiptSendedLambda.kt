/*
 * Sends the PaySheetGetReceiptSended event with the given params through the sender held in the
 * dependency bundle.
 */
package ru.rustore.sdk.pay.internal.presentation.analytics

class ReceiptSendedLambda(
    val analytics: AnalyticsDependencies2
) : (Map<String, String>) -> Unit {
    override fun invoke(params: Map<String, String>) {
        analytics.analyticsSender.sendEvent("PaySheetGetReceiptSended", params)
    }
}
