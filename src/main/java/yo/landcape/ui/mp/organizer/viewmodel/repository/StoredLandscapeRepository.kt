package yo.landcape.ui.mp.organizer.viewmodel.repository

import rs.core.event.FunctionSignal
import rs.core.locale.LocalizedStrings
import yo.landcape.ui.mp.organizer.OrganizerParams
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItemChange
import yo.landcape.ui.mp.organizer.viewmodel.repository.filestorage.FileStorage
import yo.landcape.ui.mp.organizer.viewmodel.repository.filestorage.LandscapeRepositoryFactory

/**
 * A category of landscape files kept on the device (the user's own, or the imported ones). The
 * category is added stale and empty; the organizer then lists the files off the main thread
 * (loadAll, each time from the storage as it is then) and fills the category from that list
 * (fillCategory).
 */
open class StoredLandscapeRepository(private val categoryId: String, private val title: String) : LandscapeFilter {
    val changeSignal = FunctionSignal<LandscapeItemChange>()
    var items: List<LandscapeItem> = listOf()
        private set
    private var params: OrganizerParams? = null
    private var current: FileStorage? = null
    // The files' storage as it is at the last listing: a folder may have been picked since the first.
    private val storage: FileStorage get() = current ?: LandscapeRepositoryFactory.createRepository(categoryId).also { current = it }

    override fun filter(items: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem(categoryId, LocalizedStrings.translate(title))
        category.stale = true
        items.add(category)
        return items
    }

    fun setOrganizerParams(params: OrganizerParams) {
        this.params = params
    }

    fun loadAll(): List<LandscapeItem> {
        current = null
        val result = if (storage.isReady) storage.listFiles2() else listOf()
        items = result
        return result
    }

    /** The listed items, the one of the organizer's location selected. */
    fun fillCategory(viewItem: CategoryViewItem) {
        val selectedId = params?.locationId
        for (item in items) {
            item.isSelected = item.landscapeId == selectedId
            viewItem.items.add(item)
        }
    }

    fun findById(landscapeId: String): LandscapeItem? = items.firstOrNull { it.landscapeId == landscapeId }

    fun isStored(landscapeId: String): Boolean = storage.exists(landscapeId)

    fun isDeletable(item: LandscapeItem): Boolean = isStored(item.landscapeId)

    /** Reads the item's landscape info; the change is announced when it is there. */
    fun refreshItem(item: LandscapeItem) {
        storage.load(item) { loaded ->
            val index = items.indexOfFirst { it.landscapeId == item.landscapeId }
            if (loaded != null && index != -1) changeSignal.fire(LandscapeItemChange.ofChanged(index, loaded))
        }
    }

    fun deleteLandscape(item: LandscapeItem, callback: (Boolean) -> Unit) {
        val ok = storage.delete(item)
        val index = items.indexOfFirst { it.landscapeId == item.landscapeId }
        if (ok && index != -1) {
            items = items.filterIndexed { i, _ -> i != index }
            changeSignal.fire(LandscapeItemChange.ofRemoved(index, item))
        }
        callback(ok)
    }
}

object AuthorLandscapeRepository : StoredLandscapeRepository("author", "Author")

object ImportedLandscapeRepository : StoredLandscapeRepository("recent", "Recent")
