// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
package ru.rustore.sdk.pay.internal.presentation.viewmodel.coupon

import androidx.lifecycle.ViewModel
import ru.rustore.sdk.pay.internal.presentation.analytics.PaySheetAnalytics
import ru.rustore.sdk.pay.internal.presentation.navigation.PaySheetRouter
import ru.rustore.sdk.pay.internal.purchase.active.domain.ActivePurchaseSource
import ru.rustore.sdk.pay.internal.purchase.product.domain.ProductPurchaseSource
import ru.rustore.sdk.reactive.subject.BehaviorSubject

class Coupon

class CouponId

internal sealed interface CouponEffect {
    object ConnectionError : CouponEffect

    object ContentError : CouponEffect
}

/** Nothing in this tree shows the coupon sheet, so its effects go nowhere. */
internal class CouponEffects {
    fun send(effect: CouponEffect) {
    }
}

internal class CouponDependencies(
    val analytics: Lazy<PaySheetAnalytics>,
    val activePurchaseSource: Lazy<ActivePurchaseSource>,
    val productPurchaseSource: Lazy<ProductPurchaseSource>,
    val router: Lazy<PaySheetRouter>,
)

internal class CouponViewModel(val dependencies: CouponDependencies) : ViewModel() {
    val screenParams = lazy(CouponScreenParams(this))
    val stateStore = BehaviorSubject<CouponState>(CouponState.Idle)
    val effects = CouponEffects()
}
