package ru.rustore.sdk.pay.internal.presentation.viewmodel.coupon

import ru.rustore.sdk.pay.model.PurchaseId
import java.util.ArrayList

/**
 * Состояние экрана купонов (активации промокода). Поддерживаются 4 состояния:
 *  Idle - пустой начальный экран
 *  Loading - состояние ожидания результата проверки промокода
 *  Content - экран со списком купонов
 *  ConnectionError - состояние ошибки соединения при проверке/активации промокода
 */
sealed interface CouponState {

    /**
     * Начальное состояние
     */
    object Idle : CouponState

    /**
     * Состояние валидации промокода
     */
    object Loading : CouponState

    /**
     * Штатное состояние экрана со списком купонов
     */
    data class Content(
        val coupons: ArrayList<Coupon>,
        val purchaseId: PurchaseId
    ) : CouponState

    /**
     * Состояние ошибки соединения при проверке/активации промокода
     */
    data class ConnectionError(
        val couponId: CouponId,
        val purchaseId: PurchaseId,
        val coupons: ArrayList<Coupon>
    ) : CouponState
}
