/*
 * Supplies analytics screen parameters for the coupon screen. On each call it reads the current
 * active purchase and, for a product purchase, pairs that purchase's analytics product type with
 * its invoice id.
 */
package ru.rustore.sdk.pay.internal.presentation.viewmodel.coupon

import ru.rustore.sdk.pay.internal.presentation.analytics.AnalyticsScreenParams
import ru.rustore.sdk.pay.internal.presentation.analytics.toAnalyticsProductType
import ru.rustore.sdk.pay.internal.purchase.active.domain.ActivePurchase

/**
 * Класс передачи параметров экрана продукта в аналитику событий
 *
 * @param viewModel вьюмодель экрана купонов
 */
internal class CouponScreenParams(private val viewModel: CouponViewModel) : () -> AnalyticsScreenParams {

    override fun invoke(): AnalyticsScreenParams =
        when (val activePurchase = viewModel.dependencies.activePurchaseSource.value.current()) {
            is ActivePurchase.ActiveProductPurchase -> {
                // requireNotNull throws IllegalArgumentException if no product purchase is
                // current, even when the active purchase is a product one.
                val productPurchase = requireNotNull(viewModel.dependencies.productPurchaseSource.value.current())
                val (productType, invoiceId) = productPurchase.type.toAnalyticsProductType() to productPurchase.invoiceId
                AnalyticsScreenParams(productType, invoiceId)
            }
            // Having no active purchase throws IllegalStateException, so no parameters are
            // returned.
            null -> error("Wrong active purchase type")
        }
}
