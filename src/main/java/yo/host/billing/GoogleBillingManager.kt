/*
 * Connects the app to Google Play Billing through one BillingClient and serves purchases and
 * product details to the app's billing layer. Work that needs a connection goes through startSetup
 * or whenReady, which queue callbacks in mPendingSetupCallbacks until onBillingSetupFinished runs
 * them once. Purchase query results are posted to the app thread, filtered by toVerifiedPurchases
 * and stored by setPurchases, which fires mDataChanged for listeners. ProductQueryTask fetches
 * product or SKU details with whichever API isProductDetailsSupported allows and merges them into
 * mProductDetails or mSkuDetails. productIds must be set through consumePurchases before
 * queryPurchasesAsync reads it.
 */
package yo.host.billing

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import java.io.IOException
import rs.core.App
import rs.core.RsError
import rs.core.context.AppContext
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.service.CrashReporter
import rs.core.task.Task2
import rs.lib.RsSystemContext
import rs.lib.android.billing.BillingFlow
import rs.lib.mp.billing.BillingService
import rs.lib.mp.billing.ProductDetails2
import rs.lib.mp.billing.Purchase2
import rs.lib.mp.billing.PurchaseInfo
import rs.lib.mp.billing.PurchaseResult
import rs.lib.mp.billing.SkuDetails2
import rs.lib.mp.billing.StoreNames
import yo.lib.mp.model.YoModel

/**
 * Registered as the BillingClient's PurchasesUpdatedListener, so results of launched purchase
 * flows come back through onPurchasesUpdated; each instance owns one client and its cached lists.
 */
class GoogleBillingManager : PurchasesUpdatedListener, BillingFlow {
    companion object {
        /**
         * The details string joins the code and the debug message, e.g. response code 6 with
         * message "x" gives "6 (x)".
         */
        private fun toRsError(result: BillingResult): RsError {
            return RsError(
                "error",
                LocalizedStrings.translate("Error"),
                result.responseCode.toString() + " (" + result.debugMessage + ")"
            )
        }
    }

    /**
     * True from startConnection until onBillingSetupFinished, so concurrent startSetup calls share
     * one connection attempt instead of starting several.
     */
    private var mConnecting = false
    /**
     * Set by setPurchases even when the list is null or empty; isConnected reports it, so it means
     * a purchase list has been stored at least once.
     */
    private var mInventoryLoaded = false
    /**
     * lateinit: queryPurchasesAsync reads it and throws UninitializedPropertyAccessException if
     * consumePurchases has not run first.
     */
    lateinit var productIds: ArrayList<String>
    private var mLaunching = false
    /**
     * Fired after each replacement of mPurchases and exposed through getUpdateEvent.
     */
    private val mDataChanged: UnitSignal = UnitSignal()
    /**
     * Callbacks waiting for the connection; the setup listener runs every one of them and then
     * swaps in a new list, so each runs only once.
     */
    private var mPendingSetupCallbacks: ArrayList<SetupCallback> = ArrayList()
    /**
     * Replaced as a whole by setPurchases; holds only purchases that passed signature and state
     * checks.
     */
    private val mPurchases: ArrayList<Purchase2> = ArrayList()
    /**
     * Returned by reference from getSkuDetails, so callers see later merges from ProductQueryTask.
     */
    private val mSkuDetails: ArrayList<SkuDetails2> = ArrayList()
    /**
     * Returned by reference from getPurchaseHistory and updated in place by mergeProductDetails.
     */
    private val mProductDetails: ArrayList<ProductDetailsWrapper> = ArrayList()
    /**
     * Code of the latest setup result; stays -1 until the first connection attempt finishes.
     */
    private var mLastResponseCode: Int = -1
    private val mBillingClient: BillingClient
    private val mStateListener: BillingClientStateListener
    /**
     * Creation time in ms, used to report how long purchase queries took.
     */
    var startTime: Long = 0
        private set

    init {
        Log.d("GoogleBillingManager", "Creating Billing client.")
        // The builder requires enablePendingPurchases; setListener(this) routes completed purchase
        // flows to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(RsSystemContext.requireInstance().appContext)
            .enablePendingPurchases()
            .setListener(this).build()
        mStateListener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode: Int = billingResult.responseCode
                val debugMessage: String = billingResult.debugMessage
                mConnecting = false
                log("Play billing connection finished. Response code: $responseCode, debugMessage: $debugMessage")
                mLastResponseCode = responseCode
                // Every queued callback gets the same result, success or failure alike, and
                // decides for itself what to do with it.
                val n: Int = mPendingSetupCallbacks.size
                for (i in 0 until n) {
                    mPendingSetupCallbacks[i].onSetupFinished(billingResult)
                }
                mPendingSetupCallbacks = ArrayList()
            }

            // Nothing reconnects here; a later startSetup or whenReady finds the client not ready
            // and starts a new connection.
            override fun onBillingServiceDisconnected() {
            }
        }
        startTime = App.currentTimeMillis()
    }


    /**
     * Null input gives null and an empty list gives an empty list. A purchase is kept only if its
     * signature verifies and its state is PURCHASED, so pending ones are dropped. A kept purchase
     * that is not yet acknowledged gets an acknowledgement request, but it is added to the output
     * at once without waiting for that result.
     */
    private fun toVerifiedPurchases(purchasesList: List<Purchase>?): List<Purchase2>? {
        if (purchasesList == null) return null
        val out: MutableList<Purchase2> = ArrayList<Purchase2>()
        val n = purchasesList.size
        for (i in 0..<n) {
            val nativePurchase = purchasesList[i]
            val purchaseData = nativePurchase.originalJson
            val signature = nativePurchase.signature
            // On a bad signature the first sku and the order id are attached to a
            // SecurityException crash report and the item is skipped.
            if (!isSignatureValid(purchaseData, signature)) {
                Log.i(
                    "GoogleBillingManager",
                    "Got a nativePurchase: " + nativePurchase + "; but signature is bad. Skipped."
                )
                CrashReporter.setString("sku", nativePurchase.skus.get(0))
                CrashReporter.setString("orderId", nativePurchase.orderId)
                CrashReporter.recordException(SecurityException("Signature is bad"))
                continue
            } else {
                Log.d("GoogleBillingManager", "Got a verified purchase: $nativePurchase")
            }

            if (nativePurchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!nativePurchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(nativePurchase.purchaseToken)
                        .build()
                    // The acknowledgement result goes to onAcknowledged, which does nothing with
                    // it.
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams) {
                        this.onAcknowledged(
                            it
                        )
                    }
                }
            } else {
                continue
            }

            // The sku is the first product id, so a purchase covering several products is recorded
            // under its first product only.
            val purchase =
                Purchase2(nativePurchase.originalJson, nativePurchase.signature)
            purchase.setServiceId(StoreNames.getPlay())
            val products: List<String> = nativePurchase.products
            purchase.setSku(products.first())
            out.add(purchase)
        }
        return out
    }

    private fun onAcknowledged(result: BillingResult) {
    }

    /**
     * Runs the action at once when connected, otherwise after a successful setup; after a failed
     * setup RunnableSetupCallback drops it.
     */
    private fun whenReady(runnable: Runnable) {
        if (mBillingClient.isReady) {
            runnable.run()
            return
        }
        startSetup(RunnableSetupCallback(runnable))
    }


    /**
     * Needs the sku already in mSkuDetails, filled by a ProductQueryTask on the SkuDetails path;
     * otherwise it stores the sku and list for the crash reporter and throws
     * IllegalStateException. With oldSkuId the flow replaces an existing subscription, passing
     * that value as the old purchase token and charging the prorated price immediately.
     */
    private fun launchSkuPurchase(sku: String, oldSkuId: String?, activity: Activity) {
        Log.d("GoogleBillingManager", "Launching in-app purchase flow. Replace old SKU? ")

        val skuDetailsList = mSkuDetails
        val skuIdx = BillingService.indexOfSku(skuDetailsList, sku)
        if (skuIdx == -1) {
            CrashReporter.setString("skuId", sku)
            CrashReporter.setString("mySkuDetailsList", mSkuDetails.toString())
            throw IllegalStateException("skuId not found in mySkuDetailsList")
        }
        // The cast holds for entries added by mergeSkuDetails, which only inserts SkuProduct.
        val sd = mSkuDetails.get(skuIdx) as SkuProduct
        val billingClient = mBillingClient
        val skuDetails = sd.getSkuDetails()
        val b = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        if (oldSkuId != null) {
            b.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldSkuId)
                    .setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                    .build()
            )
        }
        val flowParams = b.build()
        val result = billingClient.launchBillingFlow(activity, flowParams)

        val responseCode = result.responseCode
        // A failed launch is only sent to the crash reporter; nothing is returned to the caller.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            CrashReporter.setInt("responseCode", responseCode)
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                CrashReporter.setString("cause", "item already owned")
            }
            CrashReporter.recordException(IllegalStateException("launchBillingFlow failed"))
        }
    }

    /**
     * Same launch and failure reporting as launchSkuPurchase, for params already built by
     * launchPurchaseFlow.
     */
    private fun launchBillingFlow2(activity: Activity, flowParams: BillingFlowParams) {
        val result = mBillingClient.launchBillingFlow(activity, flowParams)

        val responseCode = result.responseCode
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            CrashReporter.setInt("responseCode", responseCode)
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                CrashReporter.setString("cause", "item already owned")
            }
            CrashReporter.recordException(IllegalStateException("launchBillingFlow failed"))
        }
    }

    /**
     * When already connected the listener gets a built OK result at once. Otherwise it is queued
     * and a connection starts only if none is in progress, so two quick calls both wait on one
     * connection and both receive its result.
     */
    private fun startSetup(listener: SetupCallback) {
        Log.d("GoogleBillingManager", "Starting setup.")
        if (mBillingClient.isReady) {
            val billingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
            listener.onSetupFinished(billingResult)
            return
        }
        mPendingSetupCallbacks.add(listener)
        if (mConnecting) return
        mConnecting = true
        mBillingClient.startConnection(mStateListener)
    }

    /**
     * Used when ProductDetails is supported: only subscriptions are queried, and the answer goes
     * to onSubscriptionsQueried.
     */
    private fun querySubscriptions(callback: ((List<Purchase2>?, RsError?) -> Unit)?) {
        mBillingClient
            .queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            ) { billingResult: BillingResult, nativePurchases: MutableList<Purchase> ->
                this.onSubscriptionsQueried(callback, billingResult, nativePurchases)
            }
    }

    private fun onSubscriptionsQueried(
        callback: ((List<Purchase2>?, RsError?) -> Unit)?,
        billingResult: BillingResult,
        nativePurchases: MutableList<Purchase>
    ) {
        Log.i(
            "GoogleBillingManager",
            "Querying subscriptions result code: " + billingResult
                .responseCode
        )
        // On OK, verification and storage move to the app thread. SERVICE_DISCONNECTED skips the
        // crash report, but like every other error it still reaches the callback as an RsError.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            App.threadController().post { onSubscriptionsLoaded(nativePurchases, callback) }
            return
        } else if (billingResult.responseCode != BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            Log.e(
                "GoogleBillingManager",
                "Got an error response trying to query subscription purchases"
            )
            CrashReporter.setInt(
                "responseCode",
                billingResult.responseCode
            )
            // Elapsed time since creation, e.g. created at 1000 and now 4500 gives "3500ms".
            CrashReporter.setString(
                "Purchases and subscriptions elapsed time",
                (App.currentTimeMillis()
                        - startTime).toString() + "ms"
            )
            CrashReporter.recordException(RuntimeException("Got an error response trying to query subscription purchases"))
        }

        callback?.invoke(null, toRsError(billingResult))
    }

    /**
     * The callback runs before setPurchases, so during it mPurchases and isConnected still show
     * the previous state.
     */
    private fun onSubscriptionsLoaded(nativePurchases: MutableList<Purchase>, callback: ((List<Purchase2>?, RsError?) -> Unit)?) {
        val purchases = toVerifiedPurchases(nativePurchases)
        callback?.invoke(purchases, null)
        setPurchases(purchases)
    }


    /**
     * With ProductDetails support only subscriptions are queried. Otherwise in-app purchases are
     * queried first, then subscriptions if the feature is supported, and both lists are merged
     * before verification.
     */
    private fun queryInventory(callback: ((List<Purchase2>?, RsError?) -> Unit)?) {
        if (isProductDetailsSupported()) {
            querySubscriptions(callback)
            return
        }
        mBillingClient.queryPurchasesAsync(
            BillingClient.ProductType.INAPP,
            object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(
                    productsBillingResult: BillingResult,
                    productsPurchases: MutableList<Purchase>
                ) {
                    val purchases: MutableList<Purchase> = ArrayList<Purchase>()
                    val elapsedTime = App.currentTimeMillis() - startTime
                    Log.i(
                        "GoogleBillingManager",
                        "Querying purchases elapsed time: " + elapsedTime + "ms"
                    )

                    // Copies the in-app results into purchases on the app thread;
                    // onAllPurchasesLoaded later appends subscriptions to the same list.
                    App.threadController().post { addPurchases(purchases, productsPurchases) }

                    // After an in-app error the callback gets the error and no purchase list is
                    // stored.
                    if (productsBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        callback?.invoke(null, toRsError(productsBillingResult))
                        return
                    }

                    // Are subscriptions supported?
                    if (areSubscriptionsSupported2()) {
                        mBillingClient.queryPurchasesAsync(
                            BillingClient.ProductType.SUBS
                        ) { subPurchaseResult: BillingResult, subPurchases: MutableList<Purchase> ->
                            onSubPurchasesQueried(
                                callback,
                                purchases,
                                subPurchaseResult,
                                subPurchases
                            )
                        }
                    } else {
                        // This path stores the in-app purchases without calling callback.
                        val t = App.threadController()
                        t.post {
                            onInventoryLoaded(purchases)
                        }
                    }
                }

                private fun addPurchases(out: MutableList<Purchase>, list: List<Purchase>) {
                    out.addAll(list)
                }

                private fun onSubPurchasesQueried(
                    callback: ((List<Purchase2>?, RsError?) -> Unit)?,
                    productsPurchases: MutableList<Purchase>,
                    subPurchaseResult: BillingResult,
                    subPurchases: MutableList<Purchase>
                ) {
                    Log.i(
                        "GoogleBillingManager",
                        "Querying subscriptions result code: " + subPurchaseResult
                            .responseCode
                    )
                    // Same handling as onSubscriptionsQueried: OK continues on the app thread,
                    // every other code reaches the callback as an error, and only codes other than
                    // SERVICE_DISCONNECTED are reported.
                    if (subPurchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        App.threadController().post { onAllPurchasesLoaded(productsPurchases, subPurchases, callback) }
                        return
                    } else if (subPurchaseResult.responseCode != BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        Log.e(
                            "GoogleBillingManager",
                            "Got an error response trying to query subscription purchases"
                        )
                        CrashReporter.setInt(
                            "responseCode",
                            subPurchaseResult.responseCode
                        )
                        CrashReporter.setString(
                            "Purchases and subscriptions elapsed time",
                            (App.currentTimeMillis()
                                    - startTime).toString() + "ms"
                        )
                        CrashReporter.recordException(RuntimeException("Got an error response trying to query subscription purchases"))
                    }

                    callback?.invoke(null, toRsError(subPurchaseResult))
                }

                private fun onAllPurchasesLoaded(
                    productsPurchases: MutableList<Purchase>,
                    subPurchases: MutableList<Purchase>,
                    callback: ((List<Purchase2>?, RsError?) -> Unit)?
                ) {
                    // The lists are merged before verification, e.g. 2 in-app and 1 subscription
                    // purchase give 3 candidates.
                    productsPurchases.addAll(subPurchases)
                    val purchases = toVerifiedPurchases(productsPurchases)
                    callback?.invoke(purchases, null)
                    setPurchases(purchases)
                }

                // Stores the verified list and fires mDataChanged through setPurchases.
                private fun onInventoryLoaded(productsPurchases: MutableList<Purchase>) {
                    Log.d("GoogleBillingManager", "Query inventory was successful.")

                    val purchases = toVerifiedPurchases(productsPurchases)
                    setPurchases(purchases)
                }
            })
    }

    /**
     * Upserts by getProductId2: a match is replaced at its index and a new id is appended. For
     * each subscription product the currency of the first offer's first pricing phase is written
     * to the license manager's playCurrency, so the last subscription in the list decides the
     * value. Null input changes nothing.
     */
    private fun mergeProductDetails(list: List<ProductDetails>?) {
        if (list == null) return

        val n = list.size
        for (i in 0..<n) {
            val nativeDetails = list[i]
            val details = ProductDetailsWrapper(nativeDetails)
            val productId = details.getProductId2()
            val productDetailsList = mProductDetails
            val detailsIndex = productDetailsList.withIndex().firstOrNull { it.value.getProductId2() == productId }

            log("productDetails...\n$nativeDetails")
            val offerDetails = nativeDetails.subscriptionOfferDetails
            if (offerDetails != null && offerDetails.isNotEmpty()) {
                val offerDetail = offerDetails[0]
                val pricingPhases = offerDetail.pricingPhases
                // Assumes the first offer has at least one pricing phase; an empty phase list
                // throws IndexOutOfBoundsException.
                val phase = pricingPhases.pricingPhaseList[0]
                val currencyCode = phase.priceCurrencyCode

                log("currencyCode=$currencyCode")

                val playCurrency = YoModel.licenseManager.playCurrency
                playCurrency.value = currencyCode
            }
            if (detailsIndex != null) {
                mProductDetails.set(detailsIndex.index, details)
            } else {
                mProductDetails.add(details)
            }
        }
    }


    /**
     * Null input still marks inventory as loaded and leaves mPurchases empty; listeners are then
     * notified.
     */
    private fun setPurchases(purchases: List<Purchase2>?) {
        setInventoryLoaded(true)
        val outPurchases = mPurchases
        outPurchases.clear()
        if (purchases != null) {
            outPurchases.addAll(purchases)
        }
        mDataChanged.fire()
    }

    /**
     * Upserts by SKU id through BillingService.indexOfSku: an existing SKU is replaced in place
     * and a new one is appended.
     */
    private fun mergeSkuDetails(list: List<SkuDetails>?) {
        // A null list leaves mSkuDetails unchanged.
        if (list == null) return

        val n = list.size
        for (i in 0..<n) {
            val nativeDetails = list[i]
            val details: SkuDetails2 = SkuProduct(nativeDetails)
            val productId = details.getCurrencyCode()
            val skuDetailsList: MutableList<SkuDetails2> = mSkuDetails
            val detailsIndex = BillingService.indexOfSku(skuDetailsList, productId)
            if (detailsIndex != -1) {
                mSkuDetails.set(detailsIndex, details)
            } else {
                mSkuDetails.add(details)
            }
        }
    }

    /**
     * Checks the purchase JSON against its signature with SignatureVerifier; an IOException during
     * verification counts as invalid.
     */
    private fun isSignatureValid(purchaseData: String, signature: String): Boolean {
        val base64PublicKey = "YOUR_PLAY_LICENSE_PUBLIC_KEY"
        if (base64PublicKey.contains("CONSTRUCT_YOUR")) {
            throw RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY")
        }
        try {
            return SignatureVerifier.verifyPurchase(base64PublicKey, purchaseData, signature)
        } catch (e: IOException) {
            Log.e("GoogleBillingManager", "Got an exception trying to validate a purchase: $e")
            return false
        }
    }

    /**
     * Synchronous feature check; any code other than OK is logged and treated as unsupported.
     */
    fun areSubscriptionsSupported2(): Boolean {
        val result = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        val responseCode = result.responseCode
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(
                "GoogleBillingManager",
                "areSubscriptionsSupported() got an error response: $responseCode"
            )
        }
        return responseCode == BillingClient.BillingResponseCode.OK
    }

    fun setInventoryLoaded(loaded: Boolean) {
        mInventoryLoaded = loaded
    }


    /**
     * Builds a new list of StorePurchase wrappers on each call, so callers cannot change
     * mPurchases through it.
     */
    override fun getPurchases(): List<PurchaseInfo> = mPurchases.map(::StorePurchase)

    /** The products to query: the skus of the given sku-only purchases. */
    override fun consumePurchases(purchases: ArrayList<Purchase2>) {
        productIds = purchases.mapTo(ArrayList()) { it.getSku() }
    }

    /**
     * Returns a Play Store subscriptions page address built from skuId and the app's package name,
     * not a price.
     */
    override fun getPriceBySku(skuId: String): String {
        val packageName = AppContext.getContext().packageName
        return "https://play.google.com/store/account/subscriptions?sku=" + skuId + "&package=" + packageName
    }


    /**
     * Adapts the callback: success means no error, the purchase list is discarded, and consumeAll
     * is not used.
     */
    override fun requestPurchases(consumeAll: Boolean, callback: ((Boolean, PurchaseResult?) -> Unit)?) {
        queryPurchases(callback?.let { { purchases, error -> it(error == null, error?.let(::BillingStatus)) } })
    }

    /**
     * Connects first; a failed setup gives the callback an empty list with the error instead of
     * querying.
     */
    private fun queryPurchases(callback: ((List<Purchase2>?, RsError?) -> Unit)?) {
        val setupListener: SetupCallback = object : SetupCallback {
            override fun onSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryInventory(callback)
                    return
                }
                callback?.invoke(emptyList(), toRsError(billingResult))
            }
        }

        startSetup(setupListener)
    }

    /**
     * True once a purchase list has been stored, not when the client is connected.
     */
    override fun isConnected(): Boolean = mInventoryLoaded

    override fun launchPurchaseFlowWithOptions(
        activity: Activity,
        type: Int,
        skuId: String,
        oldSkuId: String?,
        billingType: String,
        errorCallback: Function1<*, *>
    ) {
        // type, billingType and errorCallback are not used; the launch waits for a connection.
        whenReady { launchSkuPurchase(skuId, oldSkuId, activity) }
    }

    /**
     * Answers at once; the purchase service counts as unavailable (isServiceConnected).
     */
    override fun setListener2(listener: (purchaseResult: PurchaseResult) -> Unit) {
        listener(BillingStatus(null))
    }

    override fun isServiceConnected(): Boolean = false

    override fun getUpdateEvent(): UnitSignal = mDataChanged

    override fun getId(): String = StoreNames.getPlay()

    override fun getSkuDetails(): MutableList<SkuDetails2> = mSkuDetails

    override fun isReady(): Boolean = mLaunching

    override fun launchPurchaseFlow(
        activity: Activity,
        productDetails: ProductDetails2,
        offerIndex: Int,
        oldSkuId: String?,
        errorCallback: Function1<*, *>
    ) {
        // Only ProductDetailsWrapper instances are accepted. A product without subscription offers
        // throws IllegalStateException, and an offerIndex out of range throws
        // IndexOutOfBoundsException.
        val product = productDetails as ProductDetailsWrapper
        val nativeDetails = product.nativeDetails
        val offerDetails = nativeDetails.subscriptionOfferDetails
        val offerToken = offerDetails?.get(offerIndex)?.offerToken ?: throw IllegalStateException("Required value was null.")
        val list = listOf<BillingFlowParams.ProductDetailsParams?>(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(nativeDetails)
                .setOfferToken(offerToken)
                .build()
        )
        val b = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(list)
        if (oldSkuId != null) {
            val params = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldSkuId)
                .setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE)
                .build()
            b.setSubscriptionUpdateParams(params)
        }
        // The params are built immediately; only the launch waits for the connection.
        val flowParams = b.build()
        whenReady { launchBillingFlow2(activity, flowParams) }
    }

    override fun onPurchaseResult(intent: Intent?) {
        log("callbackPurchaseFlow(), data=" + intent)
    }

    /**
     * Throws IllegalStateException when the client is disconnected, so callers must run after
     * setup; OK means supported and any other code means not.
     */
    fun isProductDetailsSupported(): Boolean {
        val productResult: BillingResult = mBillingClient.isFeatureSupported("fff")
        val code: Int = productResult.responseCode
        if (code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            throw IllegalStateException("Check failed.")
        }
        return code == BillingClient.BillingResponseCode.OK
    }

    override fun onServiceIntent(intent: Intent) {
    }

    /**
     * The consume flag is not used; the task queries subscription details for productIds, which
     * must already be set.
     */
    override fun queryPurchasesAsync(consume: Boolean): Task2 = ProductQueryTask(
        this,
        BillingClient.ProductType.SUBS,
        this.productIds
    )

    /**
     * On OK the stored list is replaced by the verified purchases of this update only, so
     * purchases loaded by earlier queries drop out of mPurchases; null purchases store an empty
     * list. Cancelled and other codes are only logged and leave the stored list unchanged.
     */
    override fun onPurchasesUpdated(
        result: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            setPurchases(toVerifiedPurchases(purchases))
            return
        } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(
                "GoogleBillingManager",
                "onPurchasesUpdated() - user cancelled the purchase flow - skipping"
            )
        } else {
            Log.w(
                "GoogleBillingManager",
                "onPurchasesUpdated() got unknown resultCode: " + result
                    .responseCode
            )
        }
    }

    /** The products' details, the offers of each with their pricing phases. */
    override fun getPurchaseHistory(): MutableList<ProductDetailsWrapper> = mProductDetails


    /**
     * Receives the result of one setup attempt; startSetup queues these until the connection
     * finishes.
     */
    private interface SetupCallback {
        fun onSetupFinished(billingResult: BillingResult)
    }

    /**
     * Runs the runnable only on an OK setup; any other result drops it without notice.
     */
    private class RunnableSetupCallback(private val runnable: Runnable) : SetupCallback {
        override fun onSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                runnable.run()
            }
        }
    }

    /**
     * Fetches details for productsList of itemType once connected, using ProductDetails when
     * supported and SkuDetails otherwise. Responses are posted to the app thread and merged into
     * the manager's lists before the task ends with done or errorFinish.
     */
    private class ProductQueryTask(private val manager: GoogleBillingManager, private val itemType: String, private val productsList: List<String>) : Task2() {

        private val setupCallback: SetupCallback = object : SetupCallback {
            override fun onSetupFinished(billingResult: BillingResult) {
                // A task cancelled before the connection finishes does nothing more.
                if (isCancelled()) return
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (manager.isProductDetailsSupported()) {
                        queryProductDetails()
                    } else {
                        querySkuDetails()
                    }
                    return
                }
                // The isFinished check keeps a finished task from being finished a second time.
                if (!isFinished()) {
                    errorFinish(toRsError(billingResult))
                }
            }
        }

        /**
         * One Product entry per id, all with the same itemType.
         */
        private fun queryProductDetails() {
            val productList = ArrayList<QueryProductDetailsParams.Product>()
            for (productId in productsList) {
                val param = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(itemType)
                    .build()
                productList.add(param)
            }

            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build()

            manager.mBillingClient.queryProductDetailsAsync(queryProductDetailsParams) { result, list ->
                onProductDetailsResponse(result, list)
            }
        }

        private fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>) {
            // Posting moves the merge onto the app thread, where the manager's lists are read.
            App.threadController().post { onProductDetailsResult(billingResult, productDetailsList) }
        }

        private fun onProductDetailsResult(result: BillingResult, list: List<ProductDetails>?) {
            val responseCode = result.responseCode
            // Cancellation is checked after the response arrives, so a cancelled task drops the
            // results.
            if (this.isCancelled()) return
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                // Only the response code is kept, e.g. code 3 gives details "responseCode=3".
                val error = RsError("error", LocalizedStrings.translate("error"))
                error.details = "responseCode=$responseCode"
                errorFinish(error)
                return
            }

            manager.mergeProductDetails(list)
            if (!isFinished()) {
                done()
            }
        }

        private fun querySkuDetails() {
            val params = SkuDetailsParams.newBuilder()
            // The SkuDetails path handles only subscriptions; any other itemType throws.
            if (itemType != BillingClient.ProductType.SUBS) {
                throw IllegalStateException("Check failed.")
            }
            params.setSkusList(productsList).setType(BillingClient.SkuType.SUBS)
            manager.mBillingClient.querySkuDetailsAsync(params.build()) { result, list ->
                onSkuDetailsResponse(result, list)
            }
        }

        private fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
            App.threadController().post { onSkuDetailsResult(billingResult, skuDetailsList) }
        }

        /**
         * Same steps as onProductDetailsResult, but merges into mSkuDetails and calls done without
         * the isFinished check.
         */
        private fun onSkuDetailsResult(result: BillingResult, list: List<SkuDetails>?) {
            val responseCode = result.responseCode
            if (this.isCancelled()) return
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                val error = RsError("error", LocalizedStrings.translate("error"))
                error.details = "responseCode=$responseCode"
                errorFinish(error)
                return
            }

            manager.mergeSkuDetails(list)
            done()
        }

        /**
         * Starting the task only connects; setupCallback continues with the query once setup
         * finishes.
         */
        override fun doStart() {
            manager.startSetup(setupCallback)
        }
    }
}
