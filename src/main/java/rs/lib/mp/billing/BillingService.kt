/*
 * Declares the contract a billing backend exposes: readiness and connection checks, price lookup,
 * purchase queries with optional consuming, an update signal and a listener hook for purchase
 * results. A companion helper scans a detail list linearly.
 */
package rs.lib.mp.billing

import rs.core.task.Task2

interface BillingService {
    fun requestPurchases(consumeAll: Boolean, callback: ((Boolean, PurchaseResult?) -> Unit)? = null)
    fun getId(): String
    fun getPriceBySku(sku: String): String?
    fun isReady(): Boolean
    fun setListener2(listener: (purchaseResult: rs.lib.mp.billing.PurchaseResult) -> Unit)
    fun getUpdateEvent(): rs.core.event.UnitSignal
    fun queryPurchasesAsync(consume: Boolean): Task2

    fun isServiceConnected(): Boolean

    fun isConnected(): Boolean

    fun getSkuDetails(): List<SkuDetails2>?

    fun getPurchases(): List<PurchaseInfo>
    fun getPurchaseHistory(): List<PurchaseInfo>?

    fun consumePurchases(purchases: ArrayList<Purchase2>)

    companion object SkuLookup {
        /**
         * Returns the index of the entry for [sku] in [list], or -1 if there is none.
         */
        fun indexOfSku(list: List<SkuDetails2>, sku: String): Int {
            for (i in list.indices) {
                // The match is made against currencyCode, which SkuDetails3 backs with its stored
                // sku. The first matching index wins, so later duplicates are never returned.
                if (sku == list[i].currencyCode) {
                    return i
                }
            }
            return -1
        }
    }
}
