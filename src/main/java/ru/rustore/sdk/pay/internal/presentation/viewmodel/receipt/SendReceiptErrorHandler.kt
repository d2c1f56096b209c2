/*
 * Handles a failed receipt send by building analytics parameters from the current purchase, the
 * view model's purchase id and the throwable, then sending a "PaySheetGetReceiptSendError" event
 * and setting the state to Error with the email. User data is fetched on the io dispatcher and
 * merged into the parameters, and a failure in that chain is replaced by ParamsOnFailure(params).
 * The state is set right after subscribing, without waiting for the event.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.receipt

import ru.rustore.sdk.pay.internal.presentation.analytics.MergeParamsMapper
import ru.rustore.sdk.pay.internal.presentation.analytics.ParamsOnFailure
import ru.rustore.sdk.pay.internal.presentation.analytics.SendEventLambda
import ru.rustore.sdk.pay.internal.presentation.analytics.errorType
import ru.rustore.sdk.pay.internal.presentation.analytics.toAnalyticsType
import ru.rustore.sdk.pay.internal.user.data.UserDataMapper
import ru.rustore.sdk.pay.model.AppUserEmail
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

/**
 * Обработчик ошибки отправки чека — трекает analytics-событие и устанавливает состояние Error.
 */
internal class SendReceiptErrorHandler(
    private val viewModel: ReceiptViewModel,
    private val email: AppUserEmail
) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        val purchase = viewModel.purchaseHolder.current()
        val analytics = viewModel.analytics
        // When no purchase is current, productType and invoiceId stay null and their keys are left
        // out of the map.
        val productType = purchase?.productType?.toAnalyticsType()
        val invoiceId = purchase?.invoiceId
        val purchaseId = viewModel.purchaseId
        val errorType = throwable.errorType()
        val errorMessage = throwable.message
        val params = buildMap<String, String> {
            // Common params go in first, so the specific keys below overwrite any common key with
            // the same name.
            putAll(analytics.commonParams())
            put("error_type", errorType)
            productType?.let { put("rustore_payment", it.title) }
            invoiceId?.value?.let { put("invoiceId", it) }
            put("purchaseId", purchaseId.value)
            // A null message becomes an empty string, so "error_message" is always present.
            put("error_message", errorMessage.orEmpty())
        }
        // Асинхронно отправляет событие об ошибке
        analytics.userDataProvider.repository.getUserData()
            .map(UserDataMapper)
            .map(MergeParamsMapper(params))
            .subscribeOn(Dispatchers.io)
            .onErrorReturn(ParamsOnFailure(params))
            .subscribe(onSuccess = SendEventLambda(analytics, "PaySheetGetReceiptSendError"))
        viewModel.state.set(ReceiptState.Error(email))
    }
}
