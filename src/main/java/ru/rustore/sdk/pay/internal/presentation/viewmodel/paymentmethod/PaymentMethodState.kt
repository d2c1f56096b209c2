/*
 * Screen states for choosing a payment method. Content carries the available methods, the selected
 * one and the amount label. Loading and hidden carry no data.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.paymentmethod

import ru.rustore.sdk.pay.internal.payment.method.domain.PaymentMethod
import ru.rustore.sdk.pay.model.AmountLabel

internal sealed interface PaymentMethodState {

    data class Content(
        val paymentMethods: List<PaymentMethod>,
        val activeMethod: PaymentMethod,
        val amountLabel: AmountLabel
    ) : PaymentMethodState

    object Loading : PaymentMethodState

    object Hidden : PaymentMethodState
}
