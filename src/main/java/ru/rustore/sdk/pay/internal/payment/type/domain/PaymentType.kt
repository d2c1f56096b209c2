/*
 * Models how a payment is made: a Default choice or one of three variants tied to a purchase.
 */
package ru.rustore.sdk.pay.internal.payment.type.domain

import java.io.Serializable
import ru.rustore.sdk.pay.model.PurchaseId

/**
 * Serializable so values can cross Java serialization boundaries; SberPay, Sbp and SavedCard each
 * carry their PurchaseId.
 */
internal sealed interface PaymentType: Serializable {
    object Default: PaymentType

    data class SberPay(
        val purchaseId: PurchaseId,
    ): PaymentType

    data class Sbp(
        val purchaseId: PurchaseId,
    ): PaymentType

    data class SavedCard(
        val purchaseId: PurchaseId,
    ): PaymentType
}
