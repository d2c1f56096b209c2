/*
 * Models the receipt screen as idle, as content with an optional email and validation error, or as
 * an error that keeps the email.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.receipt

import ru.rustore.sdk.pay.model.AppUserEmail

internal sealed interface ReceiptState {

    object Idle : ReceiptState

    data class Content(
        val email: AppUserEmail?,
        val validationError: EmailValidationError?
    ) : ReceiptState

    data class Error(
        val email: AppUserEmail
    ) : ReceiptState
}
