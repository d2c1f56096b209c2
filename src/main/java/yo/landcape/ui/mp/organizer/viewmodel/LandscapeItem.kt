/*
 * Describes one landscape tile as the organizer draws it. The category and landscape id are fixed
 * at construction, along with the LandscapeInfo it was read from, and many mutable display flags.
 * Most derived properties read through landscapeInfo and answer false or null while it is unset.
 * toJson and fromJson round-trip only the ids, the titles, the urls, shortId and the selected,
 * locked, trialActive and editable flags; everything else, landscapeInfo included, comes back at
 * its default.
 */
package yo.landcape.ui.mp.organizer.viewmodel

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * One landscape as the organizer shows it: its category, id, the info it was read from and the
 * flags its row is drawn with.
 */
class LandscapeItem(@JvmField val categoryId: String, @JvmField val landscapeId: String) {
    /**
     * Null until the item is matched to its info; most derived flags and customTitle's manifest
     * fallback depend on it.
     */
    @JvmField var landscapeInfo: LandscapeInfo? = null
    @JvmField var title: String? = null
    @JvmField var thumbnailUrl: String? = null
    @JvmField var isSelected = false
    @JvmField var isPlaceholder = false
    var enabled = true
    var editable = true
    var selectable = true
    var locked = false
    var trialActive = false
    var isNew = false
    var recent = false
    var night = false
    var withWater = false
    var downloads: Int? = null
    var modelId: String? = null
    var shortId: String? = null
    /** The landscape's name: its manifest's, unless another is set. */
    var customTitle: String? = null
        get() = field ?: landscapeInfo?.takeIf { it.hasManifest }?.manifest?.name
    var name: String? = null
    var nameVisible = false
    var fileUrl: String? = null
    var date = 0L
    var gridItem = false
    var dimmed = false
    var loaded = false
    var updated = false
    var isFixed = false
    var isDraggable = false

    /**
     * id and category are plain aliases of the constructor ids.
     */
    val id: String get() = landscapeId
    val category: String get() = categoryId

    /**
     * Alias of landscapeInfo: both read and write the same field.
     */
    var info: LandscapeInfo?
        get() = landscapeInfo
        set(value) {
            landscapeInfo = value
        }

    val isNative: Boolean get() = LandscapeInfo.isNative(landscapeId)
    /**
     * Reads false while landscapeInfo is null; the same holds for isUnlocked and isFavorite.
     */
    val isPremium: Boolean get() = landscapeInfo?.isPremium == true
    val isUnlocked: Boolean get() = landscapeInfo?.isRewardedTrial == true
    val hasTitle: Boolean get() = !title.isNullOrEmpty()
    val hasCustomTitle: Boolean get() = customTitle != null
    /**
     * A stored shortId wins; otherwise the short id is parsed from landscapeId on each read.
     */
    val serverId: String get() = shortId ?: LandscapeServer.parseShortId(landscapeId)
    val uri: String? get() = fileUrl

    /** Locked until opened (PhotoItemHolder shows the lock until then). */
    val isLockable: Boolean get() = locked
    /** Opened at least once. */
    val isOpened: Boolean get() = (landscapeInfo?.openCounter ?: 0L) > 0
    /** Unlocked by a rewarded video. */
    val isRewarded: Boolean get() = isUnlocked
    /** Needs a purchase. */
    val isPurchased: Boolean get() = isPremium
    /** Native landscapes are the animated ones. */
    val isAnimated: Boolean get() = isNative
    val isActive: Boolean get() = trialActive
    val isPinned: Boolean get() = isFixed
    val isFavorite: Boolean get() = landscapeInfo?.isLiked == true
    /** The count shown in the tile's status row. */
    val value: Int? get() = downloads

    fun hasManifest(): Boolean = landscapeInfo?.hasManifest == true

    /** Comments are kept per landscape on the landscape server, so only a server landscape (it has a serverId) has them. */
    fun hasComments(): Boolean = LandscapeInfo.isRemote(landscapeId)

    /**
     * Uses a LinkedHashMap so the keys keep this order in the output text.
     */
    fun toJson(): String = JsonUtil.toJsonString(JsonObject(LinkedHashMap<String, JsonElement>().apply {
        JsonUtil.setString(this, "categoryId", categoryId)
        JsonUtil.setString(this, "landscapeId", landscapeId)
        JsonUtil.setString(this, "title", title)
        // Writes the getter's value, so after a round trip the manifest's name is stored as an
        // explicit customTitle.
        JsonUtil.setString(this, "customTitle", customTitle)
        JsonUtil.setString(this, "thumbnailUrl", thumbnailUrl)
        JsonUtil.setString(this, "shortId", shortId)
        JsonUtil.setString(this, "fileUrl", fileUrl)
        JsonUtil.setBoolean(this, "selected", isSelected)
        JsonUtil.setBoolean(this, "locked", locked)
        JsonUtil.setBoolean(this, "trialActive", trialActive)
        JsonUtil.setBoolean(this, "editable", editable)
    }))

    fun serialize(): String = toJson()

    override fun toString(): String = "LandscapeItem(category=$categoryId, id=$landscapeId)"

    companion object {
        @JvmStatic
        fun fromJson(json: String): LandscapeItem = fromJson(JsonUtil.parse(json))

        @JvmStatic
        fun fromJson(json: JsonElement): LandscapeItem {
            val item = LandscapeItem(
                checkNotNull(JsonUtil.getString(json, "categoryId")),
                checkNotNull(JsonUtil.getString(json, "landscapeId"))
            )
            item.title = JsonUtil.getString(json, "title")
            // Assigning customTitle sets the backing field, so the stored name now takes
            // precedence over the manifest's name.
            item.customTitle = JsonUtil.getString(json, "customTitle")
            item.thumbnailUrl = JsonUtil.getString(json, "thumbnailUrl")
            item.shortId = JsonUtil.getString(json, "shortId")
            item.fileUrl = JsonUtil.getString(json, "fileUrl")
            item.isSelected = JsonUtil.getBoolean(json, "selected")
            item.locked = JsonUtil.getBoolean(json, "locked")
            item.trialActive = JsonUtil.getBoolean(json, "trialActive")
            // editable defaults to true when absent, the same as the field; the other flags
            // default to false.
            item.editable = JsonUtil.getBoolean(json, "editable", true)
            return item
        }
    }
}
