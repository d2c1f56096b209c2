/*
 * Runs after a payment with a new card succeeds. For a product purchase it first refreshes the
 * stored product purchase, using the purchase id from the result. For any active purchase it then
 * resets the payment type to default and opens the result's redirect URL.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.paymentmethod

import ru.rustore.sdk.pay.internal.payment.domain.PaymentResult
import ru.rustore.sdk.pay.internal.payment.type.domain.PaymentType
import ru.rustore.sdk.pay.internal.purchase.active.domain.ActivePurchase

internal class NewCardPaymentHandler(
    private val activePurchase: ActivePurchase,
    private val viewModel: PaymentMethodViewModel
) : (PaymentResult) -> Unit {

    override fun invoke(paymentWithNewCard: PaymentResult) {
        when (activePurchase) {
            is ActivePurchase.ActiveProductPurchase -> {
                viewModel.serviceLocator.productPurchaseUpdater.update(paymentWithNewCard.purchaseId)
            }

            else -> Unit
        }
        viewModel.serviceLocator.setPaymentTypeUseCase.setPaymentType(PaymentType.Default)
        viewModel.navigationRouter().openRedirect(paymentWithNewCard.redirectUrl)
    }
}
