/*
 * Builds a ReceiptViewModel for one purchase id whatever class is requested, so the unchecked cast
 * holds only when ReceiptViewModel is asked for.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.receipt

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.rustore.sdk.pay.model.PurchaseId

internal class ReceiptViewModelFactory(private val purchaseId: PurchaseId) :
    ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return ReceiptViewModel(purchaseId) as T
    }
}
