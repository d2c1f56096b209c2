// Stand-in for the RuStore pay SDK (not the library). Billing is not rebuilt: there is no store to
// pay in, so nothing is paid. Products can't be fetched, and every purchase fails, unless a test
// has set the products (setTestProducts) or the purchase (setTestPurchase) its own call answers
// with. The user counts as signed in, so a purchase gets as far as the store, which refuses it.
package ru.rustore.sdk.pay

import android.content.Intent
import androidx.annotation.VisibleForTesting
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.UserAuthorizationStatus

class RuStorePayClient private constructor() {
    private val intentInteractor = IntentInteractor()
    private val productInteractor = ProductInteractor()
    private val purchaseInteractor = PurchaseInteractor()
    private val userInteractor = UserInteractor()

    fun getIntentInteractor() = intentInteractor

    fun getProductInteractor() = productInteractor

    fun getPurchaseInteractor() = purchaseInteractor

    fun getUserInteractor() = userInteractor

    companion object {
        @JvmStatic
        val instance = RuStorePayClient()
    }
}

class IntentInteractor internal constructor() {
    /** No payment runs in another app, so no intent comes back with an answer to read. */
    fun proceedIntent(intent: Intent?) {
    }
}

class ProductInteractor internal constructor() {
    private var testProducts: List<Product>? = null

    /** For tests only: the store's products that later fetches answer with; null takes them back. */
    @VisibleForTesting
    fun setTestProducts(products: List<Product>?) {
        testProducts = products
    }

    fun getProducts(productsId: List<ProductId>): Task<List<Product>> {
        val products = testProducts ?: return Task.failure(RuStoreException("No store to fetch products from"))
        return Task.success(products.filter { it.productId in productsId })
    }
}

class PurchaseInteractor internal constructor() {
    private var testPurchase: ProductPurchaseResult? = null

    /** For tests only: the answer to a later purchase of the same product; null takes it back. */
    @VisibleForTesting
    fun setTestPurchase(result: ProductPurchaseResult?) {
        testPurchase = result
    }

    fun purchase(
        params: ProductPurchaseParams,
        preferredPurchaseType: PreferredPurchaseType,
    ): Task<ProductPurchaseResult> {
        val result = testPurchase
        if (result != null && result.productId == params.productId) return Task.success(result)
        return Task.failure(RuStorePaymentException("Not paid: there is no store to pay in"))
    }
}

class UserInteractor internal constructor() {
    fun getUserAuthorizationStatus(): Task<UserAuthorizationStatus> {
        return Task.success(UserAuthorizationStatus.AUTHORIZED)
    }
}
