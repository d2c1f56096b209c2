/*
 * Turns the showcase model from YoModel.showcaseRepo into landscape categories and publishes them
 * through stateSignal as loading, data or error. loadMore drives the load: it reads the cached
 * database or waits for a running update, builds categories on a background task (prepareResults),
 * then finishes on the main thread (updateCategoryLandscapes), which drops items lacking landscape
 * or server info and sets lock and trial state. When a cached model exists, its result is
 * published first and a fresh server load is requested, which triggers one more rebuild. A change
 * in the unlimited license state starts a new loadMore because it alters item locking.
 */
package yo.landcape.ui.mp.organizer.viewmodel.repository

import rs.core.d
import rs.core.event.Observable
import rs.core.now
import rs.core.p
import rs.core.service.CrashReporter
import rs.core.App
import rs.core.task.CoroutineTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.util.ThreadUtil
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.landscape.showcase.ShowcaseModel
import yo.lib.mp.model.options.DebugOptions
import yo.core.AppBuild
import yo.viewmodel.ViewResult
import rs.core.locale.LocalizedStrings

class ShowcaseViewItemRepository : LandscapeFilter {

    /**
     * Holds the last published ViewResult; filter reads it, and loadMore uses its loading state to
     * avoid starting a second load.
     */
    val stateSignal = Observable(ViewResult.ofEmpty())
    /**
     * Cached so onLicenseChange reloads only when this value actually flips.
     */
    private var unlimited = YoModel.licenseManager.isUnlimited
    private val licenseListener = { onLicenseChange() }

    /**
     * Last published category list; cleared when a fresh server load succeeds, before it is
     * rebuilt.
     */
    private var showcaseItems: List<CategoryViewItem> = ArrayList()

    /**
     * Subscribed for the lifetime of the repository; dispose must be called to unsubscribe.
     */
    init {
        val lm = YoModel.licenseManager
        lm.onChange.subscribe(licenseListener)
    }

    private fun getNewLandscapeAgeLimit() = 1000L * 60L * 60L * (24 * 14) // two weeks in milliseconds

    /**
     * New categories come first, and otherwise the order of the snapshot is kept. Example: [A,
     * B(new), C] sorts to [B, A, C].
     */
    private fun compareCategories(original: List<CategoryViewItem>, category1: CategoryViewItem, category2: CategoryViewItem): Int {
        if (category1.isNew && !category2.isNew) return -1
        if (!category1.isNew && category2.isNew) return 1
        return original.indexOf(category1) - original.indexOf(category2)
    }

    private fun prepareResults(model: ShowcaseModel): MutableList<CategoryViewItem> {
        // Runs inside the task's doRun, which must not be on the main thread.
        ThreadUtil.assertNotMainThread()
        p(LOG_TAG, "prepareResults")
        val startedAt = now()

        val categories = ArrayList<CategoryViewItem>(model.groups.size)
        val n = model.groups.size
        for (i in 0 until n) {
            val group = model.groups[i]
            categories.add(createCategory(group))
        }
        // The comparator needs positions from before sorting, so it reads a frozen copy rather
        // than the list being sorted.
        val refCategories = categories.toList()
        categories.sortWith { category1, category2 -> compareCategories(refCategories, category1, category2) };

        val dt = now() - startedAt
        d(LOG_TAG, "prepareResults: finished in $dt ms")
        return categories
    }

    /**
     * Mutates each category in place, replacing its items with only those whose landscape info and
     * server info are both present.
     */
    private fun updateCategoryLandscapes(categories: List<CategoryViewItem>): List<CategoryViewItem> {
        ThreadUtil.assertMainThread()
        val startedAt = now()

        // Each missing-info problem is reported only once per pass
        var landscapeInfoError = false
        var serverInfoError = false
        for (category in categories) {
            val landscapes = ArrayList<LandscapeItem>()
            for (landscape in category.items) {
                val info = LandscapeInfoCollection.getOrNull(landscape.landscapeId)
                if (info == null) {
                    if (!landscapeInfoError) {
                        landscapeInfoError = true
                        CrashReporter.recordException(RuntimeException("LandscapeInfo missing for ${landscape.landscapeId}"))
                    }
                    continue
                }
                if (info.serverInfo == null) {
                    if (!serverInfoError) {
                        serverInfoError = true
                        CrashReporter.recordException(RuntimeException("ServerInfo missing for ${landscape.landscapeId}"))
                    }
                    continue
                }
                // An item counts as recent only inside a category that is not itself new, when its
                // info timestamp is under two weeks old and the info is still marked new.
                landscape.recent = !category.isNew && info.timestamp.let { it != null && now() - it < getNewLandscapeAgeLimit() }
                if (landscape.recent) {
                    landscape.recent = info.isNew
                }
                // Safe to call here because both lookups it needs were just checked for null.
                updateItemAvailability(landscape)
                landscapes.add(landscape)
            }
            category.items = landscapes
        }

        val dt = now() - startedAt
        d(LOG_TAG, "updateCategoryLandscapes: finished in $dt ms")
        return categories
    }

    /**
     * Starts unlocked. It stays unlocked for any non-free license, and otherwise is locked for
     * premium server info unless the debug option disables locking. A locked item in trial mode is
     * unlocked again with trialActive set; trialActive is left unchanged on the paths that return
     * early.
     */
    private fun updateItemAvailability(item: LandscapeItem) {
        val landscapeInfo = LandscapeInfoCollection.getOrNull(item.landscapeId) ?: throw IllegalStateException("Required value was null.")
        val serverInfo = landscapeInfo.serverInfo ?: throw IllegalStateException("Required value was null.")
        item.locked = false

        val unlockingDisabled = DebugOptions.isLandscapesLockingDisabled
        val lm = YoModel.licenseManager
        if (!lm.isFree) return

        item.locked = serverInfo.isPremium && !unlockingDisabled
        if (!item.locked) return
        item.trialActive = landscapeInfo.isTrialMode
        if (item.trialActive) {
            item.locked = false
        }
    }

    private fun createCategory(group: GroupModel): CategoryViewItem {
        val content = mutableListOf<LandscapeItem>()
        val groupId = group.groupId.toString()
        val serverModel = group.serverModel
        val localModel = group.localModel
        val categoryViewItem = CategoryViewItem(groupId, LocalizedStrings.translate(serverModel.name))
        categoryViewItem.expanded = true
        categoryViewItem.premium = serverModel.isPremium

        // Example: a group stored 10 days ago and still marked new is new, with its age saved as
        // timestamp; at 15 days it is not.
        val age = now() - localModel.timestamp
        val landscapeNew = age < getNewLandscapeAgeLimit() && localModel.isNew
        categoryViewItem.isNew = landscapeNew
        if (landscapeNew) categoryViewItem.timestamp = age

        val unlockingDisabled = DebugOptions.isLandscapesLockingDisabled

        for (landscapeModel in serverModel.landscapes) {
            val landscapeItem = createLandscapeItem(groupId, landscapeModel)
            // Debug unlocking or an unlimited license overrides whatever lock state
            // createLandscapeItem left.
            if (unlockingDisabled || unlimited) {
                landscapeItem.locked = false
            }
            content.add(landscapeItem)
        }
        categoryViewItem.items = content
        // Download counts are shown only for group "13" and only when the build flag checked here
        // is false.
        categoryViewItem.showDownloads = "13" == groupId && !AppBuild.isXiaomi
        return categoryViewItem
    }

    /**
     * The model is captured when the task is created, not when it runs. doRun builds the
     * categories off the main thread; doFinish then filters them on the main thread, since
     * updateCategoryLandscapes asserts it is there, and publishes them.
     */
    private fun createPrepareResultsTask(): Task2 {
        val model = YoModel.showcaseRepo.showcaseModel
        val task = object : CoroutineTask(App.taskScope()) {
            val categories: MutableList<CategoryViewItem> = ArrayList()

            override fun doRun() {
                // Cleared first so the list never holds a previous run's categories.
                categories.clear()
                categories.addAll(prepareResults(model))
            }

            override fun doFinish(e: TaskEvent) {
                val updated = updateCategoryLandscapes(categories)
                p(LOG_TAG, "createPrepareResultsTask: finished. Item count ${updated.size}")
                showcaseItems = updated
                stateSignal.value = ViewResult.ofData(updated)
            }
        }
        return task
    }

    /**
     * Only a flip of isUnlimited triggers a reload, since createCategory reads it to unlock items.
     */
    private fun onLicenseChange() {
        p(LOG_TAG, "onLicenseChange")
        val newValue = YoModel.licenseManager.isUnlimited
        if (newValue != unlimited) {
            unlimited = newValue;
            loadMore()
        }
    }

    /**
     * Called after a showcase load finishes. An unloaded model publishes an error, and a loaded
     * one is rebuilt from scratch.
     */
    private fun handleUpdateTaskFinished() {
        val ok = YoModel.showcaseRepo.showcaseModel.isLoaded
        p(LOG_TAG, "handleUpdateTaskFinished: ok=$ok")
        if (ok) {
            showcaseItems = emptyList()
        }
        if (!ok) {
            stateSignal.value = ViewResult.ofError(null)
            return
        }
        createPrepareResultsTask().start()
    }

    fun updateItem(item: LandscapeItem) {
        updateItemAvailability(item)
    }

    /**
     * Only numeric category ids map to showcase groups, so ids such as "native" or "random" return
     * silently. The item's isNew is copied to the group, which is also marked notified, and the
     * group is saved asynchronously.
     */
    fun markGroupSeen(item: CategoryViewItem) {
        ThreadUtil.assertMainThread()
        val showcaseModel = YoModel.showcaseRepo.showcaseModel
        val groupId: Int

        try {
            groupId = Integer.parseInt(item.id)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            return
        }

        val group = showcaseModel.groups.firstOrNull { it.groupId == groupId.toLong() } ?: return
        group.localModel.isNew = item.isNew
        group.localModel.isNotified = true
        YoModel.showcaseRepo.writeGroupAsync(group)
    }

    /**
     * Appends the published categories when there is data. A successful state without data starts
     * loadMore instead, and the caller gets its list unchanged for now.
     */
    override fun filter(items: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        p(LOG_TAG, "composeItemList")
        if (stateSignal.value.hasData) {
            @Suppress("UNCHECKED_CAST")
            (stateSignal.value.data as List<CategoryViewItem>?)?.forEach {
                items.add(it)
            }
        } else if (stateSignal.value.isSuccess) {
            loadMore()
        }

        return items
    }

    /**
     * Stops license updates and drops all stateSignal observers.
     */
    fun dispose() {
        val lm = YoModel.licenseManager
        lm.onChange.unsubscribe(licenseListener)
        stateSignal.clear()
    }

    /**
     * Must run on the main thread. A load already in progress makes this call a no-op, and
     * otherwise the state switches to loading at once.
     */
    fun loadMore() {
        p(LOG_TAG, "loadMore:")
        ThreadUtil.assertMainThread()
        if (stateSignal.value.isLoading) {
            p(LOG_TAG, "loadMore: Already loading")
            return
        }
        stateSignal.value = ViewResult.ofLoading()
        val showcaseRepo = YoModel.showcaseRepo ?: throw IllegalStateException("Required value was null.")
        // A running update is simply awaited; its finish rebuilds the categories.
        if (showcaseRepo.isShowcaseLoading()) {
            p(LOG_TAG, "loadMore: waiting for update task to finish")
            showcaseRepo.onShowcaseLoadFinished.once { handleUpdateTaskFinished() }
            return
        }
        // With a cached model, the cached categories are published first; only after that task
        // finishes is a server load requested, whose finish triggers a second rebuild.
        if (showcaseRepo.showcaseModel.isLoaded) {
            p(LOG_TAG, "loadMore: preparing result from cache")
            val task = createPrepareResultsTask()
            task.onFinishSignal.once {
                showcaseRepo.requestLoadShowcaseTask()
                showcaseRepo.onShowcaseLoadFinished.once { handleUpdateTaskFinished() }
            }
            task.start()
            return
        }

        p(LOG_TAG, "loadMore: loading showcase from DB")
        // Runs after the database read and makes the same choice as above, now that the cache may
        // be filled.
        val onReadShowcaseFinish = {
            if (showcaseRepo.showcaseModel.isLoaded) {
                p(LOG_TAG, "loadMore: preparing result from cache")
                val task = createPrepareResultsTask()
                task.onFinishSignal.once {
                    showcaseRepo.requestLoadShowcaseTask()
                    showcaseRepo.onShowcaseLoadFinished.once { handleUpdateTaskFinished() }
                }
                task.start()
            } else {
                p(LOG_TAG, "loadMore: waiting for update task to finish")
                showcaseRepo.requestLoadShowcaseTask()
                showcaseRepo.onShowcaseLoadFinished.once { handleUpdateTaskFinished() }
            }
        }
        // The listener is attached before the read starts, so the finish is caught even if the
        // read completes within the call.
        showcaseRepo.onReadShowcaseFinished.once { onReadShowcaseFinish() }
        showcaseRepo.readShowcaseDatabase()
    }

    companion object {
        /**
         * Items start disabled, with the landscape id and thumbnail derived from the model id
         * through LandscapeServer. Downloads are filled in only for group "13", and night depends
         * on the model having the night view.
         */
        fun createLandscapeItem(groupId: String, landscapeModel: ShowcaseLandscapeModel): LandscapeItem {
            val modelId = landscapeModel.id.toString()
            val landscapeId = LandscapeServer.resolvePhotoLandscapeId(modelId)
            val item = LandscapeItem(groupId, landscapeId)
            item.modelId = modelId
            item.title = landscapeModel.name
            item.enabled = false
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(modelId)
            if ("13".equals(groupId, ignoreCase = true)) {
                item.downloads = landscapeModel.downloads.toInt()
            }
            item.night = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT)
            item.withWater = landscapeModel.isWithWater
            return item
        }

        private const val LOG_TAG = "LandscapeOrganizer::ShowcaseViewItemRepository"
    }
}
