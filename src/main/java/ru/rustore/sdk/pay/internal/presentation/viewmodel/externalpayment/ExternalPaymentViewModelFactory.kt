/*
 * Always builds an ExternalPaymentViewModel for the stored purchase id, whatever class is
 * requested. The cast is unchecked, so a request for another type fails only where the result is
 * used.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.externalpayment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.rustore.sdk.pay.model.PurchaseId

internal class ExternalPaymentViewModelFactory(
    private val purchaseId: PurchaseId
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ExternalPaymentViewModel(purchaseId) as T
    }
}
