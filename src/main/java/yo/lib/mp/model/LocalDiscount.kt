/*
 * Holds a discount granted inside the app and round-trips it through the options JSON under
 * "localDiscount". readJson and writeJson store the expiration as formatted GMT text and the
 * percent as text. isActive then tests the stored id and expiration against the current GMT time.
 */
package yo.lib.mp.model

import kotlinx.serialization.json.JsonElement
import rs.core.json.JsonUtil
import rs.core.time.TimeUtil

/**
 * A discount granted inside the app (by an app link) rather than by remote config: the yearly
 * product it offers, until its expiration.
 */
class LocalDiscount {
    var yearDiscountId: String? = null
    var expirationGmt: Long = 0L
    var valuePercent: Int = DEFAULT_PERCENT

    /**
     * All three checks must pass: an id is set, the expiration is not NaN, and the current GMT
     * time is still before it.
     */
    val isActive: Boolean
        get() = yearDiscountId != null && !TimeUtil.isNaN(expirationGmt) && TimeUtil.gmtNow() < expirationGmt

    fun readJson(json: JsonElement?) {
        val o = JsonUtil.getObject(json, "localDiscount")
        yearDiscountId = JsonUtil.getString(o, "yearDiscountId")
        expirationGmt = TimeUtil.parseGmt(JsonUtil.getString(o, "expirationGmt"))
        // A missing or non-numeric percent falls back to 40.
        valuePercent = JsonUtil.getString(o, "valuePercent")?.toIntOrNull() ?: DEFAULT_PERCENT
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // Without an id nothing is written, and any existing localDiscount entry in map is left as
        // it is.
        val id = yearDiscountId ?: return
        val o = LinkedHashMap<String, JsonElement>()
        JsonUtil.putString(o, "yearDiscountId", id)
        JsonUtil.putString(o, "expirationGmt", TimeUtil.formatGmt(expirationGmt))
        JsonUtil.putString(o, "valuePercent", valuePercent.toString())
        JsonUtil.putObject(map, "localDiscount", kotlinx.serialization.json.JsonObject(o))
    }

    private companion object {
        const val DEFAULT_PERCENT = 40
    }
}
