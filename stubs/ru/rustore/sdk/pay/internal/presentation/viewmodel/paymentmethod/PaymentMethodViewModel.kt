// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
package ru.rustore.sdk.pay.internal.presentation.viewmodel.paymentmethod

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.internal.di.ServiceLocator
import ru.rustore.sdk.pay.internal.presentation.navigation.NavigationRouter

internal class PaymentMethodViewModel(
    val serviceLocator: ServiceLocator,
    private val router: NavigationRouter,
) : ViewModel() {
    fun navigationRouter() = router
}
