/*
 * Builds the category list for the new-landscapes guide and records which groups and landscapes it
 * showed, so they are marked notified only when the guide finishes without being cancelled.
 * loadShowcase fills landscapesLiveData with the result of composeItemList, waiting for the
 * showcase database read if the model is not loaded yet. composeItemList buffers what it listed in
 * pendingChanges, and onGuideFinished applies that buffer. landscapeSelected carries the user's
 * pick to the guide.
 */
package yo.activity.guide

import androidx.lifecycle.ViewModel
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.lib.AppLog
import rs.lib.RsSystemContext
import rs.lib.collections.ItemCallback
import yo.core.options.PrefsStore
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.repository.ShowcaseViewItemRepository
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel

class NewLandscapeViewModel() : ViewModel() {
    /**
     * composeItemList sets this only when it listed something, and applyPendingChanges consumes
     * and clears it. A later compose that finds nothing new leaves the earlier buffer in place.
     */
    private var pendingChanges: PendingChanges? = null
    val landscapesLiveData: Observable<List<CategoryViewItem>?>
    val landscapeSelected: Observable<LandscapeItem?>

    init {
        landscapesLiveData = Observable(null)
        landscapeSelected = Observable(null)
    }

    /**
     * Landscapes are marked before groups, and the buffer is cleared afterwards, so a second call
     * does nothing.
     */
    private fun applyPendingChanges() {
        val changes = pendingChanges ?: return
        markLandscapesNotified(changes.getLandscapes())
        markGroupsNotified(changes.getGroups())
        pendingChanges = null
    }

    /**
     * Passes the callback each landscape in the group whose info is new and not yet notified.
     * Showcase entries with no info record under their resolved photo id are skipped.
     */
    private fun collectNewLandscapes(
        group: GroupModel,
        // output
        items: ItemCallback
    ) {
        val landscapes = group.serverModel.landscapes
        for (showcaseItem in landscapes) {
            val id = showcaseItem.id.toString()
            val photoId = LandscapeServer.resolvePhotoLandscapeId(id)
            val landscapeInfo = LandscapeInfoCollection.getOrNull(photoId) ?: continue
            if (!landscapeInfo.isNew) continue
            if (landscapeInfo.isNotified) continue
            items.call(ShowcaseViewItemRepository.createLandscapeItem("newww", showcaseItem))
        }
    }

    /**
     * Collects what a single composeItemList call showed. The getters return the live lists, so
     * callers append to them in place.
     */
    private class PendingChanges() {
        private val landscapes = ArrayList<LandscapeItem>()
        private val groups = ArrayList<GroupModel>()

        fun getGroups(): MutableList<GroupModel> {
            return groups
        }

        fun getLandscapes(): MutableList<LandscapeItem> {
            return landscapes
        }

        val isBufferEmpty: Boolean
            get() = landscapes.isEmpty() && groups.isEmpty()
    }

    companion object ItemBuilder {
        private fun mapLandscapes(groupId: String, showcaseLandscapes: List<ShowcaseLandscapeModel>): List<LandscapeItem>  {
            val items = ArrayList<LandscapeItem>()
            for( model in showcaseLandscapes) items.add(
                ShowcaseViewItemRepository.createLandscapeItem(groupId, model)
            )
            return items
        }
    }

    private fun markGroupsNotified(
        list: List<GroupModel>
    ) {
        if (list.isEmpty()) return

        val millis = System.currentTimeMillis()
        val showcaseRepo = YoModel.showcaseRepo
        val model = showcaseRepo.showcaseModel
        // Only groups still present in the current showcase model are flagged. The flag is set on
        // the passed group's own local model, and then the whole repository is written
        // asynchronously once.
        for (m in list) {
            val index = model.groups.indexOfFirst { it.groupId == m.groupId }
            if (index == -1) continue
            m.localModel.isNotified = true
        }
        AppLog.logFormattedTagged(
            "NewLandscapeViewModel",
            "updateGroups: items %d in %d ms",
            list.size,
            System.currentTimeMillis() - millis
        )
        showcaseRepo.writeAsync()
    }

    private fun markLandscapesNotified(
        landscapes: List<LandscapeItem>
    ) {
        if (landscapes.isEmpty()) return

        val millis = System.currentTimeMillis()
        for (i in landscapes.indices) {
            val item = landscapes[i]
            // Landscapes without an info record are skipped, and each info that is found is
            // flagged and applied on its own.
            val info = LandscapeInfoCollection.getOrNull(item.landscapeId)
            if (info == null) continue
            info.isNotified = true
            info.apply()
        }
        AppLog.logFormattedTagged(
            "NewLandscapeViewModel",
            "updateLandscapeInfos: items %d in %d ms",
            landscapes.size,
            System.currentTimeMillis() - millis
        )
    }

    /**
     * A group that is new, not notified and non-empty becomes its own category holding all its
     * landscapes. For every other group, only its individually new landscapes are gathered into
     * one shared category, which is placed first. For example, group A (new) and group B (old,
     * with two new landscapes) yield [shared(2), A].
     */
    fun composeItemList(): List<CategoryViewItem> {
        val started = System.currentTimeMillis()

        val result = ArrayList<CategoryViewItem>()
        val categoryTitle = LocalizedStrings.translate("Landscapes")
        val allCategory = CategoryViewItem("newww", categoryTitle)
        allCategory.items = ArrayList()

        val showcaseRepo = YoModel.showcaseRepo
        val model = showcaseRepo.showcaseModel

        val buffer = PendingChanges()
        AppLog.logFormattedTagged(
            "NewLandscapeViewModel",
            "composeItemList: processing %d groups",
            model.groups.size
        )
        var i = 0
        val n = model.groups.size
        while (i < n) {
            val group = model.groups[i]
            val info = group.localModel

            val groupId = group.groupId.toString()
            if (info.isNew
                && !info.isNotified
                && !group.serverModel.landscapes.isEmpty()
            ) {
                val list = mapLandscapes(groupId, group.serverModel.landscapes)
                val categoryTitle2 = LocalizedStrings.translate(group.serverModel.name)
                val category = CategoryViewItem(groupId, categoryTitle2)
                val landscapes = category.items
                landscapes.clear()
                landscapes.addAll(list)
                result.add(category)

                buffer.getGroups().add(group)
            } else {
                val list = ArrayList<LandscapeItem>()
                collectNewLandscapes(
                    group,
                    // output
                    ItemCallback { o: Any? ->
                        val item = o as LandscapeItem
                        // An item already buffered in this call is skipped, using LandscapeItem
                        // equality, so it is neither listed nor buffered twice.
                        if (buffer.getLandscapes().contains(item)) return@ItemCallback
                        list.add(item)
                        buffer.getLandscapes().add(item)
                    }
                )
                if (!list.isEmpty()) {
                    allCategory.items.addAll(list)
                }
            }

            i++
        }
        if (!allCategory.items.isEmpty()) {
            // The shared category is inserted at index 0 so it leads the list, and
            // getSelectedLandscapeId depends on that position.
            result.add(0, allCategory)
        }

        val elapsed = System.currentTimeMillis() - started
        AppLog.logFormattedTagged(
            "NewLandscapeViewModel",
            "composeItemList: finished in %d ms, landscapes=%d, categories %d",
            elapsed,
            allCategory.items.size,
            result.size
        )

        if (!buffer.isBufferEmpty) {
            pendingChanges = buffer
        }
        return result
    }

    /**
     * Returns null for a missing or empty list. When the shared category leads and other
     * categories follow, it returns the first item of the second category; otherwise it returns
     * the first item of the first category. Every category built by composeItemList has at least
     * one item. For example, [shared, A] gives A's first item, and [shared] alone gives the shared
     * category's first item.
     */
    fun getSelectedLandscapeId(): String? {
        val list = landscapesLiveData.value?: return null
        if (list.isEmpty()) return null
        val firstCategory = list[0]
        if (firstCategory.id == "newww" && list.size != 1) {
            return list[1].items[0].landscapeId
        }
        else {
            return firstCategory.items[0].landscapeId
        }
    }

    /**
     * If the showcase is already loaded, the list is composed at once. Otherwise a read is
     * started, and the list is composed when the read-finished event fires.
     */
    fun loadShowcase() {
        val showcaseRepo = YoModel.showcaseRepo
        if (showcaseRepo.showcaseModel.isLoaded) {
            landscapesLiveData.value = composeItemList()
            return
        }
        showcaseRepo.readShowcaseDatabase()
        showcaseRepo.onReadShowcaseFinished.subscribe {
            landscapesLiveData.value = composeItemList()
        }
    }

    fun onGuideFinished(cancelled: Boolean) {
        AppLog.logFormattedTagged(
            "NewLandscapeViewModel",
            "onGuideFinish: cancelled=%b", cancelled
        )
        // This must run on the main thread. A cancelled guide leaves the items unmarked and the
        // notification still pending.
        RsSystemContext.requireInstance().assertMainThread()

        if (cancelled) return

        PrefsStore.setNewLandscapesNotificationPending(false)
        applyPendingChanges()
    }

    fun selectLandscape(landscapeItem: LandscapeItem?) {
        landscapeSelected.value = landscapeItem
    }
}
