/*
 * Holds a PaymentTypeRepository as a public property and defines no operations.
 */
package ru.rustore.sdk.pay.internal.payment.type.domain

import ru.rustore.sdk.pay.internal.payment.type.data.PaymentTypeRepository

internal class PaymentTypeUseCase(
    val repository: PaymentTypeRepository
)
