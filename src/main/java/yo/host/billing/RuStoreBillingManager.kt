/*
 * Connects the app's BillingFlow interface to the RuStore payment SDK. queryPurchasesAsync returns
 * a task that loads the products whose ids were set through consumePurchases, then merges them
 * into productDetails. launchPurchaseFlowWithOptions first checks that RuStore is installed and
 * the user is authorized, and shows a dialog if either check fails. Otherwise it runs a purchase
 * task that records the resulting purchase and fires events. consumePurchases must run before a
 * products task starts, because productIds is lateinit. SDK listeners hand task completion back
 * through threadController.post.
 */
package yo.host.billing

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent

import java.util.UUID

import ru.rustore.sdk.core.util.RuStoreUtils
import ru.rustore.sdk.pay.model.DeveloperPayload
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.UserAuthorizationStatus
import ru.rustore.sdk.pay.RuStorePayClient

import rs.core.RsError
import rs.core.log
import rs.core.context.AppContext
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.service.Analytics
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.time.TimeUtil
import rs.lib.android.billing.BillingFlow
import rs.lib.mp.billing.BillingService
import rs.lib.mp.billing.ProductDetails2
import rs.lib.mp.billing.Purchase2
import rs.lib.mp.billing.PurchaseInfo
import rs.lib.mp.billing.PurchaseResult
import rs.lib.mp.billing.SkuDetails2
import rs.lib.mp.billing.StoreNames

import yo.core.AppBuild
import yo.core.StoreType
import yo.lib.mp.model.billing.BillingModel

class RuStoreBillingManager: BillingFlow {
    companion object {
        /**
         * Shared by all instances. While it is true, a purchase launch first checks the RuStore
         * install and the user's authorization; when it is false, those checks are skipped.
         */
        private var authRequired = true
    }

    /**
     * Assigned only by consumePurchases. ProductsTask reads it, so a products task started before
     * that call throws UninitializedPropertyAccessException.
     */
    lateinit var productIds: ArrayList<String>

    /**
     * Becomes true after a successful purchase callback and is reported by isServiceConnected.
     */
    var ready: Boolean = false

    /**
     * ProductsTask.storeProducts updates this list in place, and getSkuDetails returns this same
     * list object.
     */
    val productDetails: MutableList<SkuDetails2> = ArrayList()

    /**
     * Fired after each successful purchase callback; callers reach it through getUpdateEvent.
     */
    val events = UnitSignal()

    override fun isReady(): Boolean = false

    private val purchases: MutableList<Purchase2> = ArrayList()

    override fun getPurchaseHistory(): List<PurchaseInfo> = emptyList()

    /**
     * Wraps every recorded Purchase2 in StorePurchase on each call, so each call builds a new
     * list.
     */
    override fun getPurchases(): List<PurchaseInfo> = purchases.map(::StorePurchase)

    override fun getSkuDetails(): List<SkuDetails2> = productDetails

    override fun getUpdateEvent(): UnitSignal = events

    override fun isServiceConnected(): Boolean = ready

    /** The products to query: the skus of the given sku-only purchases. */
    override fun consumePurchases(purchases: ArrayList<Purchase2>) {
        // Replaces the previous id list rather than adding to it.
        productIds = purchases.mapTo(ArrayList()) { it.getSku() }
    }


    private val supportsPurchase: Boolean = true
    /**
     * Becomes true once a products request succeeds.
     */
    var paymentEnabled = false

    init {
        log("RuStore billingClient initialized")
        TimeUtil.format(TimeUtil.now())
    }

    override fun getId(): String = StoreNames.getRuStore()

    override fun setListener2(listener: (purchaseResult: PurchaseResult) -> Unit) {
    }

    /**
     * Uses the throwable's localized message as the error text; the cast requires the throwable to
     * be an Exception.
     */
    private fun mapError(e: Throwable): RustoreError {
        return RustoreError(e as Exception, e.localizedMessage)
    }

    override fun launchPurchaseFlow(
        activity: Activity,
        productDetails: ProductDetails2,
        requestCode: Int,
        developerPayload: String?,
        errorCallback: Function1<*, *>
    ) {
        TODO("Not yet implemented")
    }

    override fun launchPurchaseFlowWithOptions(
        activity: Activity,
        requestCode: Int,
        skuId: String,
        developerPayload: String?,
        billingType: String,
        callback: Function1<*, *>
    ) {
        // The interface passes an untyped callback, and here it is treated as taking an RsError.
        // It is invoked only when the purchase task ends with an error.
        @Suppress("UNCHECKED_CAST")
        val errorCallback = callback as (RsError?) -> Unit
        if (!authRequired) {
            startPurchase(skuId, errorCallback)
            return
        }
        // If the RuStore app is not installed, the user gets an install dialog and no purchase
        // starts.
        if (!RuStoreUtils.isRuStoreInstalled(AppContext.getContext())) {
            showInstallDialog(activity)
            return
        }
        // The authorization status arrives asynchronously. AUTHORIZED starts the purchase, while
        // UNAUTHORIZED or a failed status query shows the authorization dialog, and in those cases
        // the error callback is not invoked.
        RuStorePayClient.instance.getUserInteractor().getUserAuthorizationStatus()
            .addOnSuccessListener { status ->
                when (status) {
                    UserAuthorizationStatus.AUTHORIZED -> {
                        startPurchase(skuId, errorCallback)
                    }
                    UserAuthorizationStatus.UNAUTHORIZED -> {
                        showAuthDialog(activity)
                    }
                }
            }
            .addOnFailureListener { e ->
                showAuthDialog(activity)
            }
    }

    override fun onPurchaseResult(data: Intent?) {
    }

    override fun onServiceIntent(intent: Intent) {
        log("RuStoreBillingManager.onNewIntent(intent)")
        // Hands the incoming intent to the SDK's intent interactor for processing.
        RuStorePayClient.instance.getIntentInteractor().proceedIntent(intent)
    }

    override fun requestPurchases(consumeAll: Boolean, callback: ((Boolean, PurchaseResult?) -> Unit)?) {
    }

    /**
     * Returns the constant supportsPurchase, which is true.
     */
    override fun isConnected(): Boolean = supportsPurchase

    override fun getPriceBySku(skuId: String): String? = null

    /**
     * The consume flag is ignored, and each call returns a new ProductsTask without starting it.
     */
    override fun queryPurchasesAsync(consume: Boolean): Task2 = ProductsTask()

    private inner class ProductsTask : Task2() {
        override fun doStart() {
            // Converts the stored string ids to SDK ProductId wrappers in their original order.
            val productIds: ArrayList<ProductId> = ArrayList<ProductId>()
            for (productId in this@RuStoreBillingManager.productIds) {
                productIds.add(ProductId(productId))
            }
            // Both listeners post the task's follow-up work through threadController, so
            // storeProducts, done and errorFinish run there. paymentEnabled is set before that
            // post.
            RuStorePayClient.instance.getProductInteractor().getProducts(productIds).addOnSuccessListener { products ->
                paymentEnabled = true
                onApiSuccess()

                threadController.post {
                    storeProducts(products)
                    log("RequestSkuDetailsTask.onSuccess()")
                    done()
                }
            }.addOnFailureListener { throwable ->
                log("RequestSkuDetailsTask.onFailure(), throwable=$throwable")

                // A failed request ends the task with the error built by mapError.
                threadController.post { errorFinish(mapError(throwable)) }
            }
        }

        override fun doFinish(e: TaskEvent) {
        }

        // Merges products by key: when indexOfSku finds the key in productDetails, that entry is
        // replaced; when it returns -1, the product is appended. Repeated queries therefore do not
        // duplicate entries. The key is the value returned by getCurrencyCode.
        private fun storeProducts(products: List<Product>) {
            for (product in products) {
                val details = RuStoreProduct(product)
                val skuId = details.getCurrencyCode()
                val index: Int =
                    BillingService.indexOfSku(productDetails, skuId)
                if (index != -1) {
                    productDetails.set(index, details)
                } else {
                    productDetails.add(details)
                }
            }
        }
    }

    private inner class PurchaseTask(private val productId: String) : Task2() {
        /**
         * A new random UUID for each task, sent as the order id, so every purchase attempt carries
         * its own id.
         */
        private val pendingOrderId: String = UUID.randomUUID().toString()

        override fun doStart() {
            log("PurchaseProductTask, purchaseProduct(), pendingOrderId=$pendingOrderId")
            // The parameters are positional: the product id, the order id and a developer payload
            // holding the build's store value, with the other three slots null.
            val productPurchaseParams =
                ProductPurchaseParams(
                    ProductId(productId),
                    null,
                    OrderId(pendingOrderId),
                    DeveloperPayload("{store=${AppBuild.store}}"),
                    null,
                    null
                )

            RuStorePayClient.instance.getPurchaseInteractor().purchase(productPurchaseParams, PreferredPurchaseType.ONE_STEP)
                .addOnSuccessListener { result: ProductPurchaseResult ->
                    onApiSuccess()
                    log("purchase().onSuccess(), result=$result")
                    // A result that BillingModel.isDummyPurchase accepts is not recorded, but
                    // ready and events are still updated below.
                    if (!BillingModel.isDummyPurchase(result.purchaseId.value)) {
                        val purchase = Purchase2()
                        purchase.setServiceId(StoreNames.getRuStoreNew())
                        // checkNotNull throws IllegalStateException if the result carries no order
                        // id.
                        purchase.setOrderId(checkNotNull(result.orderId).value)
                        purchase.setSku(result.productId.value)
                        purchase.setPurchaseId(result.purchaseId.value)
                        purchase.setPurchaseState(-1)
                        // The analytics event is sent only when the build's store is PLAY_STORE.
                        if (AppBuild.store == StoreType.PLAY_STORE) {
                            Analytics.sendEvent("play_rustore_purchased", null)
                        }
                        purchases.add(purchase)
                    }
                    ready = true
                    events.fire()
                }
                .addOnFailureListener { throwable: Throwable ->
                    if (throwable is RuStorePaymentException.ProductPurchaseCancelled) {
                        // Handle payment cancellation
                        log("Payment cancelled")
                        // A cancellation and a failure both use the code "cancelled" and differ
                        // only in their message.
                        val e = RsError("cancelled", "Payment cancelled")
                        threadController.post {
                            finishCancelled(e)
                        }
                    } else {
                        log("RequestSkuDetailsTask.onFailure(), throwable=$throwable")
                        val e = RsError("cancelled", "Payment failure")
                        threadController.post { finishFailed(e) }
                    }
                }
            // This post is queued right after the purchase request is issued and does not wait for
            // either listener.
            threadController.post {
                finishDone()
            }
        }

        private fun finishCancelled(e: RsError) {
            errorFinish(e)
        }

        private fun finishFailed(e: RsError) {
            errorFinish(e)
        }

        private fun finishDone() {
            done()
        }
    }

    /**
     * Creates and starts a PurchaseTask. The callback is invoked only when the task ends with an
     * error, so successful purchases are reported through events instead.
     */
    private fun startPurchase(productId: String, callback: (RsError?) -> Unit) {
        val task = PurchaseTask(productId)
        task.onFinishCallbackFun = {
            val error = task.error
            if (error != null) {
                callback(error)
            }
        }
        task.start()
    }

    private fun onApiSuccess() {
        log("onApiSuccessResponse()")
    }

    /**
     * The title and message are fixed text; only the button label goes through
     * LocalizedStrings.translate. The button opens RuStore's authorization screen.
     */
    private fun showAuthDialog(activity: Activity) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder
            .setTitle("Авторизуйтесь")
            .setMessage("Пожалуйста, авторизуйтесь в RuStore, затем возвращайтесь в YoWindow, чтобы оформить покупку")
            .setCancelable(true)
            .setPositiveButton(LocalizedStrings.translate("Перейти в RuStore")
            ) { dialog, id -> RuStoreUtils.openRuStoreAuthorization(activity) }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Works like showAuthDialog, but its button opens the RuStore download instructions.
     */
    private fun showInstallDialog(activity: Activity) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder
            .setTitle("Установите RuStore")
            .setMessage("Пожалуйста, установите RuStore, затем возвращайтесь в YoWindow, чтобы оформить покупку")
            .setCancelable(true)
            .setPositiveButton(LocalizedStrings.translate("Скачать RuStore")
            ) { dialog, id -> RuStoreUtils.openRuStoreDownloadInstruction(activity) }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }
}
