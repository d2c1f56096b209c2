/*
 * Tracks which landscape items are picked in action mode and publishes the result to the view
 * through observables and signals. Each selection change calls configureMenu to build a fresh
 * ActionModeState, and each visual change is fired on itemChangedEvent with the item's index.
 * Deleting takes two steps: showDeleteConfirmation fills deleteDialogState, then confirmDelete
 * runs a task that asks onDeleteItemCallback about each item, and applyDeleteResults fires changed
 * or removed events and exits the mode. The category map and the lateinit callbacks must be set
 * before a delete runs, or checkNotNull or lateinit access fails.
 */
package yo.landcape.ui.mp.organizer.controller

import rs.core.App
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.locale.LocalizedStrings
import rs.core.log
import rs.core.task.CoroutineTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.util.ParamsBundle
import rs.core.util.ThreadUtil
import yo.core.AppBuild
import yo.landcape.ui.mp.organizer.viewmodel.ActionModeState
import yo.landcape.ui.mp.organizer.viewmodel.CategoryChangeEvent
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItemChange
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.PageState

class ActionModeController {
    lateinit var onCategoryStateChanged: (CategoryChangeEvent) -> Unit
    private var editedLandscapeId: String? = null

    val itemsDeletedEvent = FunctionSignal<List<LandscapeItem>>()
    var itemChangedEvent = FunctionSignal<LandscapeItemChange>()

    private var onMenuConfigured: ((ActionModeState) -> Unit)? = null

    private val selectedItems = mutableListOf<LandscapeItem>()
    /**
     * Keyed by category id. Every selected item's categoryId must be present here when delete
     * results are applied or clearSelection runs.
     */
    private var categoryItemMap: Map<String, CategoryViewItem> = mapOf()
    val actionModeState = Observable(ActionModeState(false))
    val deleteDialogState = Observable<ActionItemViewModel?>(null)
    val busyState = Observable(false)
    val shareEvent = FunctionSignal<PageState>()
    lateinit var onDeleteItemCallback: (LandscapeItem) -> Boolean
    private var deleteTask: Task2? = null


    /**
     * hasUserSelected looks only at the first picked item, so in a mixed selection only the first
     * pick's category counts. Example: one "author" item gives delete, plus share if the build
     * allows it, and no extra flags. Two items give delete only, plus the multi-selection flags.
     */
    private fun configureMenu(state: ActionModeState) {
        val hasUserSelected = selectedItems.isNotEmpty() && "author" == selectedItems[0].categoryId
        // 4096 is the delete action, 16 the share action
        if (selectedItems.isNotEmpty()) {
            state.addAction(4096)
        }
        if (selectedItems.size == 1) {
            if (AppBuild.canShare()) {
                state.addAction(16)
            }
        } else {
            state.menu.addFlag(268435456)
            state.menu.addFlag(1)
            state.menu.addFlag(16)
        }

        if (!hasUserSelected) {
            state.menu.addFlag(268435456)
            state.menu.addFlag(1)
        }
        onMenuConfigured?.invoke(state)
    }

    private fun onActionModeItemClick(menuItemId: Int) {
        // Id 1 does not exit, so onBackPressed, which passes 1, leaves the mode as it is.
        if (actionModeState.value.active && menuItemId != 1) {
            exitActionMode()
        }
    }

    fun startActionMode(index: Int, viewItem: LandscapeItem) {
        // Starting always discards any earlier selection list and makes viewItem the only picked
        // item.
        selectedItems.clear()
        viewItem.isSelected = true
        selectedItems.add(viewItem)
        log("ActionModeController", "onStartActionMode: picked ${viewItem}")
        val state = ActionModeState(true)
        configureMenu(state)
        actionModeState.value = state
        itemChangedEvent.fire(LandscapeItemChange.ofChanged(index, viewItem))
    }

    fun exitActionMode() {
        log("ActionModeController", "exitActionMode")
        actionModeState.value = ActionModeState(false)
    }

    fun onActionMenuItemSelected(v: Int) {
        // Any id other than delete or share throws an Error.
        when (v) {
            4096 -> {
                showDeleteConfirmation()
            }
            16 -> shareSelectedLandscape()
            else -> throw Error("Unexpected action")
        }
    }


    private fun showDeleteConfirmation() {
        log("ActionModeController", "onDeleteItemClick")
        // This needs at least one picked item. A single pick shows its title, or an empty one if
        // the title is null; several picks use a plural prompt.
        val title = if (selectedItems.size > 1) {
            LocalizedStrings.translate("Delete landscapes?")
        } else {
            LocalizedStrings.formatString("Delete landscape \"{0}\"?", selectedItems[0].title.orEmpty())
        }
        deleteDialogState.value = ActionItemViewModel(true).apply {
            this.title = title
        }
    }

    private fun shareSelectedLandscape() {
        log("ActionModeController", "onShareItemClick")
        // This method never resets busyState; it stays true until dismissBusyState or a later
        // delete result clears it.
        busyState.value = true

        val page = PageState()
        page.position = 1
        // Only the first picked item is shared, and the menu offers share only when exactly one
        // item is picked. Throws if that item has no landscapeInfo.
        val landscapeInfo = selectedItems[0].landscapeInfo ?: error("Required value was null.")
        val params = ParamsBundle()
        params.putString("landscapeId", landscapeInfo.id)
        page.bundle = params
        shareEvent.fire(page)
    }

    fun dispose() {
        // Removing the finish listeners keeps a running delete from calling applyDeleteResults on
        // a disposed controller.
        deleteTask?.let {
            it.onFinishSignal.removeAll()
            deleteTask = null
        }
        itemChangedEvent.removeAll()
        busyState.removeAll()
        actionModeState.removeAll()
        shareEvent.removeAll()
        deleteDialogState.removeAll()
        itemsDeletedEvent.removeAll()
    }

    fun toggleItemSelection(index: Int, item: LandscapeItem) {
        // Unselectable items are ignored entirely, and no event is fired for them.
        if (!item.selectable) return
        val isSelected = item.isSelected
        item.isSelected = !isSelected
        if (!isSelected) {
            selectedItems.add(item)
        } else {
            selectedItems.remove(item)
        }
        log("ActionModeController", "onActionModeSelectItem: picked ${selectedItems.size}")
        // A new state is published only while something is picked, so the menu matches the new
        // selection before the item redraws.
        if (selectedItems.isNotEmpty()) {
            val state = ActionModeState(true)
            configureMenu(state)
            actionModeState.value = state
        }

        itemChangedEvent.fire(LandscapeItemChange.ofChanged(index, item))

        // Example: deselecting the only picked item empties the list, skips the state above, fires
        // the change, and then ends the mode here. If a non-empty selection yields a menu with no
        // actions, the mode is exited as well.
        if (selectedItems.isEmpty()) {
            actionModeState.value = ActionModeState(false)
        } else if (!actionModeState.value.menu.hasActions()) {
            exitActionMode()
        }
    }

    private fun partitionPickedItems(
        deleted: MutableList<LandscapeItem>,
        kept: MutableList<LandscapeItem>,
    ) {
        // Called from the delete task's doRun. ThreadUtil.checkThread guards which thread runs the
        // per-item callbacks.
        ThreadUtil.checkThread()
        for (item in selectedItems) {
            val existing = onDeleteItemCallback(item).also {
                log("ActionModeController", "deletePickedItems ${item.landscapeId} deleted ${it}")
            }
            // A true result from the callback means the item was deleted; false means it is kept.
            if (existing) {
                deleted.add(item)
            } else {
                kept.add(item)
            }
        }
    }

    private fun applyDeleteResults(kept: List<LandscapeItem>, deleted: List<LandscapeItem>) {
        busyState.value = false
        // Kept items are only deselected and redrawn at their current index.
        for (item in kept) {
            item.isSelected = false
            val category = checkNotNull(categoryItemMap[item.categoryId])
            val index = category.items.indexOf(item)
            val change = LandscapeItemChange.ofChanged(index, item)
            itemChangedEvent.fire(change)
        }
        for (item in deleted) {
            val category = checkNotNull(categoryItemMap[item.categoryId])
            item.isSelected = false
            // The index is read before the item is removed, so the removal event carries the
            // position the item had.
            val index = category.items.indexOf(item)
            val change = LandscapeItemChange.ofRemoved(index, item)
            category.items.remove(item)
            itemChangedEvent.fire(change)

            // Also report the matching copy in the native category as removed
            val deletedNativeItems = categoryItemMap["native"]
            if (deletedNativeItems != null) {
                // The native copy is matched by landscapeId among items flagged isNative, and a
                // removal event is fired at its index.
                val i = deletedNativeItems.items.indexOfFirst() { it.isNative && it.landscapeId == item.landscapeId }
                if (i != -1) {
                    val nativeItem = deletedNativeItems.items[i]
                    val nativeChange = LandscapeItemChange.ofRemoved(i, nativeItem)
                    itemChangedEvent.fire(nativeChange)
                }

            }
            // If the deleted landscape is the one set via setEditedLandscape, the host is asked to
            // select that item's category.
            if (item.landscapeId == editedLandscapeId) {
                val event = CategoryChangeEvent(category.id)
                event.selected = true
                onCategoryStateChanged(event)
            }
        }
        exitActionMode()
        // itemsDeletedEvent is skipped when every callback returned false.
        if (deleted.isNotEmpty()) {
            itemsDeletedEvent.fire(deleted)
        }
    }

    fun confirmDelete() {
        log("ActionModeController", "onDeleteConfirmed")
        busyState.value = true
        // Throws if a delete is already running, because deleteTask is cleared only in doFinish.
        check(deleteTask == null)

        // doRun builds the two lists and doFinish hands them to applyDeleteResults. The
        // checkNotNull calls there assume doRun completed before finish.
        val task = object: CoroutineTask(App.taskScope()) {
            private var deleted: MutableList<LandscapeItem>? = null
            private var kept: MutableList<LandscapeItem>? = null

            override fun doRun() {
                log("ActionModeController", "doRun: delete ${selectedItems.size} items")
                val deleted = mutableListOf<LandscapeItem>()
                val kept = mutableListOf<LandscapeItem>()
                partitionPickedItems(deleted, kept)
                this.deleted = deleted
                this.kept = kept

            }

            override fun doFinish(e: TaskEvent) {
                applyDeleteResults(checkNotNull(kept), checkNotNull(deleted))
                deleteTask = null
            }
        }
        task.start()
        deleteTask = task
    }

    fun clearSelection() {
        selectedItems.forEach { item ->
            item.isSelected = false
            val category = checkNotNull(categoryItemMap[item.categoryId])
            val index = category.items.indexOf(item)
            // Items no longer in their category list get no event, but they are still deselected
            // and dropped from the selection.
            if (index > -1) {
                val change = LandscapeItemChange.ofChanged(index, item)
                itemChangedEvent.fire(change)
            }
        }
        selectedItems.clear()
        actionModeState.value = ActionModeState(false)
    }

    fun dismissBusyState() {
        // Clears the busy flag that share sets, and also ends action mode.
        busyState.value = false
        actionModeState.value = ActionModeState(false)
    }


    fun onBackPressed() {
        onActionModeItemClick(1)
    }

    fun setLandscapeCategoryViewItemMap(landscapeCategoryViewItemMap: Map<String, CategoryViewItem>) {
        categoryItemMap = landscapeCategoryViewItemMap
    }

    fun setEditedLandscape(landscapeId: String?) {
        editedLandscapeId = landscapeId
    }

    companion object {
    }
}
