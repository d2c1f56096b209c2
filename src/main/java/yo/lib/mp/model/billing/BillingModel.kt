package yo.lib.mp.model.billing

import rs.core.event.UnitSignal
import rs.lib.mp.billing.Purchase2

/**
 * What billing knows of the user: the subscription purchase the store reports, a temporary
 * unlock, a licence-key coupon. Nothing is paid until a purchase is set; changes go out through
 * onSubscriptionChange on apply().
 */
class BillingModel {
    @JvmField
    val onSubscriptionChange = UnitSignal()

    var purchase: Purchase2? = null
        private set

    private var pendingPurchase: Purchase2? = null
    private var purchaseChanged = false

    var isUnlimitedSubscribed = false

    var isTemporaryUnlocked = false
        set(value) {
            if (field == value) return
            field = value
            onSubscriptionChange.fire()
        }

    var licenseKeyCoupon: String? = null
        set(value) {
            if (field == value) return
            field = value
            onSubscriptionChange.fire()
        }

    /**
     * A coupon the user typed, not yet applied.
     */
    var coupon: String? = null

    var hasUserTriedIntroductorySubscription = false
        private set

    var werePurchasesUpdated = false

    /**
     * The billing service the user chose, or null for the one the build prefers.
     */
    var selectedServiceId: String? = null

    val lifetimeSku = "unlimited_lifetime"

    var yearlySku: String? = null

    var monthlySku: String? = null

    /**
     * Unlimited for a while without a subscription.
     */
    val isTemporaryUnlimitedUser: Boolean
        get() = isTemporaryUnlocked && !isUnlimitedSubscribed

    /**
     * A purchase change waits in the model until applied.
     */
    val isSubscriptionChangePending: Boolean
        get() = purchaseChanged

    fun setPurchase(value: Purchase2?) {
        if (pendingPurchase === value && !purchaseChanged) return
        pendingPurchase = value
        purchaseChanged = pendingPurchase != purchase
    }

    fun setHasUserTriedIntroductorySubscription(value: Boolean) {
        hasUserTriedIntroductorySubscription = value
    }

    fun applyPendingSubscriptionChange() {
        if (!purchaseChanged) return
        purchaseChanged = false
        purchase = pendingPurchase
        isUnlimitedSubscribed = purchase != null
        onSubscriptionChange.fire()
    }

    fun apply() = applyPendingSubscriptionChange()

    companion object {
        /**
         * A store answer with no purchase id names no purchase, so it is never counted as paid.
         */
        fun isDummyPurchase(purchaseId: String): Boolean = purchaseId.isBlank()
    }
}
