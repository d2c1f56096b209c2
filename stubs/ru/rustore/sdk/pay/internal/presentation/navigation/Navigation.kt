// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
package ru.rustore.sdk.pay.internal.presentation.navigation

import androidx.fragment.app.Fragment
import ru.rustore.sdk.pay.internal.purchase.result.domain.PurchaseResult

internal fun interface Navigator {
    fun navigate(fragment: Fragment, action: ShowFragmentAction)
}

internal class ShowFragmentAction(val navigator: Navigator, val fragment: Fragment)

internal class FragmentContext(val fragment: Fragment?)

internal class PaySheetRouter(val navigator: Navigator, val fragmentContext: FragmentContext)

internal fun interface PurchaseResultRouter {
    fun showPurchaseResult(result: PurchaseResult)
}

internal interface NavigationRouter : PurchaseResultRouter {
    fun openRedirect(url: String)
}
