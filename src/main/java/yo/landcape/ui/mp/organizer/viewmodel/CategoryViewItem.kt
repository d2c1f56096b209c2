/*
 * Holds one organizer category and its landscape items, with JSON round-tripping through toJson
 * and fromJson. copy goes through that JSON, so only the serialized fields (id, title, isNew,
 * expandable, premium, sourceType, items) survive it, plus the four view flags it sets by hand.
 * Other flags such as hidden, stale or timestamp come back at their defaults.
 */
package yo.landcape.ui.mp.organizer.viewmodel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * One category row of the organizer with the landscapes it lists.
 */
class CategoryViewItem(@JvmField val id: String, @JvmField var title: String) {
    @JvmField var items: MutableList<LandscapeItem> = mutableListOf()
    @JvmField var isNew = false
    @JvmField var isPlaceholder = false
    @JvmField var isHeaderClickable = false
    @JvmField var showActions = false
    @JvmField var showCreateLink = false

    /**
     * 0 lays the landscapes out in a two-row grid, any other value in one row.
     */
    @JvmField var sourceType = 1
    var hidden = false
    var stale = false
    var expandable = false
    var expanded = false
    var premium = false
    var timestamp = 0L
    var showDownloads = false
    var isUpdating = false
    var loadThumbnails = true
    var showBadge = false
    var showAdd = false
    var showRestore = false

    val categoryId: String get() = id

    fun getStableId(): Long = id.hashCode().toLong()

    /**
     * A copy holding the same landscape items in a list of its own.
     */
    fun copy(): CategoryViewItem {
        val copy = fromJson(toJson())
        // Replaces the re-parsed items: the copy shares the same LandscapeItem objects, but in a
        // new list, so adding to or removing from one list leaves the other alone.
        copy.items = items.toMutableList()
        copy.isPlaceholder = isPlaceholder
        copy.isHeaderClickable = isHeaderClickable
        copy.showActions = showActions
        copy.showCreateLink = showCreateLink
        return copy
    }

    fun toJson(): String = JsonUtil.toJsonString(JsonObject(LinkedHashMap<String, JsonElement>().apply {
        JsonUtil.setString(this, "id", id)
        JsonUtil.setString(this, "title", title)
        JsonUtil.setBoolean(this, "isNew", isNew)
        JsonUtil.setBoolean(this, "expandable", expandable)
        JsonUtil.setBoolean(this, "premium", premium)
        JsonUtil.setInt(this, "sourceType", sourceType)
        // Each item is turned into text and parsed back into a JsonElement, so it nests as an
        // object and not as a string.
        put("items", JsonArray(items.map { JsonUtil.parse(it.toJson()) }))
    }))

    override fun toString(): String = "CategoryViewItem(id=$id, items=${items.size})"

    companion object {
        @JvmStatic
        fun fromJson(text: String): CategoryViewItem {
            val json = JsonUtil.parse(text)
            // A missing id throws IllegalStateException; a missing title becomes an empty string.
            val item = CategoryViewItem(checkNotNull(JsonUtil.getString(json, "id")), JsonUtil.getString(json, "title", ""))
            item.isNew = JsonUtil.getBoolean(json, "isNew")
            item.expandable = JsonUtil.getBoolean(json, "expandable")
            item.premium = JsonUtil.getBoolean(json, "premium")
            // Defaults to 1, the one-row layout, the same as the field's own default.
            item.sourceType = JsonUtil.getInt(json, "sourceType", 1)
            JsonUtil.getArray(json, "items")?.forEach { item.items.add(LandscapeItem.fromJson(it)) }
            return item
        }
    }
}
