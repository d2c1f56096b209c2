/*
 * Holds a commenter token and a display name, set through setters, and turns them into a two-field
 * JSON object. Both fields start as empty strings until they are set.
 */
package yo.landcape.ui.mp.comments.server.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommenterInfo {
    private var commenterToken: String = ""
    private var name: String = ""

    fun setCommenterToken(commenterToken: String) {
        this.commenterToken = commenterToken
    }

    fun setName(name: String) {
        this.name = name
    }

    fun toJsonObject(): JsonObject {

        val map = mapOf(
            "commenterToken" to JsonPrimitive(commenterToken),
            "name" to JsonPrimitive(name)
        )
        return JsonObject(map)
    }

}
