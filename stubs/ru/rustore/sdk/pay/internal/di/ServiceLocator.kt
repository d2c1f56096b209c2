// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
// Nothing sets the instance in this build: the pay SDK's screens are not rebuilt, so the view
// models that need it refuse to start (RuStorePayClientNotCreated).
package ru.rustore.sdk.pay.internal.di

import ru.rustore.sdk.pay.internal.payment.type.domain.SetPaymentTypeUseCase
import ru.rustore.sdk.pay.internal.presentation.analytics.PaySheetAnalytics
import ru.rustore.sdk.pay.internal.presentation.navigation.PaySheetRouter
import ru.rustore.sdk.pay.internal.presentation.navigation.PurchaseResultRouter
import ru.rustore.sdk.pay.internal.purchase.active.domain.ActivePurchaseSource
import ru.rustore.sdk.pay.internal.purchase.product.domain.ProductPurchaseSource
import ru.rustore.sdk.pay.internal.purchase.product.domain.ProductPurchaseUpdater

internal class ServiceLocator(
    val activePurchaseSource: ActivePurchaseSource,
    val productPurchaseSource: ProductPurchaseSource,
    val productPurchaseUpdater: ProductPurchaseUpdater,
    val purchaseResultRouter: PurchaseResultRouter,
    val setPaymentTypeUseCase: SetPaymentTypeUseCase,
    val router: PaySheetRouter,
    val analytics: PaySheetAnalytics,
) {
    companion object {
        var instance: ServiceLocator? = null
    }
}
