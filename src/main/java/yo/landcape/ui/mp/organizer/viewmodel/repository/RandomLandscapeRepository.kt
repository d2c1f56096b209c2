/*
 * Supplies the "Random" category: one placeholder item with id "#random" whose thumbnail follows
 * the landscape the random controller would show. The thumbnail is a bundled asset for built-in
 * landscapes and a server photo thumbnail for all others. refreshThumbnail updates the thumbnail
 * in place on a category that filter built.
 */
package yo.landcape.ui.mp.organizer.viewmodel.repository

import rs.core.locale.LocalizedStrings
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

class RandomLandscapeRepository : LandscapeFilter {

    /**
     * When set, the category built by filter is flagged as new.
     */
    var highlighted: Boolean = false

    override fun filter(items: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val categoryViewItem = CategoryViewItem("random", LocalizedStrings.translate("Random"))
        if (highlighted) categoryViewItem.isNew = true
        val landscapeItem = LandscapeItem("random", "#random")
        landscapeItem.thumbnailUrl = currentThumbnailUrl()
        categoryViewItem.items = listOf(landscapeItem).toMutableList()
        // Returns a new list and leaves the caller's list unchanged, unlike the other
        // repositories, which append to it.
        return (items + categoryViewItem).toMutableList()
    }

    /**
     * Null when the controller has no id to show, which leaves the tile without a thumbnail.
     */
    private fun currentThumbnailUrl(): String? = currentLandscapeId()?.let {
        // A built-in's thumbnail is the app's own, as an asset url the tile's image loader reads.
        if (NativeLandscapeIds.isNative(it)) NativeLandscapeRepository.thumbnailUrlFor(it).replace("assets://", "file:///android_asset/") else
        LandscapeServer.resolvePhotoThumbnailUrl(LandscapeServer.getShortId(it))
    }

    fun currentLandscapeId(): String? {
        val ctrl = YoModel.landscapeManager.randomController
        val currentLandscapeId = ctrl.currentId
        val nextLandscapeId = ctrl.nextId
        // Once the current landscape has expired and a next one is known, the next one is shown,
        // so the tile matches what will appear.
        return if (ctrl.isCurrentExpired && nextLandscapeId != null) nextLandscapeId else currentLandscapeId
    }

    fun refreshThumbnail(categoryViewItem: CategoryViewItem) {
        // Assumes the category holds at least one item, as the one built by filter does.
        categoryViewItem.items[0].thumbnailUrl = currentThumbnailUrl()
    }
}
