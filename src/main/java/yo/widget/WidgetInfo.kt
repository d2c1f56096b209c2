/*
 * Holds the stored settings of one home screen widget: its id, provider type, location and whether
 * controls are shown. It converts to and from JSON through JsonUtil and copies itself through
 * clone.
 */
package yo.widget

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.core.location.GeoIds

/**
 * Basic widget settings.
 */
class WidgetInfo(widgetId: Int, providerId: Int, locationId: String) : Cloneable {
    @JvmField
    var widgetId: Int = 0
    var providerId: Int = 0
    var locationId: String
    var showControls: Boolean = true
    var targetId: Int = 0
    var scale: Float = 0f

    /**
     * The name the user gave the widget when pinning it (AppWidgetPinner); null when none was given.
     */
    @JvmField
    var name: String? = null

    /**
     * The copy carries the three constructor values plus scale and showControls.
     */
    public override fun clone(): Any {
        val result = WidgetInfo(this.widgetId, this.providerId, this.locationId)
        result.scale = this.scale
        result.showControls = this.showControls
        return result
    }

    fun saveToJson(parent: MutableMap<String, JsonElement>) {
        require("" != GeoIds.normalize(this.locationId)) { "locationId is an empty string" }
        // The id is written as a string, and only id, providerId, locationId and showControls are
        // saved.
        JsonUtil.setString(parent, "id", "" + this.widgetId)
        JsonUtil.setInt(parent, "providerId", this.providerId)
        JsonUtil.setString(parent, "locationId", this.locationId)
        JsonUtil.setBoolean(parent, "showControls", this.showControls)
    }

    override fun toString(): String {
        return "id=" + this.widgetId + ", providerId=" + this.providerId + ", locationId=" + this.locationId
    }

    companion object {
        fun fromJson(json: JsonObject?): WidgetInfo {
            val widgetId = JsonUtil.getInt(json, "id", -1)
            val providerId = JsonUtil.getInt(json, "providerId", -1)
            val locationId = JsonUtil.getString(json, "locationId", "#home") ?: throw IllegalStateException("Required value was null.")
            // When the key is absent, showControls defaults to false for providerId 3 and to true
            // for any other id; for example, providerId 1 gives true.
            val showControls = JsonUtil.getBoolean(json, "showControls", 3 != providerId)

            val r = WidgetInfo(widgetId, providerId, locationId)
            // A null json skips the showControls value read above, so the field keeps its default
            // of true.
            if (json == null) {
                return r
            }
            r.showControls = showControls

            return r
        }
    }

    init {
        this.widgetId = widgetId
        this.providerId = providerId
        this.locationId = locationId
    }
}
