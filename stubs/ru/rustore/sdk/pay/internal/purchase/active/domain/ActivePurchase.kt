// Stand-in for the RuStore pay SDK's internals (not the library): declared from the calls of
// the in-tree copies of its pay.internal classes, with only the members they use.
// A source answers with the purchase it was made with.
package ru.rustore.sdk.pay.internal.purchase.active.domain

internal sealed interface ActivePurchase {
    class ActiveProductPurchase : ActivePurchase
}

internal class ActivePurchaseSource(private val purchase: ActivePurchase?) {
    fun current(): ActivePurchase? = purchase

    fun currentPurchase(): ActivePurchase? = purchase
}

internal class GetActivePurchaseUseCase
