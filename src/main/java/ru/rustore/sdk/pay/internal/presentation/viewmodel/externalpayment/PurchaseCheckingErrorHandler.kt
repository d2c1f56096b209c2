/*
 * Acts as an error callback. It converts the error into a failure result from the view model's
 * current purchase and passes it to the purchase result router.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.externalpayment

internal class PurchaseCheckingErrorHandler(
    private val viewModel: ExternalPaymentViewModel
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        val purchaseResult = viewModel.toPurchaseResult(error)
        viewModel.serviceLocator.purchaseResultRouter.showPurchaseResult(purchaseResult)
    }
}
