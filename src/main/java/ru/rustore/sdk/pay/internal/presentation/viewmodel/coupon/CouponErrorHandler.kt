package ru.rustore.sdk.pay.internal.presentation.viewmodel.coupon

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import ru.rustore.sdk.pay.internal.presentation.analytics.AnalyticsScreenParams
import ru.rustore.sdk.pay.internal.presentation.analytics.PaySheetAnalytics
import ru.rustore.sdk.pay.model.PurchaseId

/**
 * Обработчик ошибки верификации промокода и его активации
 * Проверка типа ошибки. Если это ошибка соединения, то возвращаем состояние ошибки соединения,
 * иначе возвращаемся к состоянию Content
 *
 * @param viewModel вьюмодель экрана купонов
 * @param couponId идентификатор ввода промокода
 * @param purchaseId идентификатор покупки
 * @param coupons список купонов, которые принадлежат к покупке
 */
internal class CouponErrorHandler(
    private val viewModel: CouponViewModel,
    private val couponId: CouponId,
    private val purchaseId: PurchaseId,
    private val coupons: ArrayList<Coupon>
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        val analytics: PaySheetAnalytics = viewModel.dependencies.analytics.value
        val params: AnalyticsScreenParams = viewModel.screenParams.value
        val message = error.message
        // The error event is logged for every error, before the state changes.
        analytics.logEvent(
            "paySheetCouponSheet.error",
            buildMap {
                putAll(analytics.commonParams())
                put("rustore_payment", params.productType.analyticsValue)
                put("invoiceId", params.invoiceId.value)
                // A null error message is logged as an empty string.
                put("error_message", message ?: "")
            }
        )
        (error is UnknownHostException || error is ConnectException || error is SocketTimeoutException).run {
            // Only these three network exception types, including their subclasses, count as a
            // connection error. Any other error returns the screen to Content.
            if(this) {
                // Keeps the coupon id, purchase id and coupons, so this state carries everything
                // Content needs.
                viewModel.stateStore.set(CouponState.ConnectionError(
                    couponId, purchaseId, coupons
                ))
                // The state is set before the effect is sent.
                viewModel.effects.send(CouponEffect.ConnectionError)
            } else {
                // Возвращаемся к состоянию Content
                viewModel.stateStore.set(CouponState.Content(
                    coupons, purchaseId
                ))
                viewModel.effects.send(CouponEffect.ContentError)
            }
        }
    }
}
