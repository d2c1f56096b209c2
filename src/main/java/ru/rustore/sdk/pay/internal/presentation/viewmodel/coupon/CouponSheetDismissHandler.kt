package ru.rustore.sdk.pay.internal.presentation.viewmodel.coupon

/**
 * Обработчик закрытия экрана купонов (активации промокода)
 *
 * @param viewModel вьюмодель экрана купонов
 */
internal class CouponSheetDismissHandler(private val viewModel: CouponViewModel) : (Unit) -> Unit {

    override fun invoke(it: Unit) {
        // If the router has no fragment, or it has no child fragment manager, nothing happens.
        viewModel.dependencies.router.value.fragmentContext.fragment?.childFragmentManager?.popBackStack()
    }
}
