/*
 * Holds a PaymentTypeDataSource, which SetPaymentTypeUseCase writes the payment type into.
 */
package ru.rustore.sdk.pay.internal.payment.type.data

internal class PaymentTypeRepository(val dataSource: PaymentTypeDataSource)
