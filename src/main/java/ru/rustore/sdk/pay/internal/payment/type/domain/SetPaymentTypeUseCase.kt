/*
 * Records the chosen PaymentType by writing it straight into the repository's data source.
 */
package ru.rustore.sdk.pay.internal.payment.type.domain

import ru.rustore.sdk.pay.internal.payment.type.data.PaymentTypeRepository

internal class SetPaymentTypeUseCase(
    val repository: PaymentTypeRepository
) {
    fun setPaymentType(
        paymentType: PaymentType
    ) {
        // Replaces any earlier value, so the last call wins.
        repository.dataSource.paymentType = paymentType
    }
}
