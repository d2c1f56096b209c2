package yo.landcape.ui.mp.organizer.viewmodel

import androidx.lifecycle.ViewModel
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.time.RsTimer
import rs.core.locale.LocalizedStrings
import rs.core.util.ParamsBundle
import yo.landcape.ui.mp.organizer.OrganizerParams
import yo.landcape.ui.mp.organizer.controller.LandscapeArgsFactory
import yo.landcape.ui.mp.organizer.viewmodel.repository.AuthorLandscapeRepository
import yo.landcape.ui.mp.organizer.viewmodel.repository.ImportedLandscapeRepository
import yo.landcape.ui.mp.organizer.viewmodel.repository.ViewItemRepository
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.viewmodel.ActivityResult
import yo.viewmodel.Flag
import yo.viewmodel.ScreenState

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
    @set:JvmName("assignOnResult")
    var onResult: ((LandscapeOrganizerResult) -> Unit)? = null
    /** The repository's category change, as it comes (the TV browse scrolls to it unless silent). */
    var onCategoryStateChanged: ((CategoryChangeEvent) -> Unit)? = null
    /** The categories are listed, after each load. */
    var onCategoriesLoaded: (() -> Unit)? = null
    /** The landscape selected at start is to be brought into view at once. */
    var onScrollToItem: ((ScrollRequest) -> Unit)? = null

    /**
     * A category's "more" asks the host to open that category's own screen, with the category's
     * params (its "categoryItem").
     */
    val resultEvent = FunctionSignal<ParamsBundle?>()

    /**
     * Once the organizer has handed back a result (and is hidden), it is kept for a quick reopen;
     * after DISPOSE_DELAY_MS without one this timer asks the host to drop it.
     */
    private val disposeTimer = RsTimer(DISPOSE_DELAY_MS, 1)
    private var onDisposeTimeTick: (() -> Unit)? = null

    fun getCategoriesFlow(): Observable<List<CategoryViewItem>?> = categoriesFlow

    fun setOnResult(callback: (LandscapeOrganizerResult) -> Unit) {
        onResult = callback
    }

    fun setOnDisposeTimeTick(callback: () -> Unit) {
        onDisposeTimeTick = callback
        disposeTimer.tickEvent.removeAll()
        disposeTimer.tickEvent.add { onDisposeTimeTick?.invoke() }
    }

    /** Whether params would build another organizer than the current one. */
    fun isParamsChanged(params: OrganizerParams): Boolean {
        if (!this::params.isInitialized) return true
        val current = this.params
        return current.locationId != params.locationId ||
            current.resolvedLocationId != params.resolvedLocationId ||
            current.discoveryMode != params.discoveryMode
    }

    /** The organizer opens again (kept or still open) with new params: its items reload. */
    fun updateOrganizerParams(params: OrganizerParams) {
        disposeTimer.stop()
        this.params = params
        val repo = repository ?: return
        repo.setOrganizerParams(params)
        repo.loadItems()
        params.locationId?.let { id -> repo.findItemByCondition(id) { true }?.let { select(it) } }
    }

    /** A landscape picked on a category's own screen counts as picked here. */
    fun onLandscapeSelectedFromCategory(item: LandscapeItem) {
        onItemClick(-1, item)
    }

    /** Landscapes deleted on a category's screen: the organizer's lists reload. */
    fun onLandscapesDeletedFromCategory(items: List<LandscapeItem>) {
        if (items.isEmpty()) return
        repository?.loadItems()
    }

    /** A landscape edited on a category's screen is shown updated here. */
    fun onLandscapeEditedFromCategory(item: LandscapeItem) {
        fireItemUpdated(item)
    }

    /** A landscape unlocked on a category's screen is unlocked here too. */
    fun onLandscapeUnlocked(item: LandscapeItem) {
        val category = categoriesFlow.value?.firstOrNull { it.id == item.categoryId } ?: return
        val own = category.items.firstOrNull { it.landscapeId == item.landscapeId } ?: return
        own.locked = false
        fireItemUpdated(own)
    }

    /** A surprise picked on a category's card closes the organizer and is handed on with the result. */
    fun finishWithSurprise(surpriseId: String) {
        val result = LandscapeOrganizerResult(RESULT_OK)
        result.surpriseId = surpriseId
        deliverResult(result)
    }

    private fun deliverResult(result: LandscapeOrganizerResult) {
        onResult?.invoke(result)
        disposeTimer.stop()
        disposeTimer.start()
    }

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
            onProgressStateChanged?.invoke(Flag(false))
        }
        repo.setOrganizerParams(params)
        titleText.value = LocalizedStrings.translate("Landscapes")
        onProgressStateChanged?.invoke(Flag(true))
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
        deliverResult(result)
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
        deliverResult(LandscapeOrganizerResult(RESULT_CANCELED))
        return true
    }

    fun saveState(bundle: ParamsBundle) {
        bundle.putString(KEY_SELECTED, selectedItem?.landscapeId)
    }

    /** The organizer is busy (listing, deleting): the TV browse shows its progress bar. */
    var onProgressStateChanged: ((Flag) -> Unit)? = null
    /** A screen to open for a result: its position is the request code, its bundle the args. */
    var onOpenActivity: ((ScreenState) -> Unit)? = null

    /** The landscape's card (its details, unlock and edit) opens for the item. */
    fun onItemExtraClick(item: LandscapeItem) {
        val locationManager = YoModel.locationManager
        val locationId = params.location.id
        val isGeoLocation = locationManager.isGeoLocationEnabled && locationId == locationManager.homeId
        val state = ScreenState(REQUEST_CARD, 0)
        state.bundle = LandscapeArgsFactory.createArgs(locationId, isGeoLocation, item)
        onOpenActivity?.invoke(state)
    }

    fun onActivityResult(result: ActivityResult) {
        if (result.requestCode == REQUEST_CARD && result.resultCode == RESULT_OK) onCardResult(result)
    }

    /** The card hands back its landscape (the result's uri): unlocked there, or picked. */
    private fun onCardResult(result: ActivityResult) {
        val repo = repository ?: return
        val landscapeId = result.data ?: return
        if (result.params.getBoolean("edited")) repo.loadItems()
        val item = repo.findItemByCondition(landscapeId) { true } ?: return
        if (result.params.getBoolean("landscape_unlocked")) {
            item.locked = false
            fireItemUpdated(item)
        } else {
            onItemClick(-1, item)
        }
    }

    /** The thumbnails are to be loaded again: the categories are listed anew. */
    fun onThumbnailsInvalidated() {
        repository?.loadItems()
    }

    /** Deletes a landscape of the user's own (author) or imported (recent) category. */
    fun onDeleteItem(item: LandscapeItem) {
        val repo = repository ?: return
        if (!repo.tryAddItem(item)) return
        val stored = if (item.categoryId == "author") AuthorLandscapeRepository else ImportedLandscapeRepository
        onProgressStateChanged?.invoke(Flag(true))
        stored.deleteLandscape(item) { deleted ->
            if (deleted) repo.onLandscapesDeletedFromCategory(item.categoryId, listOf(item))
            onProgressStateChanged?.invoke(Flag(false))
        }
    }

    fun dispose() {
        disposeTimer.stop()
        disposeTimer.tickEvent.removeAll()
        onDisposeTimeTick = null
        resultEvent.removeAll()
        repository?.dispose()
        repository = null
        onResult = null
        onCategoryStateChange = null
        onUnlockDialogState = null
        onCategoryStateChanged = null
        onCategoriesLoaded = null
        onScrollToItem = null
        onProgressStateChanged = null
        onOpenActivity = null
    }

    override fun onCleared() {
        dispose()
    }

    companion object {
        private const val KEY_SELECTED = "selectedLandscapeId"
        private const val RESULT_OK = 10
        private const val RESULT_CANCELED = 11
        private const val DISPOSE_DELAY_MS = 5 * 60 * 1000L
        private const val REQUEST_CARD = 16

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
