/*
 * Keeps the organizer's list of landscape categories and the edits made to them, built from a
 * fixed set of loaders keyed by category name. loadItems runs the loaders in registration order,
 * each loader's filter taking the list built so far, and publishes the result through items. After
 * that, single categories are refreshed by reloadCategoryItems, which starts a task whose finish
 * step swaps in a refilled copy of the category and reports through onCategoryStateChanged.
 * Changes from the author, recent and native loaders reach itemChanged through the listeners
 * subscribed in init. setOrganizerParams must run before loadItems or any reload, and dispose
 * drops the listeners at the end.
 */
package yo.landcape.ui.mp.organizer.viewmodel.repository

import rs.core.App
import rs.core.CoreConfig
import rs.core.log
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.task.CoroutineTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.util.ThreadUtil
import yo.core.AppBuild
import yo.landcape.ui.mp.organizer.OrganizerParams
import yo.landcape.ui.mp.organizer.viewmodel.CategoryChangeEvent
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItemChange
import yo.lib.mp.model.landscape.LandscapeServer
import yo.viewmodel.ViewResult

class ViewItemRepository(clientTag: String) {
    private lateinit var landscapeOrganizerParams: OrganizerParams

    /**
     * Holds null until loadItems or a showcase result first sets it. After that it is the display
     * list that findItemByCondition, addRecentCategory and the reload tasks read and change.
     */
    val items: Observable<List<CategoryViewItem>?> = Observable(null)
    /**
     * Loading states are ignored. A finished result with null data counts as an empty list, so it
     * is merged only while items is still null.
     */
    private val showcaseListener = { it: ViewResult? ->
        checkNotNull(it)
        if (!it.isLoading) {
            @Suppress("UNCHECKED_CAST")
            val categories = it.data as List<CategoryViewItem>? ?: listOf()
            // an empty result does not replace categories that are already shown
            if (!(categories.isEmpty() && items.value != null)) {
                mergeCategories(categories)
            }
        }
    }
    /**
     * Each change is first mirrored onto the matching native entry, then applied to the author
     * category itself.
     */
    private val authorListener = { it: LandscapeItemChange? ->
        checkNotNull(it)
        updateNativeItem(it)
        applyItemChange(it)
    }
    private val recentListener = { it: LandscapeItemChange? ->
        checkNotNull(it)
        updateNativeItem(it)
        applyItemChange(it)
    }
    /**
     * Native changes already carry native indices, so they are forwarded unchanged.
     */
    private val nativeListener = { it: LandscapeItemChange? ->
        checkNotNull(it)
        itemChanged.fire(it)
    }
    /**
     * Lookup of the current view item by category id. A reload task replaces the entry with a
     * refilled copy, so callers should not keep old references.
     */
    val categories = HashMap<String, CategoryViewItem>()
    private val categoryLoaders = HashMap<String, LandscapeFilter>()
    /**
     * Keys in display order. compareCategories and loadItems rely on it, and only init adds to it.
     */
    private val categoryOrder = ArrayList<String>()
    /**
     * create_landscape has a place in the order but no loader, so loadItems adds this shared item
     * for it.
     */
    private val createItem by lazy { CategoryViewItem("create_landscape", LocalizedStrings.translate("Create landscape from your photo")) }
    private val currentItem by lazy { CategoryViewItem("current", "") }
    /**
     * Must be set before a reload task finishes or refreshRandom sees a changed thumbnail, since
     * both call it directly.
     */
    lateinit var onCategoryStateChanged: (CategoryChangeEvent) -> Unit
    @JvmField
    var itemChanged = FunctionSignal<LandscapeItemChange>()
    private val logTag = "$clientTag::ViewItemRepository"

    /**
     * Registration order is display order: native, then create_landscape when allowed, random,
     * near, author, recent, showcaseRepo. On a TV, create_landscape, random, author
     * and recent stay out of the order, but their loaders remain registered for lookups by key.
     */
    init {
        ThreadUtil.assertThread()
        DeviceInfo.isTv()
        val nativeRepository = NativeLandscapeRepository()
        registerLoader("native", nativeRepository, true)
        // Subscribed right after registration, so native changes reach itemChanged from
        // construction on.
        nativeRepository.changeSignal.subscribe(nativeListener)
        if (!DeviceInfo.isTv() && AppBuild.isUserLandscapesSupported()) {
            categoryOrder.add("create_landscape")
        }
        registerLoader("random", RandomLandscapeRepository(), !DeviceInfo.isTv())
        registerLoader("near", LocationLandscapeRepository(), true)
        registerLoader("author", AuthorLandscapeRepository, DeviceInfo.isTv().not() && AppBuild.isUserLandscapesSupported())
        AuthorLandscapeRepository.changeSignal.subscribe(authorListener)
        registerLoader("recent", ImportedLandscapeRepository, DeviceInfo.isTv().not() && AppBuild.isUserLandscapesSupported())
        ImportedLandscapeRepository.changeSignal.subscribe(recentListener)
        val showcaseRepo = ShowcaseViewItemRepository()
        registerLoader("showcaseRepo", showcaseRepo, true)
        // Showcase categories come in through this listener rather than through loadItems alone.
        showcaseRepo.stateSignal.subscribe(showcaseListener)
    }

    fun getCategoryItem(category: String): CategoryViewItem? {
        return categories[category]
    }

    private fun findLoader(loaderId: String): LandscapeFilter? {
        return categoryLoaders[loaderId]
    }

    /**
     * Keeps every shown category that is neither hidden nor the banner, then adds the incoming
     * ones after them and indexes them by id. The list is a new object, so the old list stays
     * unchanged for anyone holding it.
     */
    private fun mergeCategories(categories: List<CategoryViewItem>) {
        val currentViewItems = items.value ?: listOf()
        val viewItems = ArrayList<CategoryViewItem>(categories.size + 5)
        for (viewItem in currentViewItems) {
            if (viewItem.hidden || viewItem.id == "banner") continue
            viewItems.add(viewItem)
        }
        for (viewItem in categories) {
            this.categories[viewItem.id] = viewItem
            viewItems.add(viewItem)
        }
        this.items.value = viewItems
    }

    /**
     * Only author and recent can be loaded one by one. Any other key is reported and gives null,
     * which makes the reload task stop without an event.
     */
    private fun loadCategoryItems(category:String): List<LandscapeItem>? {
        log(logTag, "loadCategoryItems: $category")
        val result: List<LandscapeItem>?
        if (category == "author") {
            val loader = checkNotNull(findLoader("author")) as AuthorLandscapeRepository
            result = loader.loadAll()
        } else if (category == "recent") {
            val loader = checkNotNull(findLoader("recent")) as ImportedLandscapeRepository
            result = loader.loadAll()
        } else {
            CrashReporter.reportException(Exception("loadCategoryItems NOT implemented for $category"))
            return null
        }
        return result
    }

    /**
     * Ids in categoryOrder sort by their index, and they come before ids not in it. Two unknown
     * ids compare equal. For example, with the order native, random, near, author, recent,
     * showcaseRepo, recent (4) against near (2) gives 2, so near comes first.
     */
    private fun compareCategories(cat1: CategoryViewItem, cat2: CategoryViewItem): Int {
        val m1 = categoryOrder.indexOf(cat1.id) >= 0
        val m2 = categoryOrder.indexOf(cat2.id) >= 0
        if (m1 && m2) return categoryOrder.indexOf(cat1.id) - categoryOrder.indexOf(cat2.id)
        if (m2) return 1
        if (m1) return -1
        return 0
    }

    private fun sortCategories(categories: List<CategoryViewItem>): List<CategoryViewItem> {
        val myCategories = categories.toMutableList()
        // sortWith keeps the existing order of elements that compare equal, so categories not in
        // categoryOrder keep their relative order at the end.
        myCategories.sortWith{ c1: CategoryViewItem, c2: CategoryViewItem -> compareCategories(c1, c2) }
        return myCategories
    }

    /**
     * Refreshes the random category and notifies when its first thumbnail changed.
     */
    private fun refreshRandom() {
        val category = checkNotNull(categories["random"])
        // Throws if the random category is missing or empty, because the first item is read both
        // before and after the refresh.
        val url1 = category.items[0].thumbnailUrl
        val loader = checkNotNull(findLoader("random")) as RandomLandscapeRepository
        loader.refreshThumbnail(category)
        val url2 = category.items[0].thumbnailUrl
        if (url1 != url2) {
            val changeEvent = CategoryChangeEvent("random")
            changeEvent.changed = true
            onCategoryStateChanged(changeEvent)
        }
    }

    /**
     * Does nothing if recent already exists. It is only added when not on a TV, and then
     * items.value must already be loaded. It starts stale and empty until the reload fills it.
     */
    private fun addRecentCategory() {
        var recentCat = getCategoryItem("recent")
        if (recentCat != null) return
        recentCat = CategoryViewItem("recent", LocalizedStrings.translate("Recent"))
        recentCat.items.clear()
        // The stale flag is set at once so observers can show the new category as waiting for
        // data.
        if (DeviceInfo.isTv().not()) recentCat.stale = true
        if(DeviceInfo.isTv().not()) {
            this.categories[recentCat.id] = recentCat
            @Suppress("UNCHECKED_CAST")
            val items = checkNotNull(this.items.value) as MutableList<CategoryViewItem>
            items.add(recentCat)
            this.items.value = this.sortCategories(items)
        }
    }

    /**
     * Starts a task that reloads the category items.
     */
    private fun startReloadTask(category:String): Task2? {
        val categoryItem = getCategoryItem(category)
        // In strict mode a missing category is a hard error. Otherwise it is reported, and null
        // tells the caller that no task started.
        if (CoreConfig.strict && categoryItem == null) throw IllegalStateException("Category item missing")
        if (categoryItem == null) {
            CrashReporter.reportException(IllegalStateException("Category item missing"))
            return null
        }
        val scope = App.taskScope()
        val task: Task2 = object : CoroutineTask(scope) {
            private var changeEvent: CategoryChangeEvent? = null
            // Loads only to decide the outcome. The category copy is filled later from the
            // loader's own state in doFinish. Author is never marked removed, so an empty author
            // category stays shown.
            override fun doRun() {
                log(logTag, "startReloadTask: doRun")
                val items = loadCategoryItems(category) ?: return
                log(logTag, "startReloadTask: ${items.size} items loaded in category $category")
                changeEvent = CategoryChangeEvent(category).apply {
                    if (categoryItem.id != "author") {
                        removed = items.isEmpty()
                    }
                    if (!removed) {
                        changed = true
                    }
                }
            }

            // With no event (the load gave null), nothing changes. Otherwise a cleared copy of the
            // category is refilled, stored under its key and marked expandable above two items.
            // For example, three recent items give expandable true, while zero recent items give
            // removed, so the category leaves both the map and the display list.
            override fun doFinish(event: TaskEvent) {
                val changeEvent = changeEvent ?: return
                categoryItem.stale = false
                val newCategoryItem = categoryItem.copy()
                newCategoryItem.items.clear()
                updateCategoryViewItem(newCategoryItem)
                categories[category] = newCategoryItem
                newCategoryItem.expandable = newCategoryItem.items.size > 2
                @Suppress("UNCHECKED_CAST")
                val viewItems = items.value as MutableList<CategoryViewItem>? ?: return

                if (!changeEvent.removed) {
                    val index = viewItems.indexOfFirst { it.id == category}
                    if (index != -1) {
                        // The display list is changed in place and items is not reassigned.
                        // Observers learn of the change through onCategoryStateChanged.
                        viewItems[index] = newCategoryItem
                    }
                } else {
                    categories.remove(category)
                    viewItems.remove(categoryItem)
                }

                onCategoryStateChanged(changeEvent)
            }
        }
        task.start()
        return task
    }

    /**
     * Needs landscapeOrganizerParams to be set for recent. An empty recent loader leaves the copy
     * empty, and a missing author loader does the same for author.
     */
    private fun updateCategoryViewItem(viewItem: CategoryViewItem) {
        ThreadUtil.assertThread()
        log(logTag, "updateCategoryViewItem: " + viewItem.id)
        val category = viewItem.id
        if (category=="author") {
            (findLoader("author") as AuthorLandscapeRepository?)?.let {
                it.fillCategory(viewItem)
                return
            }
        } else if (category=="recent") {
            val loader = checkNotNull(findLoader("recent")) as ImportedLandscapeRepository
            if (!loader.items.isEmpty()) {
                loader.fillCategory(viewItem)
                if (landscapeOrganizerParams.locationId != null) {
                    // The entry matching the organizer's location id is marked as selected in the
                    // refilled category.
                    val item = viewItem.items.firstOrNull { it.landscapeId == landscapeOrganizerParams.locationId }
                    item?.isSelected = true
                }
                return
            }
        }
        else {
            CrashReporter.reportException(Exception("reloadCategoryItems NOT implemented for ${viewItem.id}"))
            return
        }
    }

    /**
     * A native entry with the same landscape id is announced at its native index, using the native
     * item itself, but carrying the flags of the incoming change. The native list is not changed
     * here.
     */
    private fun updateNativeItem(it: LandscapeItemChange) {
        val item = it.item
        val nativeCategory = categories["native"] ?: return
        val index = nativeCategory.items.indexOfFirst { it.isNative && it.landscapeId == item.landscapeId }
        if (index != -1) {
            val updatedItem = nativeCategory.items[index]
            val nativeChange = LandscapeItemChange(index, updatedItem, it.updated, it.removed)
            itemChanged.fire(nativeChange)
        }
    }

    /**
     * The item's category is the category key. updated wins over removed, and an unknown category
     * returns before itemChanged fires.
     */
    private fun applyItemChange(it: LandscapeItemChange) {
        if (it.updated) {
            val category = categories[it.item.categoryId] ?: return
            val index = category.items.indexOfFirst { it1 -> it1.landscapeId == it.item.landscapeId }
            if (index != -1) {
                category.items[index] = it.item
            }
        } else if (it.removed) {
            val category = categories[it.item.categoryId] ?: return
            val index = category.items.indexOfFirst { it1 -> it1.landscapeId == it.item.landscapeId }
            if (index != -1) {
                category.items.removeAt(index)
            }
        }
        itemChanged.fire(it)
    }

    /**
     * The loader stays reachable by key even when addToOrder is false. That case only keeps it out
     * of the display order.
     */
    private fun registerLoader(key: String, loader: LandscapeFilter, addToOrder: Boolean) {
        categoryLoaders[key] = loader
        if (addToOrder) categoryOrder.add(key)
    }

    private fun createRandomItem(landscapeId: String): LandscapeItem {
        val item = LandscapeItem("random", landscapeId)
        val shortId = LandscapeServer.parseShortId(landscapeId)
        item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
        item.editable = false
        item.shortId = shortId
        return item
    }

    /**
     * Gives the first item in list order that has the id and also passes condition.
     */
    private fun findItem(list: List<LandscapeItem>, landscapeId: String, condition: (LandscapeItem)-> Boolean): LandscapeItem? {
        return list.firstOrNull { it.landscapeId == landscapeId && condition(it) }
    }

    /**
     * Author items come from the repository, so they are found even when the author category is
     * not shown.
     */
    fun getItem(categoryId: String, landscapeId: String): LandscapeItem? {
        val isAuthor = categoryId == "author"
        if (isAuthor) {
            val repository = findLoader("author") as AuthorLandscapeRepository?
            return repository?.findById(landscapeId)
        }
        val category = this.categories[categoryId] ?: return null
        return category.items.firstOrNull { it.landscapeId == landscapeId }
    }

    /**
     * Requires items to be loaded. The search follows display order, so the first matching
     * category wins.
     */
    fun findItemByCondition(landscapeId: String, condition: (LandscapeItem)->Boolean): LandscapeItem? {
        val categories = checkNotNull(items.value)
        for (i in categories.indices) {
            val category = categories[i]
            val item = findItem(category.items, landscapeId, condition)
            if (item != null) return item
        }
        return null
    }

    fun getShowcaseRepo(): ShowcaseViewItemRepository {
        return checkNotNull(findLoader("showcaseRepo")) as ShowcaseViewItemRepository
    }

    /**
     * Showcase is loading now
     */
    fun isShowcaseLoading(): Boolean {
        // Without a showcase loader this returns false rather than throwing.
        val loader = findLoader("showcaseRepo") as ShowcaseViewItemRepository? ?: return false
        val state = loader.stateSignal.value as ViewResult?
        return state != null && state.isLoading
    }

    /**
     * Only author and recent items can be selected. Any other category throws, even when its
     * loader exists.
     */
    fun selectItem(item: LandscapeItem) {
        val isAuthor = item.categoryId == "author"
        if (isAuthor) {
            val repository = findLoader("author") as AuthorLandscapeRepository?
            repository?.refreshItem(item)
            return
        }
        val isRecent = item.categoryId == "recent"
        if (isRecent) {
            val repository = findLoader("recent") as ImportedLandscapeRepository?
            repository?.refreshItem(item)
            return
        }
        throw IllegalStateException("Not supported")
    }

    /**
     * Each loader's filter receives the list built so far and returns the next list, so later
     * loaders can add to or change earlier output. Keys without a loader add a fixed item unless
     * the organizer is editable. The categories are indexed, stale ones and author ones holding an
     * updated item are reloaded, and only then is items published.
     */
    fun loadItems() {
        ThreadUtil.assertThread()
        val t = App.currentTimeMs()
        var list = ArrayList<CategoryViewItem>()
        for (loaderName in categoryOrder) {
            val loader = categoryLoaders[loaderName]
            if (loader != null) {
                list = ArrayList<CategoryViewItem>(loader.filter(list))
            }
            if (loader == null) {
                if (landscapeOrganizerParams.editable) continue
                if (loaderName == "create_landscape") {
                    list.add(createItem)
                } else if (loaderName == "current") {
                    list.add(currentItem)
                }
            }
        }
        val n = list.size
        for (i in 0 until n) {
            val item = list[i]
            if ("banner" != item.id) {
                categories[item.id] = item
            }
            // During the first load, items is still null here. reloadCategoryItems then skips
            // marking the category stale, but it still starts the task.
            if (item.stale || (item.id == "author" && item.items.firstOrNull { it.updated } != null)) {
                reloadCategoryItems(item.id)
            }
        }
        log(logTag, "loadItems: finished in ${App.currentTimeMs() - t} ms")
        items.value = list
    }

    fun onLandscapesDeletedFromCategory(category: String, items: List<LandscapeItem>) {
        log(logTag, "onLandscapesDeletedFromCategory: cat=$category, count=${items.size}")
        reloadCategoryItems(category)
    }

    /**
     * Random is refreshed in place and returns no task. A missing recent category is created
     * first, which requires items to be loaded and the device not to be a TV. Otherwise the lookup
     * in startReloadTask fails.
     */
    fun reloadCategoryItems(category: String): Task2? {
        log(logTag, "reloadCategoryItems: $category")
        ThreadUtil.assertThread()
        if ("random" == category) {
            refreshRandom()
            return null
        }
        var categoryViewItem = getCategoryItem(category)
        if (categoryViewItem == null && "recent" == category) {
            addRecentCategory()
        }
        // Uses the value looked up before addRecentCategory, so a newly added recent category
        // skips this step. It already starts stale.
        if (categoryViewItem != null && categoryViewItem.items.isEmpty() && this.items.value != null) {
            categoryViewItem.stale = true
            // The stale flag was set in place on the shared item, so items is set again to the
            // same list.
            items.value = items.value
        }
        return startReloadTask(category)
    }

    /**
     * Must run before loadItems and before any reload of recent, since both read this lateinit
     * field. Throws if the params have no location.
     */
    fun setOrganizerParams(landscapeOrganizerParams: OrganizerParams) {
        this.landscapeOrganizerParams = landscapeOrganizerParams
        val nativeRepository = findLoader("native") as NativeLandscapeRepository?
        nativeRepository?.applyParams(landscapeOrganizerParams)
        val authorRepository = findLoader("author") as AuthorLandscapeRepository?
        authorRepository?.setOrganizerParams(landscapeOrganizerParams)
        val importedLandscapeRepository = findLoader("recent") as ImportedLandscapeRepository?
        importedLandscapeRepository?.setOrganizerParams(landscapeOrganizerParams)

        val randomLandscapeRepository = findLoader("random") as RandomLandscapeRepository?
        randomLandscapeRepository?.highlighted = landscapeOrganizerParams.fallbackLocationId == "#random"

        val locationRepository = findLoader("near") as LocationLandscapeRepository?
        locationRepository?.setLocationInfo(checkNotNull(landscapeOrganizerParams.location))
    }

    /**
     * Looks the item up in the showcase loader's current data. If that category or item is
     * missing, it returns quietly.
     */
    fun refreshShowcaseItem(category: String, landscapeId: String) {
        val loader = findLoader("showcaseRepo")
        if (loader is ShowcaseViewItemRepository) {
            val viewResult = loader.stateSignal.value
            @Suppress("UNCHECKED_CAST")
            val viewItems = viewResult.data as List<CategoryViewItem>?
            val viewItem = viewItems?.firstOrNull { it.id == category } ?: return
            val item = viewItem.items.firstOrNull { it.landscapeId == landscapeId } ?: return
            loader.updateItem(item)
        }
    }

    /**
     * Throws if item.info is null. For author and recent items, the answer is the loader's
     * isDeletable. Every other case gives false.
     */
    fun tryAddItem(item: LandscapeItem): Boolean {
        val info = checkNotNull(item.info)
        info.localPath
        if (item.categoryId == "author") {
            val repository = this.categoryLoaders["author"]
            if (repository is AuthorLandscapeRepository) {
                return repository.isDeletable(item)
            }
        }
        if (item.categoryId == "recent") {
            val repository = this.categoryLoaders["recent"]
            if (repository is ImportedLandscapeRepository) {
                return repository.isDeletable(item)
            }
        }
        return false
    }

    /**
     * Author is checked before recent, so a landscape stored in both is reported as author.
     */
    fun findCategoryForLandscape(landscapeId: String): String? {
        (findLoader("author") as AuthorLandscapeRepository?)?.let {
            if (it.isStored(landscapeId)) return "author"
        }
        (findLoader("recent") as ImportedLandscapeRepository?)?.let {
            if (it.isStored(landscapeId)) return "recent"
        }
        log(logTag, "Could not find category for $landscapeId")
        return null
    }

    /**
     * Disposes the showcase and native loaders and unsubscribes the showcase, author and recent
     * listeners. After that it removes all observers of itemChanged and items.
     */
    fun dispose() {
        val showcaseRepository = findLoader("showcaseRepo") as ShowcaseViewItemRepository?
        showcaseRepository?.stateSignal?.unsubscribe(showcaseListener)
        showcaseRepository?.dispose()

        val author = findLoader("author") as AuthorLandscapeRepository?
        author?.changeSignal?.unsubscribe(authorListener)

        val recent = findLoader("recent") as ImportedLandscapeRepository?
        recent?.changeSignal?.unsubscribe(recentListener)

        val nativeRepository = findLoader("native") as NativeLandscapeRepository?
        nativeRepository?.dispose()

        itemChanged.removeAll()
        items.removeAll()
    }

    /**
     * Builds a new item each time from the random loader's current id. The result is not editable
     * and is not kept in the random category.
     */
    fun getRandomItem(): LandscapeItem? {
        val loader = checkNotNull(findLoader("random")) as RandomLandscapeRepository
        val id = loader.currentLandscapeId() ?: return null
        return createRandomItem(id)
    }

}
