package yo.landcape.ui.mp.organizer.viewmodel

import androidx.lifecycle.ViewModel
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.util.ParamsBundle
import yo.landcape.ui.mp.organizer.OrganizerParams
import yo.landcape.ui.mp.organizer.viewmodel.repository.ViewItemRepository
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The landscape organizer: its categories (from ViewItemRepository), the selected landscape and
 * the result it hands back to whoever opened it. A landscape picked becomes the one of the
 * organizer's location; a locked landscape is not selected: the unlock offer is shown instead.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    private var repository: ViewItemRepository? = null
    private lateinit var params: OrganizerParams
    private val categoriesFlow = Observable<List<CategoryViewItem>?>(null)
    private var selectedItem: LandscapeItem? = null
    private var onUnlockDialogState: ((UnlockDialogState) -> Unit)? = null

    @JvmField val titleText = Observable("")
    @JvmField val currentSection = Observable<CurrentSectionState?>(null)
    @JvmField val notSelectionMode = Observable(true)
    @JvmField val itemStateSignal = FunctionSignal<ItemStateEvent>()
    @JvmField var onCategoryStateChange: ((CategoryStateEvent) -> Unit)? = null
    var onResult: ((LandscapeOrganizerResult) -> Unit)? = null
    /** The repository's category change, as it comes (the TV browse scrolls to it unless silent). */
    var onCategoryStateChanged: ((CategoryChangeEvent) -> Unit)? = null
    /** The categories are listed, after each load. */
    var onCategoriesLoaded: (() -> Unit)? = null
    /** The landscape selected at start is to be brought into view at once. */
    var onScrollToItem: ((ScrollRequest) -> Unit)? = null

    fun getCategoriesFlow(): Observable<List<CategoryViewItem>?> = categoriesFlow

    fun setOnUnlockDialogState(callback: (UnlockDialogState) -> Unit) {
        onUnlockDialogState = callback
    }

    /** Lists the categories; the landscape named in the saved state (else in params) is selected. */
    fun start(params: OrganizerParams, savedState: ParamsBundle?) {
        this.params = params
        val repo = repository ?: ViewItemRepository("LandscapeOrganizer").also { repository = it }
        repo.onCategoryStateChanged = { e ->
            onCategoryStateChanged?.invoke(e)
            onCategoryStateChange?.invoke(CategoryStateEvent(e.categoryId).also {
                it.isUpdated = e.changed
                it.isRemoved = e.removed
            })
        }
        repo.itemChanged.subscribe { c ->
            itemStateSignal.fire(ItemStateEvent(c.position, c.item).also {
                it.isUpdated = c.updated
                it.isRemoved = c.removed
            })
        }
        repo.items.subscribe {
            categoriesFlow.value = it
            onCategoriesLoaded?.invoke()
        }
        repo.setOrganizerParams(params)
        titleText.value = LocalizedStrings.translate("Landscapes")
        repo.loadItems()
        val selectedId = savedState?.getString(KEY_SELECTED) ?: params.locationId
        selectedId?.let { id -> repo.findItemByCondition(id) { true }?.let { select(it); scrollTo(it) } }
    }

    fun onItemClick(index: Int, item: LandscapeItem) {
        if (item.locked) {
            onUnlockDialogState?.invoke(UnlockDialogState(item.landscapeId))
            return
        }
        select(item)
        YoModel.landscapeManager.selectLandscape(params.location.id, item.landscapeId)
        val result = LandscapeOrganizerResult(RESULT_OK)
        result.selectedLandscapeId = item.landscapeId
        onResult?.invoke(result)
    }

    private fun select(item: LandscapeItem) {
        selectedItem?.let { it.isSelected = false; fireItemUpdated(it) }
        item.isSelected = true
        selectedItem = item
        fireItemUpdated(item)
        currentSection.value = CurrentSectionState(item, LandscapeActionsState(false))
    }

    private fun scrollTo(item: LandscapeItem) {
        val category = categoriesFlow.value?.firstOrNull { it.id == item.categoryId } ?: return
        val request = ScrollRequest(category.categoryId, category.items.indexOf(item))
        request.immediate = true
        onScrollToItem?.invoke(request)
    }

    private fun fireItemUpdated(item: LandscapeItem) {
        val category = categoriesFlow.value?.firstOrNull { it.id == item.categoryId } ?: return
        val position = category.items.indexOf(item)
        if (position != -1) itemStateSignal.fire(ItemStateEvent(position, item).also { it.isUpdated = true })
    }

    fun onBackPressed(): Boolean {
        onResult?.invoke(LandscapeOrganizerResult(RESULT_CANCELED))
        return true
    }

    fun saveState(bundle: ParamsBundle) {
        bundle.putString(KEY_SELECTED, selectedItem?.landscapeId)
    }

    fun dispose() {
        repository?.dispose()
        repository = null
        onResult = null
        onCategoryStateChange = null
        onUnlockDialogState = null
        onCategoryStateChanged = null
        onCategoriesLoaded = null
        onScrollToItem = null
    }

    override fun onCleared() {
        dispose()
    }

    companion object {
        private const val KEY_SELECTED = "selectedLandscapeId"
        private const val RESULT_OK = 10
        private const val RESULT_CANCELED = 11

        /** The organizer's launch args: the selected landscape, the location and the modes. */
        @JvmStatic
        fun parseParams(bundle: ParamsBundle): OrganizerParams {
            val params = OrganizerParams()
            params.locationId = bundle.getString(KEY_SELECTED)
            params.resolvedLocationId = bundle.getString("extra_location_id")
            params.discoveryMode = bundle.getBoolean("discovery")
            return params
        }
    }
}
