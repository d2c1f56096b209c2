/*
 * Builds the "Live landscapes" category from the fixed list of built-in landscape ids, turning
 * each known LandscapeInfo into a LandscapeItem with a translated title, an asset thumbnail and
 * lock or trial flags. filter reloads the whole list on every call and keeps it in items, so later
 * change events can find an item's position. A collection observer can fill in a missing thumbnail
 * once the watched landscape shows up in LandscapeInfoCollection, reporting it through
 * changeSignal by index. The companion helpers are shared: RandomLandscapeRepository reuses
 * thumbnailUrlFor.
 */
package yo.landcape.ui.mp.organizer.viewmodel.repository

import rs.core.event.FunctionSignal
import rs.core.event.Observer
import rs.core.file.LocalFiles
import rs.core.locale.LocalizedStrings
import rs.core.now
import rs.core.p
import rs.core.system.DeviceInfo
import yo.landcape.ui.mp.organizer.OrganizerParams
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItemChange
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.DebugOptions

class NativeLandscapeRepository : LandscapeFilter {
    /**
     * Listeners get the index of the item in the latest loaded list together with the item, so the
     * index is only meaningful against that list.
     */
    val changeSignal = FunctionSignal<LandscapeItemChange>()

    private var items: MutableList<LandscapeItem> = mutableListOf()

    private var sourceId: String? = null
    private var sourceName: String? = null

    private var landscapeItem: LandscapeItem? = null

    private val collectionListener = Observer { handleCollectionChange() }

    /**
     * Acts only on landscapeItem and only once its id is present in the collection.
     */
    private fun handleCollectionChange() {
        landscapeItem?.let {
            if (LandscapeInfoCollection.has(it.landscapeId)) {
                // The listener removes itself as soon as the landscape is present, so this update
                // happens at most once per registration.
                LandscapeInfoCollection.onChange.removeListener(collectionListener)
                LandscapeInfoCollection.getOrNull(it.landscapeId)?.let { info ->
                    if (it.thumbnailUrl == null) {
                        it.thumbnailUrl = resolveThumbnailUrl(info)
                        p("NativeLandscapeRepository", "handleCollectionInfoChange: info update for ${it.landscapeId}")
                        val itemIndex = items.indexOf(it)
                        if (itemIndex > -1) {
                            changeSignal.fire(LandscapeItemChange.ofChanged(itemIndex, it))
                        }
                    }
                }
            }
        }
    }

    private fun resolveThumbnailUrl(info: LandscapeInfo): String {
        val landscapeId = checkNotNull(info.id)
        // Only built-in ids have bundled thumbnails, so any other id raises an Error rather than
        // returning a url.
        if (!LandscapeInfo.isNative(landscapeId)) throw Error("NOT supported")
        return thumbnailUrlFor(landscapeId)
    }

    private fun loadItems():MutableList<LandscapeItem> {
        p("NativeLandscapeRepository", "loadItems: started")
        val startedAt = now()
        // One spare slot beyond the id count; ids with no info are skipped, so the list can be
        // shorter than the id list.
        val list = ArrayList<LandscapeItem>(NativeLandscapeIds.IDS.size + 1)
        for (landscapeId in NativeLandscapeIds.IDS) {
            val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: continue
            val title = LocalizedStrings.translate(checkNotNull(info.manifest.name))
            val item = LandscapeItem("native", checkNotNull(info.id))
            item.landscapeInfo = info
            item.title = title
            item.thumbnailUrl = resolveThumbnailUrl(info)
            // An item whose translated name comes out empty is shown but disabled.
            item.enabled = title.isNotEmpty()
            updateItemFlags(item)
            // updateItemFlags must run first, since it sets locked; a locked item is disabled
            // unless DeviceInfo reports logging enabled.
            if (item.locked and !DeviceInfo.isLoggingEnabled()) {
                item.enabled = false
            }
            list.add(item)
        }
        val time = now()
        val elapsed = time - startedAt
        p("NativeLandscapeRepository", "loadItems: finished in $elapsed ms")

        // Kept so handleCollectionChange can look up the item's index later.
        items = list
        return list
    }

    /**
     * Rebuilds the items on each call, then appends one category to the caller's list and returns
     * that same list.
     */
    override fun filter(items: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("native", LocalizedStrings.translate("Live landscapes"))
        val itemList = loadItems()
        category.items.addAll(itemList)
        items.add(category)
        return items
    }

    /**
     * Detaches from the collection and drops all changeSignal listeners; the repository should not
     * be used afterwards.
     */
    fun dispose() {
        LandscapeInfoCollection.onChange.removeListener(collectionListener)
        changeSignal.clear()
    }

    companion object {

        fun thumbnailUrlFor(landscapeId: String): String {
            val shortId = landscapeId.substringAfterLast(".")
            val url = "assets://landscape/thumb/" + shortId + ".jpg"
            if (DeviceInfo.isAvailable()) return url
            return "file://" + LocalFiles.getLocalPath(url)
        }

        /**
         * Returns true when the trial or lock state differs from what the item held before,
         * comparing against the computed values before the debug override is applied.
         */
        fun updateItemFlags(viewItem: LandscapeItem): Boolean {
            val info: LandscapeInfo = viewItem.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            val unlockDisabled = DebugOptions.isLandscapesLockingDisabled
            val lm = YoModel.licenseManager
            // Premium applies only on a free license for a premium landscape that is either not
            // built-in or not covered by allNativeLandscapesAllowed. Example: a premium built-in
            // that is not allowed, with 3 trial days left, gives trialActive true and locked
            // false; with 0 days it is locked.
            val isPremium = lm.isFree &&
                    info.isPremium &&
                    (!info.isNative || !lm.allNativeLandscapesAllowed())
            val trialActive = isPremium && info.trialDaysCounter != 0
            var changed = viewItem.trialActive != trialActive
            viewItem.trialActive = trialActive and !unlockDisabled
            val locked = isPremium && info.trialDaysCounter == 0
            changed = changed or (locked != viewItem.locked)
            viewItem.locked = locked and !unlockDisabled
            return changed
        }
    }

    /**
     * Stores the two location ids from the params; nothing else in this class reads them.
     */
    fun applyParams(params: OrganizerParams) {
        sourceId = params.pendingLocationId
        sourceName = params.resolvedLocationId
    }

}
