package yo.host.billing

import rs.core.RsError
import rs.lib.mp.billing.ProductList
import rs.lib.mp.billing.Purchase2
import rs.lib.mp.billing.PurchaseInfo
import rs.lib.mp.billing.PurchaseResult

/**
 * A store's purchase as its billing service hands it out: the sku, and the order id as the token
 * (the model keeps it as the purchase's order id). Purchase2 holds no purchase time.
 */
class StorePurchase(private val purchase: Purchase2) : PurchaseInfo {
    override fun getProductId3(): String = purchase.getSku()

    override fun getPurchaseTime(): Long = 0

    override fun getToken(): String = purchase.getOrderId()
}

/**
 * A billing service's answer with no products: the error's message as the status, or null.
 */
class BillingStatus(private val error: RsError?) : PurchaseResult {
    override fun getProducts(): ProductList = ProductList { emptyList<Any>() }

    override fun getStatus(): String? = error?.let { it.message ?: it.id }
}
