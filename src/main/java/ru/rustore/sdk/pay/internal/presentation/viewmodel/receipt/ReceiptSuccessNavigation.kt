/*
 * Navigates to the receipt success screen when invoked with Unit, so it can serve as a success
 * callback for the given email.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.receipt

import androidx.core.os.bundleOf
import ru.rustore.sdk.pay.internal.presentation.navigation.ShowFragmentAction
import ru.rustore.sdk.pay.internal.presentation.ui.receipt.success.ReceiptSuccessFragment
import ru.rustore.sdk.pay.model.AppUserEmail

/**
 * Навигирует на [ReceiptSuccessFragment] с переданным email.
 */
internal class ReceiptSuccessNavigation(
    private val viewModel: ReceiptViewModel,
    private val email: AppUserEmail
) : (Unit) -> Unit {

    override fun invoke(item: Unit) {
        val navigator = viewModel.router.navigator
        val fragment = ReceiptSuccessFragment()
        // Only the raw string value goes into the bundle, under the key "emailValue"; the
        // AppUserEmail wrapper itself is not stored.
        fragment.arguments = bundleOf("emailValue" to email.value)
        navigator.navigate(fragment, ShowFragmentAction(navigator, fragment))
    }
}
