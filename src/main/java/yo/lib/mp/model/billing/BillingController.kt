/*
 * Chooses a billing service for the current store build, keeps it attached, and copies its
 * purchases into the billing model. start attaches the user's selected service or the preferred
 * one, subscribes to currency and user-origin changes, and then sets isStarted. Services are built
 * through the factory when first requested and cached by id, so later requests for the same id
 * reuse one instance. When the license manager asks for RuStore purchases to be checked in Play,
 * both Play and RuStore services feed onPurchasesUpdated; otherwise only the attached service
 * does. The service getter fails while nothing is attached, so attach must run before anything
 * reads it.
 */
package yo.lib.mp.model.billing

import rs.core.CoreConfig
import rs.core.info
import rs.core.severe
import rs.core.event.UnitSignal
import rs.core.net.NetworkMonitor
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.lib.mp.billing.BillingService
import rs.lib.mp.billing.ProductDetails2
import rs.lib.mp.billing.Purchase2
import rs.lib.mp.billing.PurchaseInfo
import rs.lib.mp.billing.SkuDetails2
import rs.lib.mp.billing.StoreNames
import yo.core.AppBuild
import yo.core.StoreType
import yo.lib.mp.model.YoModel

class BillingController {
    val onStart = UnitSignal()
    private var _service: BillingService? = null
    /**
     * Holds every service created by requestService, keyed by service id. Nothing here removes
     * entries, so a detached service stays cached and comes back as the same instance.
     */
    private var serviceMap: MutableMap<String, BillingService> = LinkedHashMap()
    var isStarted: Boolean = false
        set(value) {
            // onStart fires only on a real change, so a second start does not fire it again.
            if (field == value) {
                return
            }
            field = value
            onStart.fire()
        }

    val model: BillingModel
        get() = YoModel.billingModel

    /**
     * checkNotNull throws IllegalStateException when no service is attached, for example between
     * detach and the next attach.
     */
    val service: BillingService
        get() {
            val result = _service
            checkNotNull(result)
            return result
        }

    /**
     * Runs when a subscribed service reports updated purchases. It writes the current purchase and
     * the introductory-offer flag into the model, then marks purchases as loaded.
     */
    private val onPurchasesUpdated: () -> Unit = {
        if (YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            check(AppBuild.store == StoreType.PLAY_STORE || CoreConfig.testMode)
            val play = requestService(StoreNames.getPlay())
            val ruStore = requestService(StoreNames.getRuStore())
            var purchase: Purchase2? = findPurchase(play)
            val rustorePurchase = findPurchase(ruStore)
            val hasRustorePurchase = rustorePurchase != null
            // A RuStore purchase overrides a Play purchase when both stores report one.
            if (hasRustorePurchase) {
                purchase = rustorePurchase
            }
            if (purchase != null) {
                model.setPurchase(purchase)
            } else if (play.isConnected() && ruStore.isConnected()) {
                model.setPurchase(purchase)
            }
        } else {
            val purchase = findPurchase(service)
            model.setPurchase(purchase)
        }
        var yearlySkuDetails: SkuDetails2? = null
        for (skuDetails in ArrayList(service.getSkuDetails() ?: emptyList())) {
            if (skuDetails.currencyCode == YoModel.billingModel.yearlySku) {
                yearlySkuDetails = skuDetails
                break
            }
        }
        model.setHasUserTriedIntroductorySubscription(
                value = !(yearlySkuDetails?.description != null && yearlySkuDetails?.description != "")
                        && !CoreConfig.testMode)
        model.apply()
        model.werePurchasesUpdated = true
    }

    /**
     * Builds product ids in this order: monthly, yearly, lifetime for RuStore, the sale-year id,
     * and Huawei's extra id. A missing remote value falls back to a default, and an empty string
     * drops that product.
     */
    private fun collectProductIds(): ArrayList<String> {
        val result = ArrayList<String>()
        var monthProductId = YoModel.remoteConfig.getString("month_sku") ?: "unlimited_monthly"
        if (monthProductId != "") result.add(monthProductId)
        var yearProductId: String? = YoModel.remoteConfig.getString("year_sku")

        // The test-mode overrides come before the null check, so an overridden id is never
        // reported as missing.
        if (AppBuild.store == StoreType.RUSTORE && CoreConfig.testMode) {
            yearProductId = "test_day_2"
        }

        if (AppBuild.store == StoreType.APPBAZAR && CoreConfig.testMode) {
            yearProductId = "test_day_16"
        }
        
        // A missing yearly id is reported to the crash reporter, and the code carries on with the
        // default instead of failing.
        if (yearProductId == null) {
            CrashReporter.recordException(IllegalStateException("yearSku is null"))
            yearProductId = "unlimited_yearly"
        }
        if (yearProductId != "") result.add(yearProductId)
        // The plans' ids are kept in the model, where the purchase check and the offer read them.
        model.monthlySku = monthProductId.takeIf { it != "" }
        model.yearlySku = yearProductId.takeIf { it != "" }

        // Reads the attached service, so this needs _service to be set. attach therefore assigns
        // it before calling consumePurchases.
        if (AppBuild.store == StoreType.RUSTORE || service.getId() == StoreNames.getRuStore()) {
            result.add(model.lifetimeSku)
        }

        val saleYearSku: String = YoModel.remoteConfig.getString("sale_year_sku") ?: "yearly_40_off"
        if (saleYearSku != "") result.add(saleYearSku)

        if (AppBuild.store == StoreType.HUAWEI) {
            result.add("one_year_40_off")
        }
        return result
    }

    /**
     * The service's product ids wrapped as purchases carrying only the sku, the form
     * BillingService.consumePurchases takes.
     */
    private fun collectProductPurchases(): ArrayList<Purchase2> {
        return collectProductIds().mapTo(ArrayList()) { Purchase2().apply { setSku(it) } }
    }

    // The last matching purchase in the service's list wins
    private fun findPurchase(service: BillingService): Purchase2? {
        var result: Purchase2? = null
        for (info in service.getPurchases()) {
            val sku = info.productId3
            val purchase = toPurchase(info, service.getId())
            if (sku.contains("monthly") || sku.contains("yearly")
                    || sku == "unlimited_lifetime" && (AppBuild.store == StoreType.PLAY_STORE
                            || AppBuild.store == StoreType.RUSTORE) || sku == "test_inapp_39"
                    || sku == "test_day_2" || sku == "test_day_16"
            ) {
                result = purchase
            }
        }
        return result
    }

    private fun toPurchase(info: PurchaseInfo, serviceId: String): Purchase2 {
        return Purchase2().apply {
            setSku(info.productId3)
            // A null token becomes an empty order id.
            setOrderId(info.token ?: "")
            setServiceId(serviceId)
        }
    }

    /**
     * Unsubscribes only what attach subscribed. In the RuStore-in-Play mode, the subscriptions
     * that start made on Play and RuStore remain. The model is reset before _service is cleared,
     * so a service must still be attached on entry.
     */
    private fun detach() {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            service.getUpdateEvent().unsubscribe(onPurchasesUpdated)
        }
        model.setPurchase(null)
        model.setHasUserTriedIntroductorySubscription(false)
        model.werePurchasesUpdated = false
        model.apply()
        _service = null
    }

    private fun findPreferredServiceId(): String {
        // Play and beta builds prefer Play, except debug builds where Play billing is estimated as
        // blocked. The release-mode branch comes before the Huawei check, so a Huawei release
        // build gets the RuStore id.
        return if (AppBuild.store == StoreType.PLAY_STORE || AppBuild.store == StoreType.BETA) {
            if (YoModel.licenseManager.isPlayBillingBlockedEstimation() && AppBuild.isDebugMode) {
                StoreNames.getRuStore()
            } else {
                StoreNames.getPlay()
            }
        } else if (AppBuild.isReleaseMode()) {
            StoreNames.getRuStore()
        } else if (AppBuild.store == StoreType.HUAWEI) {
            StoreNames.getHuawei()
        } else {
            StoreNames.getPlay()
        }
    }

    internal fun onPlayCurrencyRubChange(value: String?) {
        // The value is only logged; the switch itself depends only on findPreferredServiceId.
        info("onPlayCurrencyRubChange(), value=$value, preferred serviceId=${findPreferredServiceId()}")
        updateService()
    }

    internal fun onUserOriginChange() {
        updateService()
    }

    private fun requestService(id: String): BillingService {
        return serviceMap[id] ?: run {
            // The factory must be set, or checkNotNull throws on the first request for a new id.
            checkNotNull(YoModel.billingServiceFactory).createBillingService(id).apply {
                serviceMap.put(id, this)
            }
        }
    }


    private fun updateService() {
        // Switches services only when the user has not chosen one and the preferred id differs
        // from the attached one. It reads service, so a service must already be attached.
        if (model.selectedServiceId == null) {
            val preferredId = findPreferredServiceId()
            if (service.getId() != preferredId) {
                detach()
                attach(preferredId)
            }
        }
    }

    fun attach(serviceId: String) {
        // The service is fetched before detaching, so re-attaching the same id reuses the cached
        // instance.
        val service = requestService(serviceId)
        if (isServiceAttached) {
            detach()
        }

        _service = service
        service.consumePurchases(collectProductPurchases())
        // Purchases count as loaded right away if the service is already connected.
        model.werePurchasesUpdated = service.isConnected()
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            service.getUpdateEvent().subscribe(onPurchasesUpdated)
        }
    }

    val isDiscountStillGranted: Boolean
        get() {
            // No history for the sale product counts as still granted; a single offer counts as
            // used. History entries carry offers when they are product details too.
            val details = service.getPurchaseHistory()?.filterIsInstance<ProductDetails2>()
                ?.firstOrNull { it.getProductId2() == "yearly_40_off" } ?: return true
            // checkNotNull throws if the sale product's details carry no offers.
            val offers = checkNotNull(details.getOffers())
            if (offers.size == 1) return false
            // With several offers, the discount is granted only when the first offer's status is
            // "intro".
            return offers[0].status == "intro"
        }

    val isServiceAttached: Boolean
        get() {
            return _service != null
        }

    fun openSubscriptionPage(subscription: Purchase2) {
        // The value looked up by sku is opened as a URL, and checkNotNull throws when the service
        // has none.
        val priceId = service.getPriceBySku(subscription.getSku())
        checkNotNull(priceId)
        DeviceInfo.openUrl(priceId)
    }

    fun requestPurchases(isTest: Boolean) {
        // Does nothing when offline.
        if (!NetworkMonitor.isConnected()) return
        if (YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            check(AppBuild.store == StoreType.PLAY_STORE || CoreConfig.testMode)
            val playService = requestService(StoreNames.getPlay())
            val ruStoreService = requestService(StoreNames.getRuStore())
            val ruStoreNewService = requestService(StoreNames.getRuStoreNew())
            playService.requestPurchases(isTest)
            // The RuStore services are queried only inside the listener, and only for test
            // requests or when RuStore reports no service connection.
            ruStoreService.setListener2 {
                if (isTest || !ruStoreService.isServiceConnected()) {
                    ruStoreService.requestPurchases(isTest)
                    ruStoreNewService.requestPurchases(isTest)
                }
            }
        } else {
            service.setListener2 {
                val isPurchaseServiceAvailable = service.isServiceConnected()
                // The first argument is true for test requests or when the service reports no
                // connection; load errors are only logged.
                service.requestPurchases(isTest || !isPurchaseServiceAvailable
                ) { _, error ->
                    if (error != null) {
                        severe("Purchases load error: ${error.status}")
                    }
                }

                // When RuStore is attached, the RuStoreNew service gets the same request with the
                // same flag and error logging.
                if (service.getId() == StoreNames.getRuStore()) {
                    requestService(StoreNames.getRuStoreNew()).requestPurchases(isTest || !isPurchaseServiceAvailable
                    ) { _, error ->
                        if (error != null) {
                            severe("Purchases load error: ${error.status}")
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes the task to the callback instead of returning it. In RuStore-in-Play mode the
     * callback runs from RuStore's listener, after the Play query and, when added, the RuStore
     * query are in the composite task.
     */
    fun requestSkuDetailsTask(isTest: Boolean, callback: (Task2) -> Unit) {
        if (!YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            callback(service.queryPurchasesAsync(isTest))
        } else {
            val task = CompositeTask()
            val playService = requestService(StoreNames.getPlay())
            val ruStoreService = requestService(StoreNames.getRuStore())
            // Product ids are handed over before each query, following the same order attach uses.
            playService.consumePurchases(collectProductPurchases())
            task.add(playService.queryPurchasesAsync(isTest))
            ruStoreService.setListener2 {
                if (isTest || !ruStoreService.isServiceConnected()) {
                        ruStoreService.consumePurchases(collectProductPurchases())
                        task.add(ruStoreService.queryPurchasesAsync(isTest))
                    }
                callback(task)
            }
        }
    }

    fun start() {
        // A service chosen by the user takes priority over the preferred one.
        attach(model.selectedServiceId ?: findPreferredServiceId())
        if (YoModel.licenseManager.toCheckRustorePurchasesInPlay) {
            requestService(StoreNames.getPlay()).getUpdateEvent().subscribe(onPurchasesUpdated)
            requestService(StoreNames.getRuStore()).getUpdateEvent().subscribe(onPurchasesUpdated)
        }
        // When the service reports no connection, this requests purchases and starts the sku task.
        // When it is connected on a Play build, it queries the Play service directly.
        service.setListener2 {
            if (!service.isServiceConnected()) {
                requestPurchases(false)
                requestSkuDetailsTask(false) { newTask -> newTask.start() }
            } else if (AppBuild.store == StoreType.PLAY_STORE) {
                val playService = requestService(StoreNames.getPlay())
                playService.requestPurchases(false)
                playService.consumePurchases(collectProductPurchases())
                val task = playService.queryPurchasesAsync(false)
                task.start()
            }
        }
        YoModel.licenseManager.playCurrency.subscribe(::onPlayCurrencyRubChange)
        YoModel.licenseManager.onUserOriginChange.subscribe(::onUserOriginChange)
        // Set last, so onStart listeners see the service attached and subscriptions in place.
        isStarted = true
    }
}
