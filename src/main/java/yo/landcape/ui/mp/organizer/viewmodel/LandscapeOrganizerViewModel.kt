package yo.landcape.ui.mp.organizer.viewmodel

import androidx.lifecycle.ViewModel
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.time.RsTimer
import rs.core.locale.LocalizedStrings
import rs.core.util.ParamsBundle
import yo.landcape.ui.mp.category.CategoryArgsFactory
import yo.landcape.ui.mp.organizer.OrganizerParams
import yo.landcape.ui.mp.organizer.controller.LandscapeArgsFactory
import yo.landcape.ui.mp.organizer.viewmodel.repository.AuthorLandscapeRepository
import yo.landcape.ui.mp.organizer.viewmodel.repository.ImportedLandscapeRepository
import yo.landcape.ui.mp.organizer.viewmodel.repository.ViewItemRepository
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.skyeraser.mp.viewmodel.SkyEraserResult
import yo.ui.DataTransferMode
import yo.viewmodel.ActivityRequest
import yo.viewmodel.TitledCode
import yo.viewmodel.ActivityResult
import yo.viewmodel.DialogState
import yo.viewmodel.Notice
import yo.viewmodel.PermissionRequest
import yo.viewmodel.ProgressState
import yo.viewmodel.TaskState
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
            onFooterTaskState?.invoke(TaskState.ofDone())
            setProgressVisible(false)
        }
        repo.setOrganizerParams(params)
        titleText.value = LocalizedStrings.translate("Landscapes")
        setProgressVisible(true)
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
        actionsFlow.value = currentSection.value?.getActions()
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
    /**
     * A screen to open for a result: its position is the request code, its bundle the args. The
     * same requests as onActivityRequest: setting it listens there.
     */
    var onOpenActivity: ((ScreenState) -> Unit)? = null
        set(value) {
            field = value
            onActivityRequest = value?.let { open ->
                { request: ActivityRequest ->
                    open(ScreenState(request.requestCode, 0).also { it.bundle = request.params ?: ParamsBundle() })
                }
            }
        }

    /** The landscape's card (its details, unlock and edit) opens for the item. */
    fun onItemExtraClick(item: LandscapeItem) {
        val locationManager = YoModel.locationManager
        val locationId = params.location.id
        val isGeoLocation = locationManager.isGeoLocationEnabled && locationId == locationManager.homeId
        val request = ActivityRequest(REQUEST_CARD)
        request.params = LandscapeArgsFactory.createArgs(locationId, isGeoLocation, item)
        onActivityRequest?.invoke(request)
    }

    fun onActivityResult(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) return
        when (result.requestCode) {
            REQUEST_CARD -> onCardResult(result)
            REQUEST_PHOTO_PICKER, REQUEST_GALLERY -> result.data?.let { openSkyEraser(it) }
        }
    }

    /** The card hands back its landscape (the result's uri): unlocked there, or picked. */
    fun onCardResult(result: ActivityResult) {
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
        setProgressVisible(true)
        stored.deleteLandscape(item) { deleted ->
            if (deleted) repo.onLandscapesDeletedFromCategory(item.categoryId, listOf(item))
            setProgressVisible(false)
        }
    }

    /** A screen to open for a result (the card, the pickers, the sky eraser...). */
    @JvmField
    var onActivityRequest: ((ActivityRequest) -> Unit)? = null
    /** The categories are dropped and listed anew. */
    @JvmField
    var onCategoriesReset: (() -> Unit)? = null
    @JvmField
    var onPermissionRequest: ((PermissionRequest) -> Unit)? = null
    /** The storage wizard is to run, for the given transfer. */
    @JvmField
    var onDataTransferRequest: ((DataTransferMode) -> Unit)? = null
    @JvmField
    val createLandscapeRequest = FunctionSignal<CreateLandscapeRequest>()
    @JvmField
    val itemChoiceDialog = FunctionSignal<DialogState>()
    /** The storage permission is denied for good: the system settings are offered (the code). */
    @JvmField
    val storagePermissionSettingsRequest = FunctionSignal<Int>()
    private val dialogFlow = Observable<CreateLandscapeState?>(null)
    private val actionsFlow = Observable<LandscapeActionsState?>(null)
    private var onProgressChange: ((ProgressState) -> Unit)? = null
    private var onToast: ((Notice) -> Unit)? = null
    private var onScrollToCategory: ((Int) -> Unit)? = null
    private var onConfirmDialogState: ((DialogState) -> Unit)? = null
    private var onFooterTaskState: ((TaskState) -> Unit)? = null

    /** The create-landscape row's state. */
    fun getDialogFlow(): Observable<CreateLandscapeState?> = dialogFlow

    /** The toolbar actions of the selected landscape. */
    fun getActionsFlow(): Observable<LandscapeActionsState?> = actionsFlow

    fun setOnProgressChange(callback: (ProgressState) -> Unit) {
        onProgressChange = callback
    }

    fun setOnToast(callback: (Notice) -> Unit) {
        onToast = callback
    }

    /** The same scroll requests as onScrollToItem. */
    fun setOnScrollRequest(callback: (ScrollRequest) -> Unit) {
        onScrollToItem = callback
    }

    fun setOnScrollToCategory(callback: (Int) -> Unit) {
        onScrollToCategory = callback
    }

    fun setOnConfirmDialogState(callback: (DialogState) -> Unit) {
        onConfirmDialogState = callback
    }

    fun setOnFooterTaskState(callback: (TaskState) -> Unit) {
        onFooterTaskState = callback
    }

    /** The busy state goes to both listeners: the TV browse's flag and the phone's progress view. */
    private fun setProgressVisible(visible: Boolean) {
        onProgressStateChanged?.invoke(Flag(visible))
        onProgressChange?.invoke(ProgressState(visible))
    }

    /** A category's header opens that category's own screen (resultEvent, to the host). */
    fun onCategoryHeaderClick(item: CategoryViewItem) {
        val locationManager = YoModel.locationManager
        val locationId = params.location.id
        val isGeoLocation = locationManager.isGeoLocationEnabled && locationId == locationManager.homeId
        resultEvent.fire(CategoryArgsFactory.createArgs(locationId, isGeoLocation, item))
    }

    /** The camera's photo is made into a landscape in the sky eraser. */
    fun onPhotoTaken(uri: String) {
        openSkyEraser(uri)
    }

    private fun openSkyEraser(photoUri: String) {
        val request = ActivityRequest(REQUEST_SKY_ERASER)
        request.uri = photoUri
        request.params = ParamsBundle()
        onActivityRequest?.invoke(request)
    }

    /** A landscape saved in the sky eraser is listed and becomes the location's landscape. */
    fun onSkyEraserResult(requestCode: Int, result: SkyEraserResult) {
        if (!result.saved) return
        repository?.loadItems()
        val landscapeId = result.landscapeId ?: return
        YoModel.landscapeManager.selectLandscape(params.location.id, landscapeId)
        deliverResult(LandscapeOrganizerResult(RESULT_OK).also { it.selectedLandscapeId = landscapeId })
    }

    /** The organizer is on screen again: it is no longer to be dropped. */
    fun onShown() {
        disposeTimer.stop()
    }

    /** Hidden, the organizer is kept DISPOSE_DELAY_MS for a quick reopen. */
    fun onHidden() {
        disposeTimer.stop()
        disposeTimer.start()
    }

    /** Landscapes were moved to the permitted storage: the categories are listed anew. */
    fun onMigrationFinished() {
        onCategoriesReset?.invoke()
        repository?.loadItems()
    }

    /** The footer's retry: the categories are loaded again. */
    fun onFooterAction() {
        onFooterTaskState?.invoke(TaskState.ofRunning())
        repository?.loadItems()
    }

    /** The add menu's items (AddMenuState's codes 0-2). */
    @JvmField
    val addMenuState = Observable<AddMenuState?>(AddMenuState.create())

    /** An add menu item was picked: the screen opens its source (camera, photo or file). */
    fun onMenuItemClick(item: TitledCode) {
        onActivityRequest?.invoke(ActivityRequest(AddMenuState.requestCodeOf(item.code)))
    }

    /** The fragment's view is gone: its listeners go with it. */
    fun onViewDestroyed() {
        onActivityRequest = null
        onCategoriesReset = null
        onPermissionRequest = null
        onDataTransferRequest = null
        onProgressChange = null
        onToast = null
        onScrollToCategory = null
        onConfirmDialogState = null
        onFooterTaskState = null
        storagePermissionSettingsRequest.removeAll()
        dialogFlow.removeAll()
    }

    fun dispose() {
        onViewDestroyed()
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
        private const val REQUEST_PHOTO_PICKER = 3
        private const val REQUEST_GALLERY = 4
        private const val REQUEST_SKY_ERASER = 7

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
