package yo.landcape.ui.mp.organizer.viewmodel

import androidx.lifecycle.ViewModel
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.time.RsTimer
import rs.core.locale.LocalizedStrings
import rs.core.util.ParamsBundle
import yo.landcape.ui.mp.category.CategoryArgsFactory
import yo.landcape.ui.mp.organizer.LandscapeComment
import yo.landcape.ui.mp.organizer.OrganizerParams
import yo.landcape.ui.mp.organizer.controller.ImportLandscapeController
import yo.landcape.ui.mp.organizer.controller.LandscapeArgsFactory
import yo.landcape.ui.mp.organizer.viewmodel.repository.AuthorLandscapeRepository
import yo.landcape.ui.mp.organizer.viewmodel.repository.ImportedLandscapeRepository
import yo.landcape.ui.mp.organizer.viewmodel.repository.ViewItemRepository
import yo.core.AppBuild
import yo.lib.mp.PermissionCallback
import yo.lib.mp.PermissionType
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.skyeraser.mp.viewmodel.SkyEraserResult
import yo.ui.DataTransferMode
import yo.viewmodel.ActivityRequest
import yo.viewmodel.TitledCode
import yo.viewmodel.ActivityResult
import yo.viewmodel.DialogItem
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
        openLinkedLandscape()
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
        val created = repository == null
        val repo = repository ?: ViewItemRepository("LandscapeOrganizer").also { repository = it }
        repo.onCategoryStateChanged = { e ->
            onCategoryStateChanged?.invoke(e)
            onCategoryStateChange?.invoke(CategoryStateEvent(e.categoryId).also {
                it.isUpdated = e.changed
                it.isRemoved = e.removed
            })
        }
        if (created) repo.itemChanged.subscribe { c ->
            itemStateSignal.fire(ItemStateEvent(c.position, c.item).also {
                it.isUpdated = c.updated
                it.isRemoved = c.removed
            })
        }
        if (created) repo.items.subscribe {
            categoriesFlow.value = it
            onCategoriesLoaded?.invoke()
            onFooterTaskState?.invoke(TaskState.ofDone())
            setProgressVisible(false)
            scrollToLinked()
        }
        repo.setOrganizerParams(params)
        titleText.value = LocalizedStrings.translate("Landscapes")
        setProgressVisible(true)
        repo.loadItems()
        val selectedId = savedState?.getString(KEY_SELECTED) ?: params.locationId
        selectedId?.let { id -> repo.findItemByCondition(id) { true }?.let { select(it); scrollTo(it) } }
        if (savedState == null) openLinkedLandscape()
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
        currentSection.value = CurrentSectionState(item, actionsOf(item))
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

    /** The landscape's card (its details, unlock and edit) opens for the item, at the comment when one is named. */
    @JvmOverloads
    fun onItemExtraClick(item: LandscapeItem, commentHex: String? = null) {
        val locationManager = YoModel.locationManager
        val locationId = params.location.id
        val isGeoLocation = locationManager.isGeoLocationEnabled && locationId == locationManager.homeId
        val request = ActivityRequest(REQUEST_CARD)
        request.params = LandscapeArgsFactory.createArgs(locationId, isGeoLocation, item, commentHex != null, null, commentHex)
        requestActivity(request)
    }

    /** A landscape link's landscape (the params' selectedLandscape): brought into view when listed, and its card opened. */
    private fun openLinkedLandscape() {
        val link = params.selectedLandscape ?: return
        linkedId = link.landscapeViewItem.landscapeId
        scrollToLinked()
        onItemExtraClick(link.landscapeViewItem, link.commentHex)
    }

    /** The link's landscape until it is listed: a showcase's is listed once the server's showcase has come. */
    private var linkedId: String? = null

    private fun scrollToLinked() {
        val id = linkedId ?: return
        repository?.findItemByCondition(id) { true }?.let { linkedId = null; scrollTo(it) }
    }

    fun onActivityResult(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) return
        when (result.requestCode) {
            REQUEST_FILE -> result.data?.let { importLandscape(it) }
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
        requestActivity(request)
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

    /** Hidden, the organizer is kept DISPOSE_DELAY_MS for a quick reopen; its actions bar goes with it. */
    fun onHidden() {
        hideActions()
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

    /** The landscape that a long click offered actions for (the item-choice dialog). */
    private var choiceItem: LandscapeItem? = null
    /** The landscape waiting for the user to confirm its delete. */
    private var deleteCandidate: LandscapeItem? = null
    /** The screen asked for last, until the fragment says it has opened it. */
    private var pendingRequest: ActivityRequest? = null

    /** The selected landscape's actions: properties, share where the build allows, its surprises, delete for own and imported ones. */
    private fun actionsOf(item: LandscapeItem): LandscapeActionsState {
        val state = LandscapeActionsState(true)
        state.actions.add(LandscapeActionItem(ACTION_PROPERTIES, true))
        if (AppBuild.canShare()) state.actions.add(LandscapeActionItem(ACTION_SHARE, true))
        val info = item.landscapeInfo
        if (info != null && info.hasManifest && info.getManifest().getSurpriseMenuUi() != null) {
            state.actions.add(LandscapeActionItem(ACTION_SURPRISES, false))
        }
        if (isDeletable(item)) state.actions.add(LandscapeActionItem(ACTION_DELETE, false))
        return state
    }

    private fun isDeletable(item: LandscapeItem) = item.categoryId == AUTHOR_CATEGORY_ID || item.categoryId == "recent"

    private fun requestActivity(request: ActivityRequest) {
        pendingRequest = request
        onActivityRequest?.invoke(request)
    }

    private fun requestUrl(url: String) {
        val request = ActivityRequest(REQUEST_URL)
        request.uri = url
        requestActivity(request)
    }

    /** The create row's button: the ways to create a landscape are offered (the create dialog). */
    fun onCreateLandscapeClick() {
        createLandscapeRequest.fire(CreateLandscapeRequest(DialogState(true)))
    }

    /**
     * The create row's "more": the landscapes made from the user's photos (the "author" category)
     * open on their own screen, as a header click does.
     */
    fun onCreateLandscapeMoreClick() {
        categoriesFlow.value?.firstOrNull { it.id == AUTHOR_CATEGORY_ID }?.let { onCategoryHeaderClick(it) }
    }

    /** The create row's second button: a landscape file is picked to be made into a landscape. */
    fun onCreateLandscapeSecondaryClick() {
        requestActivity(ActivityRequest(REQUEST_FILE))
    }

    /** "Create high quality landscapes": the landscape site opens in the browser. */
    fun onCreateLinkClick() {
        requestUrl(landscapeSiteUrl())
    }

    /** The bottom help button: the landscape site opens in the browser. */
    fun onBottomButtonClick() {
        requestUrl(landscapeSiteUrl())
    }

    private fun landscapeSiteUrl() = "http://landscape." + AppBuild.getServerDomain()

    /** The fragment opened the screen asked for: it is no longer pending. */
    fun onActivityRequestHandled(request: ActivityRequest) {
        if (pendingRequest === request) pendingRequest = null
    }

    /** A long click offers the landscape's actions in a choice dialog; a locked landscape offers none. */
    fun onItemLongClick(position: Int, item: LandscapeItem): Boolean {
        if (item.locked || item.isPlaceholder) return false
        choiceItem = item
        val actions = actionsOf(item).actions.getItems().filter { it.id != ACTION_SURPRISES }
        val dialog = DialogState(true)
        dialog.items = actions.map { DialogItem(it.id, ActionModeState.getActionTitle(it.id)) }.toTypedArray()
        itemChoiceDialog.fire(dialog)
        return true
    }

    /** An action chosen in the long click's dialog, for that landscape. */
    fun onItemChoiceSelected(actionId: Int) {
        val item = choiceItem ?: return
        choiceItem = null
        if (actionId == ACTION_SHARE) {
            val request = ActivityRequest(REQUEST_SHARE)
            request.params = ParamsBundle().also { it.putString("landscapeId", item.landscapeId) }
            requestActivity(request)
            return
        }
        runAction(item, actionId)
    }

    /** A toolbar action of the selected landscape (share and surprises are run by the screen itself). */
    fun onMenuItemSelected(actionId: Int) {
        val item = selectedItem ?: return
        runAction(item, actionId)
    }

    private fun runAction(item: LandscapeItem, actionId: Int) {
        when (actionId) {
            ACTION_PROPERTIES -> onItemExtraClick(item)
            ACTION_DELETE -> {
                if (!isDeletable(item)) return
                deleteCandidate = item
                val dialog = DialogState(true)
                dialog.message = LocalizedStrings.formatString("Delete landscape \"{0}\"?", item.title.orEmpty())
                onConfirmDialogState?.invoke(dialog)
            }
        }
    }

    /** The delete is confirmed: the landscape goes. */
    fun onConfirmAccepted() {
        val item = deleteCandidate ?: return
        deleteCandidate = null
        onDeleteItem(item)
    }

    /** An action of the actions popup: the same as the toolbar's. */
    fun onActionSelected(actionId: Int) {
        onMenuItemSelected(actionId)
    }

    /** The actions popup is closed. */
    fun onActionsDismissed() {
        hideActions()
    }

    /** A drag of the category list hides the open actions. */
    fun onListDragStarted() {
        hideActions()
    }

    /** A drag of a category's row hides the open actions. */
    fun onCategoryListDragStarted() {
        hideActions()
    }

    /** The screen turned: the open actions, placed for the old layout, are hidden. */
    fun onConfigurationChanged() {
        hideActions()
    }

    private fun hideActions() {
        if (actionsFlow.value?.isVisible == true) actionsFlow.value = LandscapeActionsState(false)
    }

    /** A surprise picked in the selected landscape's surprise menu closes the organizer with it. */
    fun onSurpriseItemSelected(surpriseId: String) {
        finishWithSurprise(surpriseId)
    }

    /**
     * A landscape file picked (the create row's second button) is imported; it lands in "recent".
     * Without access to the landscape storage, the storage wizard runs first.
     */
    private val importController by lazy {
        ImportLandscapeController().also { c ->
            c.onShowStoragePermissionWizard = {
                importWaitsForStorage = true
                onDataTransferRequest?.invoke(DataTransferMode.SAVE_LANDSCAPE)
            }
            c.onLandscapeCategoryUpdated = { repository?.loadItems() }
            c.onLandscapeImported = { _, landscapeId -> onLandscapeImported(landscapeId) }
            c.onProgressViewStateChanged = { flag -> setProgressVisible(flag.enabled) }
            c.onShowToast = { notice -> onToast?.invoke(notice) }
        }
    }
    private var importWaitsForStorage = false
    private var importedUri: String? = null

    private fun importLandscape(uri: String) {
        importedUri = uri
        importController.importLandscape(uri)
    }

    /** The imported landscape is listed and becomes the location's landscape. */
    private fun onLandscapeImported(landscapeId: String) {
        val repo = repository ?: return
        repo.loadItems()
        // Recent is read anew off the main thread: the imported landscape is looked up once it is listed.
        repo.reloadCategoryItems("recent")?.onFinishSignal?.once {
            repo.findItemByCondition(landscapeId) { true }?.let { onItemClick(-1, it) }
        }
    }

    /**
     * Storage access was granted (the storage wizard): an import waiting for it goes on, and the
     * landscapes there are listed anew.
     */
    fun onStorageAccessResult(enabled: Boolean) {
        if (!enabled) return
        if (importWaitsForStorage) {
            importWaitsForStorage = false
            importController.onActivityResult(ScreenState(1, 10).also { it.title = importedUri })
        }
        onCategoriesReset?.invoke()
        repository?.loadItems()
    }

    /** Back on screen: the selected landscape's toolbar and actions are shown anew. */
    fun onResume() {
        val item = selectedItem ?: return
        currentSection.value = CurrentSectionState(item, actionsOf(item))
    }

    /** The user cancels the progress view: a running import stops, and the view is hidden. */
    fun onProgressCancel() {
        if (importController.isBusy()) importController.onImportCancel()
        setProgressVisible(false)
    }

    /** The create row's showcase was seen: the row is not to show it again. */
    fun onShowcaseDismissed() {
        showcaseSeen = true
    }

    /** Whether the create row's showcase was already seen. */
    var showcaseSeen = false
        private set

    /** A category's primary action (its actions view): the ways to create a landscape are offered. */
    fun onCategoryPrimaryAction() {
        onCreateLandscapeClick()
    }

    /** A category's secondary action: a landscape file is picked. */
    fun onCategorySecondaryAction() {
        onCreateLandscapeSecondaryClick()
    }

    fun currentLandscapeState(): CurrentLandscapeState =
        CurrentLandscapeState(selectedItem?.landscapeId, this::params.isInitialized && params.discoveryMode)

    private val storagePermissionRequest = createPermissionRequest(REQUEST_STORAGE_PERMISSION)
    private val writePermissionRequest = createPermissionRequest(REQUEST_WRITE_PERMISSION)

    /** Storage read (123) and write (124): once granted, the landscapes in the storage are listed anew. */
    private fun createPermissionRequest(code: Int): PermissionRequest {
        val request = PermissionRequest(arrayOf(PermissionType.STORAGE))
        request.requestCode = code
        request.message = LocalizedStrings.translate("A permission required to open files")
        request.listener = object : PermissionCallback() {
            override fun onResult(result: IntArray) {
                if (result.isNotEmpty() && result[0] == PERMISSION_GRANTED) onStorageAccessResult(true)
            }
        }
        return request
    }

    fun getStoragePermissionRequest(): PermissionRequest = storagePermissionRequest

    fun getWritePermissionRequest(): PermissionRequest = writePermissionRequest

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
        private const val REQUEST_SHARE = 6
        private const val REQUEST_URL = 10
        private const val REQUEST_FILE = 11
        private const val REQUEST_STORAGE_PERMISSION = 123
        private const val REQUEST_WRITE_PERMISSION = 124
        private const val PERMISSION_GRANTED = 0
        private const val ACTION_PROPERTIES = 1
        private const val ACTION_SURPRISES = 2
        private const val ACTION_SHARE = 16
        private const val ACTION_DELETE = 4096
        private const val AUTHOR_CATEGORY_ID = "author"

        /** The organizer's launch args: the selected landscape, the location and the modes. */
        @JvmStatic
        fun parseParams(bundle: ParamsBundle): OrganizerParams {
            val params = OrganizerParams()
            params.locationId = bundle.getString(KEY_SELECTED)
            params.resolvedLocationId = bundle.getString("extra_location_id")
            params.discoveryMode = bundle.getBoolean("discovery")
            // A landscape link (LandscapeCardController): its landscape and the comment it names.
            bundle.getString("reply_to_comment_params")?.let { params.selectedLandscape = LandscapeComment.parse(it) }
            return params
        }
    }
}
