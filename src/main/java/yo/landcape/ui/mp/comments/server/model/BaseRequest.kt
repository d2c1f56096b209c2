/*
 * Builds request JSON in two steps: toJson creates an ordered map and hands it to fillJson, which
 * subclasses override to add their own keys after calling super.
 */
package yo.landcape.ui.mp.comments.server.model

import rs.core.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

open class BaseRequest(
    private val commenterToken: String?,
    private val domain: String? = "comments.example"
) {

    fun toJson(): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>().apply { fillJson(this) })

    open fun fillJson(json: MutableMap<String, JsonElement>) {
        // A null token or domain leaves its key out of the JSON; an empty string would still be
        // written.
        commenterToken?.let { JsonUtil.setString(json, "commenterToken", it) }
        domain?.let { JsonUtil.setString(json, "domain", it) }
    }
}
