// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
package ru.rustore.sdk.pay.internal.purchase.application.domain

import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType

internal class PurchaseDetails(val purchaseId: PurchaseId, val invoiceId: InvoiceId, val purchaseType: PurchaseType)
