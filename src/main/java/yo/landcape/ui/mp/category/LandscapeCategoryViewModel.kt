/*
 * Drives a screen that lists the landscapes of one category, and startWithArgs must be called
 * before anything else because it reads the bundle, wires every listener and publishes or loads
 * the first items. Category lists from the repository pass through onItemsUpdated into the private
 * items list, which itemsProperty publishes; single-item changes pass through onStateUpdated to
 * stateSignal. The highlight is the isSelected flag on items, and it is moved by location changes
 * and by item action results. Navigation goes out as PageState on requestSignal and comes back
 * through onActivityResult. releaseResources, also run by onDispose, drops the listeners.
 */
package yo.landcape.ui.mp.category

import rs.core.event.Event
import rs.core.event.EventListeners
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.p
import rs.core.util.ParamsBundle
import rs.lib.mp.ui.UiViewModel
import yo.core.location.LocationManager2
import yo.landcape.ui.mp.organizer.OrganizerParams
import yo.landcape.ui.mp.organizer.controller.ActionModeController
import yo.landcape.ui.mp.organizer.controller.EditLandscapeController2
import yo.landcape.ui.mp.organizer.controller.LandscapeArgsFactory
import yo.landcape.ui.mp.organizer.viewmodel.ActionModeState
import yo.landcape.ui.mp.organizer.viewmodel.CategoryChangeEvent
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeEditorResult
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItemChange
import yo.landcape.ui.mp.organizer.viewmodel.repository.ViewItemRepository
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.PageState
import yo.viewmodel.ScreenState

class LandscapeCategoryViewModel : UiViewModel() {
    val landscapeSignal = FunctionSignal<ActionItemViewModel>()
    val requestSignal = FunctionSignal<PageState>()
    val selectedItemSignal = FunctionSignal<LandscapeItem?>()
    val itemsSignal = FunctionSignal<List<LandscapeItem>>()
    val highlightedItemSignal = FunctionSignal<LandscapeItem>()
    val actionSignal = FunctionSignal<ActionModeState>()
    val stateSignal = FunctionSignal<LandscapeItemChange>()

    val surpriseIdSignal = FunctionSignal<String>()
    val unlockedItemSignal = FunctionSignal<LandscapeItem>()

    /**
     * Set from the bundle in startWithArgs and replaced by the matching repository entry in
     * onItemsUpdated.
     */
    lateinit var categoryViewItem: CategoryViewItem

    private lateinit var args: ParamsBundle
    private val loadingState = Observable<Boolean>(false)
    private var itemsProperty = Observable<List<LandscapeItem>?>(null)
    private val repository: ViewItemRepository = ViewItemRepository("LandscapeCategory")

    private val items = ArrayList<LandscapeItem>()
    /**
     * Evaluated on the first read of categoryId and then cached, so later replacement of
     * categoryViewItem does not change it; throws if the category has no id.
     */
    private val categoryIdLazy = lazy {
        checkNotNull(categoryViewItem.categoryId)
    }
    /**
     * Captured at construction so checkLicenseChanged can detect a switch between free and paid
     * while another screen was open.
     */
    private var wasFreeLicense: Boolean = YoModel.licenseManager.isFree
    private val organizerController = ActionModeController()
    private val categoryController = EditLandscapeController2()

    private val locationManager: LocationManager2
        get() = YoModel.locationManager

    /**
     * Kept in a field so releaseResources can unsubscribe the same instance that startWithArgs
     * subscribed.
     */
    private val locationListener: (Event) -> Unit = { event ->
        onLocationChanged(event)
    }

    val categoryId: String
        get() = categoryIdLazy.value

    val locationId: String
        get() = checkNotNull(args.getString("locationId"))

    /**
     * Only code 1 is accepted and becomes 2, so a share request with position 1 is re-posted with
     * position 2; any other value throws.
     */
    private fun mapResultCode(color: Int): Int {
        if (1 != color) throw Error("Unexpected code " + color)
        return 2
    }

    /**
     * Silent events are ignored; otherwise the repository's current list is reprocessed, and that
     * list must already be non-null.
     */
    private fun onCategoryUpdated(e: CategoryChangeEvent) {
        p(TAG, "onCategoryUpdated:")
        if (e.silent) {
            return
        }
        onItemsUpdated(checkNotNull(repository.items.value))
    }

    /**
     * An empty list only ends loading. While the repository is still loading the showcase, a
     * missing category is tolerated; otherwise a missing category fails in checkNotNull. Updates
     * are skipped while the category is updating or when its items equal the published list.
     */
    private fun onItemsUpdated(items: List<CategoryViewItem>) {
        p(TAG, "onItemsUpdated: count=${items.size}")
        if (items.isEmpty()) {
            loadingState.value = false
            return
        }
        val categoryViewItem = items.firstOrNull { it.id == this.categoryViewItem.id }
        if (categoryViewItem == null && repository.isShowcaseLoading()) {
            // skip update while the list is still loading
            return
        }
        checkNotNull(categoryViewItem)

        if (categoryViewItem.isUpdating || itemsProperty.value == categoryViewItem.items) {
            return
        }

        categoryViewItem.items = categoryViewItem.items

        loadingState.value = false
        this.categoryViewItem = categoryViewItem

        // The same ArrayList is refilled and published again, so anyone holding the earlier list
        // sees its new contents.
        this.items.clear()
        this.items.addAll(categoryViewItem.items)
        itemsProperty.value = this.items
    }

    /**
     * A null id means nothing was edited. The one-shot itemsProperty listener is registered before
     * loadItems so that the next published list highlights the edited landscape.
     */
    private fun onLandscapeEditResult(landscapeId: String?) {
        p(TAG, "onLandscapeEditResult " + landscapeId)
        if (landscapeId == null) return

        loadingState.value = true
        itemsProperty.once {
            it?.firstOrNull { item -> item.id == landscapeId }?.let { editedItem ->
                highlightedItemSignal.fire(editedItem)
            }
        }

        loadItems()
    }

    /**
     * The license check runs first so that a tier change reloads the list even when the result
     * returns early. Code 11 or a missing "item" returns before parsing; code 12 returns after
     * parsing; code 14 forwards the surprise id.
     */
    private fun onItemActionResult(r: ScreenState) {
        if (checkLicenseChanged()) {
            resetItems()
        }
        val resultCode = r.total
        if (resultCode == 11) return
        val itemId = r.bundle.getString("item") ?: return
        val item = LandscapeItem.fromJson(itemId)

        when (resultCode) {
            12 -> return
            14 -> {
                surpriseIdSignal.fire(checkNotNull(r.bundle.getString("surprise_id")))
                return
            }
        }

        if (r.bundle.getBoolean("landscape_unlocked", false)) {
            unlockedItemSignal.fire(item)
        } else {
            highlightItem(item)
            selectedItemSignal.fire(item)
        }
    }

    /**
     * A null selected location falls back to "#home". Nothing changes if the highlighted item
     * already matches. If the landscape is not in this category, only the old highlight is
     * cleared.
     */
    private fun onLocationChanged(e: Event) {
        val currentLocationId = locationManager.selectedId
        val newLandscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(currentLocationId ?: "#home")

        val oldItem = items.firstOrNull { it.isSelected }
        if (oldItem?.id == newLandscapeId) return

        val newItem = items.firstOrNull { it.id == newLandscapeId }

        if (newItem != null) {
            p(TAG, "onLocationManagerChange: item=" + newItem)
            highlightItem(newItem)
        } else {
            clearHighlight()
        }
    }

    val isGeoLocation: Boolean
        get() = args.getBoolean("isGeoLocation")

    private fun onStateChanged(e: LandscapeItemChange) {
        onStateUpdated(e)
    }

    /**
     * Position 1 is an item action result and position 2 dismisses the organizer's busy state; any
     * other position throws.
     */
    fun onActivityResult(result: ScreenState) {
        when (result.position) {
            1 -> onItemActionResult(result)
            2 -> {
                clearSelection()
            }
            else -> throw Error("Unknown request code " + result.position)
        }
    }

    fun scrollToPosition(position: Int) {
        organizerController.onActionMenuItemSelected(position)
    }

    fun isSelectionLocked(): Boolean {
        return false
    }

    fun onPause() {
        organizerController.confirmDelete()
    }

    fun onResume() {
        organizerController.clearSelection()
    }

    /**
     * Also reached from onDispose; it clears the controllers, the repository and every signal
     * listener, then detaches from the location manager.
     */
    fun releaseResources() {
        categoryController.disposeEvents()

        repository.dispose()
        organizerController.dispose()
        selectedItemSignal.removeAll()
        actionSignal.removeAll()
        stateSignal.removeAll()
        loadingState.removeAll()
        itemsProperty.removeAll()
        surpriseIdSignal.removeAll()
        unlockedItemSignal.removeAll()

        requestSignal.removeAll()
        landscapeSignal.removeAll()
        highlightedItemSignal.removeAll()

        locationManager.onChange.unsubscribe(locationListener)
    }

    /**
     * Only fixed items are passed to the repository; other items are ignored here.
     */
    fun onItemSelected(item: LandscapeItem) {
        if (item.isFixed) {
            repository.selectItem(item)
        }
    }

    /**
     * Fixed items ignore clicks. In active action mode a click toggles selection; otherwise the
     * click asks the host to open the item, with position 1 and the same location arguments.
     */
    fun onItemClick(position: Int, item: LandscapeItem) {
        p(TAG, "onItemClick: " + item)
        if (item.isFixed) {
            return
        }

        if (organizerController.actionModeState.value.active) {
            organizerController.toggleItemSelection(position, item)
            return
        }

        val state = PageState()
        state.position = 1
        state.bundle = LandscapeArgsFactory.createArgs(locationId, isGeoLocation, item)
        requestSignal.fire(state)
    }

    /**
     * Dragging starts only for draggable items outside action mode. The controller gets a
     * one-entry map of this category before action mode starts. The return value tells the caller
     * whether the drag began.
     */
    fun onItemStartDrag(position: Int, viewItem: LandscapeItem): Boolean {
        val actionMode = organizerController.actionModeState.value
        val canStartDrag = viewItem.isDraggable && !actionMode.active
        if (!canStartDrag) {
            return false
        }

        organizerController.setLandscapeCategoryViewItemMap(mapOf(categoryViewItem.id to categoryViewItem))
        organizerController.startActionMode(position, viewItem)
        return true
    }

    fun clearSelection() {
        organizerController.dismissBusyState()
    }

    /**
     * A missing "categoryItem" key falls back to "[]".
     */
    fun startWithArgs(args: ParamsBundle) {
        this.args = args

        val categoryJson = args.getString("categoryItem", "[]")
        categoryViewItem = CategoryViewItem.fromJson(categoryJson)

        p(TAG, "startWithArgs: " + categoryId)

        // One listener handles item changes from both the action-mode controller and the
        // repository, so both paths reach onStateUpdated.
        val g = EventListeners.fromLambda<LandscapeItemChange> {
            onStateChanged(it)
        }

        organizerController.itemChangedEvent.addListener(g)
        repository.itemChanged.addListener(g)
        repository.setOrganizerParams(OrganizerParams())
        repository.items.subscribe { onItemsLoaded(it) }
        repository.onCategoryStateChanged = { forwardCategoryUpdate(it) }

        organizerController.actionModeState.subscribe { forwardAction(it) }
        organizerController.busyState.subscribe { setLoadingFlag(it) }
        organizerController.shareEvent.subscribe { mapRequestCode(it) }
        organizerController.deleteDialogState.subscribe { forwardLandscape(it) }
        organizerController.itemsDeletedEvent.subscribe { forwardItems(it) }

        organizerController.onDeleteItemCallback = { isItemAllowed(it) }

        categoryController.skyEraserRequest.subscribe { forwardRequest(it) }
        categoryController.editResultEvent.subscribe { forwardLandscapeEdit(it) }

        // If the category arrived without items, the repository loads them. Otherwise the embedded
        // items are published directly and loadItems is not called.
        if (categoryViewItem.items.isEmpty()) {
            loadItems()
        } else {
            val items = categoryViewItem.items
            p(TAG, "onItemsUpdated: count=" + items.size)
            loadingState.value = false
            for (item in items) {
                // Only items with no info are filled, and only when LandscapeInfoCollection knows
                // the id; the rest keep null.
                if (item.info == null) {
                    val info = LandscapeInfoCollection.getOrNull(item.id)
                    if (info != null) {
                        item.info = info
                    }
                }
            }
            this.items.addAll(items)
            itemsProperty.value = this.items
        }
        // Subscribed last, so location changes only arrive after the items exist.
        locationManager.onChange.subscribe(locationListener)
    }

    /**
     * The delete callback's answer comes from repository.tryAddItem.
     */
    private fun isItemAllowed(it: LandscapeItem): Boolean =
            repository.tryAddItem(it)

    private fun forwardRequest(it: PageState) =
            requestSignal.fire(it)

    private fun forwardLandscapeEdit(it: LandscapeEditorResult) =
            onLandscapeEditResult(it.landscapeId)

    private fun onItemsLoaded(list: List<CategoryViewItem>?) = onItemsUpdated(checkNotNull(list))
    private fun forwardCategoryUpdate(it: CategoryChangeEvent) = onCategoryUpdated(it)
    private fun forwardAction(it: ActionModeState) = actionSignal.fire(it)

    private fun setLoadingFlag(it: Boolean) {
        loadingState.value = it
    }

    /**
     * The position is changed on the result of copy() rather than on the received state, then
     * forwarded.
     */
    private fun mapRequestCode(it: PageState) {
        val state = it.copy()
        state.position = mapResultCode(state.position)
        requestSignal.fire(state)
    }

    val itemsState: Observable<List<LandscapeItem>?>
        get() = itemsProperty

    override fun onDispose() {
        releaseResources()
    }

    private fun forwardItems(list: List<LandscapeItem>) = itemsSignal.fire(list)

    private fun forwardLandscape(g: ActionItemViewModel?) {
        if (g != null) landscapeSignal.fire(g)
    }

    /**
     * Publishes an empty list before reloading, so observers drop items whose locked state may
     * have changed with the license.
     */
    private fun resetItems() {
        itemsProperty.value = emptyList()
        loadItems()
    }

    /**
     * Finds the first flagged item, clears its flag and reports its index. Nothing happens when no
     * item is flagged.
     */
    private fun clearHighlight() {
        items.indexOfFirst { it.isSelected }.takeIf { it != -1 }?.let {
            items[it].isSelected = false
            stateSignal.fire(LandscapeItemChange.ofChanged(it, this.items[it]))
        }
    }

    /**
     * The old highlight is cleared first, so its change is fired before the new one. The fired
     * change carries the passed item at the index found by id.
     */
    private fun highlightItem(item: LandscapeItem) {
        clearHighlight()

        val index = items.indexOfFirst { it.id == item.id }
        items[index].isSelected = true

        stateSignal.fire(LandscapeItemChange.ofChanged(index, item))
    }

    /**
     * Stores the new value when it differs, so each switch is reported only once.
     */
    private fun checkLicenseChanged(): Boolean {
        val changed = wasFreeLicense != YoModel.licenseManager.isFree
        if (changed) {
            wasFreeLicense = YoModel.licenseManager.isFree
        }

        return changed
    }

    /**
     * Changes for other categories are dropped. Only updated changes replace the entry at
     * k.position, and the list is written back to the category before every change is forwarded.
     */
    private fun onStateUpdated(k: LandscapeItemChange) {
        if (k.item.categoryId != categoryViewItem.id) return

        if (k.updated) {
            items[k.position] = k.item
        }

        categoryViewItem.items = items
        stateSignal.fire(k)
    }

    /**
     * Sets loading to true; the repository's items subscription later reaches onItemsUpdated,
     * which sets it back to false.
     */
    private fun loadItems() {
        p(TAG, "loadItems")
        loadingState.value = true
        repository.loadItems()
    }

    /**
     * @return [Observable] that allows to subscribe to [loadingState]
     */
    fun getLoadingState(): Observable<Boolean> = loadingState

    companion object {
        private const val TAG = "LandscapeOrganizer::CategoryItemsViewModel"
    }
}
