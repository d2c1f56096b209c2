/*
 * Wraps a PaymentOperationIdRepository as a public property and adds no behaviour.
 */
package ru.rustore.sdk.pay.internal.payment.operationid.domain

import ru.rustore.sdk.pay.internal.payment.operationid.data.PaymentOperationIdRepository

internal class OperationIdUseCase(
    val repository: PaymentOperationIdRepository,
)
