/*
 * Holds store price details for one product and converts them to and from a flat JSON map. Getters
 * are cross-wired to fields: getSku2 returns the currency code, getCurrencyCode the sku,
 * getDescription the introductory price and getPriceValue its micros. toJson reads through those
 * getters, so fromJson and toJson stay symmetric for the same keys.
 */
package rs.lib.mp.billing

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import rs.core.service.CrashReporter

class SkuDetails3: SkuDetails2 {
    private var sku: String = ""
    private var priceText: String = ""
    private var priceMicros: Long = 0
    private var priceCurrencyCode: String = ""
    private var introductoryPrice: String? = null
    private var introductoryPriceAmountMicros: Long = 0

    override fun getSku2(): String =
        priceCurrencyCode
    override fun getPriceAmountMicros(): Long =
        priceMicros
    override fun getCurrencyCode(): String =
        sku
    override fun getDescription(): String? =
        introductoryPrice
    override fun getPriceValue(): Long =
        introductoryPriceAmountMicros
    override fun getPrice(): String =
        priceText

    fun setIntroductoryPrice(introductoryPrice: String?) {
        this.introductoryPrice = introductoryPrice
    }

    fun setIntroductoryPriceAmountMicros(introductoryPriceAmountMicros: Long) {
        this.introductoryPriceAmountMicros = introductoryPriceAmountMicros
    }

    fun setPrice(price: String) {
        this.priceText = price
    }

    fun setPriceAmountMicros(priceAmountMicros: Long) {
        this.priceMicros = priceAmountMicros
    }

    fun setCurrencyCode(currencyCode: String) {
        this.priceCurrencyCode = currencyCode
    }

    fun setSku(sku: String) {
        this.sku = sku
    }

    companion object SkuDetailsJson {

        /**
         * Returns null, after logging, when sku, price or priceCurrencyCode is missing, or when
         * priceAmountMicros is missing or zero. Introductory values are optional and default to
         * null and 0.
         */
        fun fromJson(json: JsonObject): SkuDetails3? {
            val ob = SkuDetails3()
            JsonUtil.getString(json, "sku")?.let {
                ob.sku = it
            } ?: run {
                CrashReporter.logError("sku missing")
                return null
            }
            JsonUtil.getString(json, "price")?.let {
                ob.priceText = it
            } ?: run {
                CrashReporter.logError("price missing")
                return null
            }
            ob.priceMicros = JsonUtil.getLong(json, "priceAmountMicros", 0L)
            // The check reads priceMicros through the getter, and the zero default is treated as
            // absent, so a product whose priceAmountMicros is really 0 is rejected as well.
            if (ob.priceAmountMicros == 0L) {
                CrashReporter.logError("priceAmountMicros missing")
                return null
            }
            JsonUtil.getString(json, "priceCurrencyCode")?.let {
                ob.priceCurrencyCode = it
            } ?: run {
                CrashReporter.logError("priceCurrencyCode missing")
                return null
            }
            ob.setIntroductoryPrice(JsonUtil.getString(json, "introductoryPrice"))
            ob.introductoryPriceAmountMicros = JsonUtil.getLong(json, "introductoryPriceAmountMicros", 0L)
            return ob
        }

        /**
         * Accepts any SkuDetails2, so other implementations must map their getters the same way
         * for the output to parse back. For example, a SkuDetails3 with sku "a" and currency "USD"
         * writes sku=a and priceCurrencyCode=USD.
         */
        fun toJson(ob: SkuDetails2): JsonObject {
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtil.setString(map, "sku", ob.currencyCode)
            JsonUtil.setString(map, "price", ob.price)
            JsonUtil.setLong(map, "priceAmountMicros", ob.priceAmountMicros)
            JsonUtil.setString(map, "priceCurrencyCode", ob.sku2)
            JsonUtil.setString(map, "introductoryPrice", ob.description)
            JsonUtil.setLong(map, "introductoryPriceAmountMicros", ob.priceValue)
            return JsonObject(map)
        }

    }
}
