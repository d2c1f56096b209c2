/*
 * Models one purchase record, built either empty and filled by setters or from raw purchase JSON
 * plus its signature. The JSON constructor and parseSubscription both go through parsePurchase.
 * fillJson writes the same subscription/purchase layout that parseSubscription reads back, so the
 * two round-trip. The raw JSON is kept so serialization and toString can reproduce it unchanged.
 */
package rs.lib.mp.billing

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

class Purchase2 {
    private var serviceId: String? = null
    /**
     * orderId and sku are lateinit. On an instance from the empty constructor, setOrderId and
     * setSku must run before getOrderId, getSku, equals or toString, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var orderId: String
    private lateinit var sku: String
    private var packageName: String? = null
    private var purchaseState = -1
    private var token: String? = null
    /**
     * Starts true, but parsePurchase resets it to false when the JSON lacks the key.
     */
    private var autoRenewing = true
    private var purchaseId: String? = null
    private var originalJson: String? = null
    private var signature: String? = null

    constructor()

    constructor(originalJson: String, signature: String) {
        this.originalJson = originalJson
        this.signature = signature

        val purchase = JsonUtil.parse(originalJson)
        parsePurchase(purchase)
    }

    /**
     * checkNotNull makes a missing orderId or productId throw IllegalStateException, which aborts
     * construction. The token is taken from "token" and falls back to "purchaseToken"; a missing
     * purchaseState is stored as -1.
     */
    private fun parsePurchase(purchase: JsonElement?) {
        setOrderId(checkNotNull(JsonUtil.getString(purchase, "orderId")))
        setSku(checkNotNull(JsonUtil.getString(purchase, "productId")))
        packageName = JsonUtil.getString(purchase, "packageName")
        purchaseState = JsonUtil.getInt(purchase, "purchaseState", -1)
        token = JsonUtil.getString(purchase, "token") ?: JsonUtil.getString(purchase, "purchaseToken")
        purchaseId = JsonUtil.getString(purchase, "purchaseId")
        autoRenewing = JsonUtil.getBoolean(purchase, "autoRenewing", false)
    }

    fun getOrderId(): String {
        return orderId
    }

    fun getPurchaseId(): String? {
        return purchaseId
    }

    fun getToken(): String? {
        return token
    }

    fun getServiceId(): String? {
        return serviceId
    }

    fun getSku(): String {
        return sku
    }

    fun getAutoRenewing(): Boolean {
        return autoRenewing
    }

    /**
     * json: ["subscription":SUBSCRIPTION_OBJECT]
     */
    fun parseSubscription(json: JsonObject) {
        // signature and serviceId are read before the purchase check, so they are replaced even
        // when the subscription holds no purchase, while the purchase fields keep their earlier
        // values.
        val subscription = JsonUtil.findElement(json, "subscription")
        this.signature = JsonUtil.getString(subscription, "signature")
        this.serviceId = JsonUtil.getString(subscription, "serviceId")
        val purchase = JsonUtil.findElement(subscription, "purchase")
        if (purchase != null) {
            parsePurchase(purchase)
        }
        originalJson = JsonUtil.stringify(purchase)
    }

    /**
     * Equality covers sku, order id, auto-renew flag, state, token and purchase id. Signature,
     * service id, package name and raw JSON are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if (other !is Purchase2) {
            return false
        }
        return getSku() == other.getSku() &&
                getOrderId() == other.getOrderId() &&
                autoRenewing == other.autoRenewing &&
                purchaseState == other.purchaseState &&
                token == other.token &&
                purchaseId == other.purchaseId

    }

    override fun hashCode(): Int {
        return (originalJson?.hashCode() ?: 0)
    }

    fun setOrderId(orderId: String) {
        this.orderId = orderId
    }

    fun setPurchaseId(purchaseId: String?) {
        this.purchaseId = purchaseId
    }

    fun setPurchaseState(purchaseState: Int) {
        this.purchaseState = purchaseState
    }

    fun setServiceId(serviceId: String?) {
        this.serviceId = serviceId
    }

    fun setSku(productId: String) {
        this.sku = productId
    }

    fun fillJson(parent: MutableMap<String, JsonElement>) {
        val subscription2 = JsonUtil.obtainMap(parent, "subscription")
        JsonUtil.setString(subscription2, "signature", signature)
        JsonUtil.setString(subscription2, "serviceId", serviceId)
        // Stored raw JSON is re-parsed so every original field is written back. Without it only
        // order id, product id, purchase id and state are emitted, so token and auto-renew flag
        // are lost.
        val purchaseJson = originalJson
        if(purchaseJson != null) {
            subscription2["purchase"] = JsonUtil.parse(purchaseJson)
        } else {
            val purchase = JsonUtil.obtainMap(subscription2, "purchase")
            JsonUtil.setString(purchase, "orderId", getOrderId())
            JsonUtil.setString(purchase, "productId", getSku())
            JsonUtil.setString(purchase, "purchaseId", purchaseId)
            JsonUtil.setInt(purchase, "purchaseState", purchaseState)
        }
    }

    override fun toString(): String {
        var result = "Purchase. sku=" + getSku() + ", purchaseState=" + purchaseState
        val json = originalJson
        if (json != null) {
            result += ", json: $json"
        }
        return result
    }

}
