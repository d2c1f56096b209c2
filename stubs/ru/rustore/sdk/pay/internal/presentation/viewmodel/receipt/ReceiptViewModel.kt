// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
package ru.rustore.sdk.pay.internal.presentation.viewmodel.receipt

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.internal.di.ServiceLocator
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.subject.BehaviorSubject

internal class EmailValidationError

/** Throws RuStorePayClientNotCreated while there is no ServiceLocator. */
internal class ReceiptViewModel(val purchaseId: PurchaseId) : ViewModel() {
    private val serviceLocator = ServiceLocator.instance
        ?: throw RuStorePaymentException.RuStorePayClientNotCreated("To get an instance of the RuStorePayClient, you must first initialize it")

    val router = serviceLocator.router
    val purchaseHolder = serviceLocator.productPurchaseSource
    val analytics = serviceLocator.analytics
    val state = BehaviorSubject<ReceiptState>(ReceiptState.Idle)
}
