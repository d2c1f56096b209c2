/*
 * Drives a landscape card screen. onViewCreated parses the item from the args bundle, attaches its
 * LandscapeInfo and builds the menu flags. When the manifest is missing, it starts an asynchronous
 * manifest load whose completion fills in the item and rebuilds the menu. User actions such as
 * menu ids, open, purchase, rewarded video, delete and back end in notifyFinish, which hands
 * onFinish an ActivityResultData holding the original args, any extra values and the geo binding.
 * The view gets state through the Observables and lateinit callbacks, which must be assigned
 * before the actions that call them. EditLandscapeController2 carries editor requests and results;
 * its subscriptions and any pending load are dropped in onViewDestroyed and onDispose.
 */
package yo.landcape.ui.mp.card

import rs.core.CoreConfig
import rs.core.d
import rs.core.p
import rs.core.event.FunctionSignal
import rs.core.event.Observable
import rs.core.json.JsonUtil
import rs.core.locale.LocalizedStrings
import rs.core.system.DeviceInfo
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.util.ParamsBundle
import rs.lib.mp.ui.UiViewModel
import yo.core.AppBuild
import yo.landcape.ui.mp.organizer.controller.EditLandscapeController2
import yo.landcape.ui.mp.organizer.viewmodel.ActionModeState
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeEditorResult
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.MenuState
import yo.landcape.ui.mp.organizer.viewmodel.repository.AuthorLandscapeRepository
import yo.landcape.ui.mp.organizer.viewmodel.repository.ImportedLandscapeRepository
import yo.landcape.ui.mp.organizer.viewmodel.repository.filestorage.FileLandscapeRepository
import yo.landcape.ui.mp.organizer.viewmodel.util.deleteItemFiles
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.LandscapeInfoRewardUtil
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.skyeraser.mp.viewmodel.SkyEraserResult
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.ActivityResultData
import yo.viewmodel.CheckBoxViewModel
import yo.viewmodel.Flag
import yo.viewmodel.Notice
import yo.viewmodel.PageState
import yo.viewmodel.TitledCode

class LandscapeCardViewModel : UiViewModel() {
    /**
     * Set only in onViewCreated; every getter and method that reads it throws
     * UninitializedPropertyAccessException if called earlier.
     */
    private lateinit var args: ParamsBundle
    /**
     * Becomes true once the editor reports a result with a landscape id; it adds "edited" to the
     * result in finishWithResult and makes onBackPressed finish with code 13.
     */
    private var edited: Boolean = false
    val landscapeItem = Observable<LandscapeItem?>(null)
    /**
     * Starts as ActionModeState(false) and is replaced with a new state on every updateMenuFlags
     * call.
     */
    val actionFlags: Observable<ActionModeState> = Observable(ActionModeState(false))

    /** The card's options menu, built from actionFlags' menu bits each time they are set. */
    val menuState = Observable<MenuState?>(null)

    /** Asks the card to offer TitledCode.actions in a choice dialog; the chosen code comes back in selectItem. */
    val actionsDialogRequest = ActionsDialogRequest()

    lateinit var onEditLandscape: (PageState) -> Unit
    var onPurchaseRequested: (() -> Unit)? = null
    lateinit var onFinish: (ActivityResultData) -> Unit
    val deleteConfirmEvent = Observable(ActionItemViewModel(false))
    /**
     * Only enables the test checkboxes in createPropertiesUi; it is never set to true here.
     */
    private var placeholderEnabled = false
    /**
     * Holds the one in-flight manifest load; loadLandscapeInfo refuses to start another while it
     * is non-null.
     */
    private var manifestLoadTask: Task2? = null

    var onManifestLoaded: ((Boolean) -> Unit)? = null
    val unlockDialogEvent: Observable<ActionItemViewModel> = Observable(ActionItemViewModel(false))
    lateinit var onUnlockButtonUpdated: (Flag) -> Unit
    lateinit var onVideoSectionUpdated: (Boolean) -> Unit
    lateinit var onOpenButtonUpdated: (Flag) -> Unit
    lateinit var onProgressViewVisibilityChanged: (Boolean) -> Unit
    lateinit var onShowToast: (Notice) -> Unit
    /**
     * Created on first use, so it needs args (for locationId) and must not be touched before
     * onViewCreated.
     */
    val geoViewModel: GeoLandscapeBindingDialogViewModel by lazy { createGeoViewModel() }

    private val callbacks = EditLandscapeController2()

    /**
     * Throws IllegalStateException if the args lack "locationId".
     */
    private val locationId: String get() = checkNotNull(args.getString("locationId"))
    private val geoBindingId: String?
        get() = args.getString(GEO_LANDSCAPE_BINDING_KEY)

    /**
     * Throws IllegalStateException when the item is missing or has no info attached yet.
     */
    private val landscapeInfo: LandscapeInfo
        get() = checkNotNull(landscapeItem.value?.landscapeInfo)

    val propertyItems: List<CheckBoxViewModel>
        get() {
            val ui = createPropertiesUi() ?: return emptyList()
            val list = mutableListOf<CheckBoxViewModel>()
            // Each item's id is the control's index in ui.children, not its position in the
            // returned list. If child 0 is hidden as development-only, the first item has id 1,
            // and setPropertyChecked(1, …) reaches children[1].
            ui.children.forEachIndexed { index, control ->
                // development-only controls are shown in dev mode only
                if ((!control.development || CoreConfig.devMode) && control is LandscapeCheckBox) {
                    val item = CheckBoxViewModel()
                    val repo = checkNotNull(control.repo)
                    // Reads the current value from the repo, so for picture landscapes the state
                    // shown comes from the global water and ice options.
                    item.checked = repo.b
                    item.id = index
                    item.label = LocalizedStrings.translate(control.label)
                    list.add(item)
                }
            }
            return list
        }

    private fun createGeoViewModel(): GeoLandscapeBindingDialogViewModel {
        return GeoLandscapeBindingDialogViewModel(locationId)
    }

    private fun createPropertiesUi(): LandscapePropertiesUi? {
        // Throws if no item is set. A missing LandscapeInfo or a missing manifest yields null,
        // which callers treat as having no properties.
        val item = checkNotNull(landscapeItem.value)
        val  landscapeInfo: LandscapeInfo? = item.landscapeInfo
        if (landscapeInfo == null) {
            return null
        }
        // The placeholder: six unbacked checkboxes with no repo.
        if (placeholderEnabled && landscapeInfo.hasManifest && landscapeInfo.manifest.propertiesUi == null) {
            val ui = LandscapePropertiesUi()
            for (i in 0 .. 5) {
                val check = LandscapeCheckBox()
                check.label = "name $i"
                check.setDefault(false)
                check.id = "id_$i"   // should have unique id
                ui.children.add(check)
            }
            return ui
        }
        return if (landscapeInfo.hasManifest) {
            if (landscapeInfo.manifest.type == "picture") {
                // Picture manifests must not declare their own properties UI; if one does, this
                // throws IllegalStateException.
                check(landscapeInfo.manifest.propertiesUi == null)
                createWaterIceUi(landscapeInfo)
            } else {
                landscapeInfo.manifest.propertiesUi
            }
        } else {
            null
        }
    }

    /**
     * Completion callback for the repository deletes started in requestLandscapeSelection; it
     * always hides the progress view first.
     */
    private fun finishEdit(ok: Boolean) {
        onProgressViewVisibilityChanged(false)
        if (ok) {
            val item = landscapeItem.value ?: return
            // On an emulator the item's files are kept on disk.
            if (!DeviceInfo.isEmulator()) {
                deleteItemFiles(item)
            }
            notifyFinish(12)
        } else {
            onShowToast(Notice(LocalizedStrings.translate("Error"), false))
        }
    }

    /**
     * Handles editResultEvent from the editor controller. A result without a landscape id is
     * ignored and does not mark the card as edited.
     */
    private fun applyLandscapeSelection(result: LandscapeEditorResult?) {
        if (result == null) return
        val landscapeId = result.landscapeId
        if (landscapeId == null) return
        edited = true
        val item = landscapeItem.value
        if (item == null) return
        // The editor produced a different landscape than the one shown, so the card closes with
        // code 13 rather than showing a stale item.
        if (item.landscapeId != landscapeId) {
            notifyFinish(13)
            return
        }
        // The item is rebuilt from the collection under the "author" category; this throws if the
        // collection has no entry for the id.
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        landscapeItem.value = FileLandscapeRepository.Companion.createItem("author", info)
    }

    /**
     * Runs once, from the task's finish signal. onManifestLoaded hears both success and failure,
     * and clearing manifestLoadTask at the end lets a later loadLandscapeInfo start a new load.
     */
    private fun handleManifestLoaded(task: LandscapeManifestLoadTask, item: LandscapeItem, event: TaskEvent) {
        if (task.isSuccess) {
            p(TAG, "manifest loaded=${task.isSuccess}")
            val manifest = LandscapeInfoCollection.getOrNull(item.landscapeId)
            if (manifest != null) {
                // Info that is already attached is kept; only an empty slot is filled.
                if (item.landscapeInfo == null) item.landscapeInfo = manifest
                // The flags are rebuilt before the item is set again, so actionFlags and menuState
                // already reflect the manifest when landscapeItem is assigned.
                updateMenuFlags()
                landscapeItem.value = item
            }
        }
        p(TAG, "onManifestLoaded: ok=${task.isSuccess} for ${item.landscapeId}")
        onManifestLoaded?.invoke(task.isSuccess)
        manifestLoadTask = null
    }

    /**
     * Only raises a confirmation through deleteConfirmEvent; the deletion itself happens in
     * requestLandscapeSelection.
     */
    private fun showDeleteConfirmation() {
        val item = landscapeItem.value ?: return
        val confirm = ActionItemViewModel(true)
        confirm.title = LocalizedStrings.formatString("Delete landscape \"{0}\"?", item.customTitle ?: "")
        deleteConfirmEvent.value = confirm
    }

    private fun handleAuthorResult(ok: Boolean) {
        finishEdit(ok)
    }

    private fun handleRecentResult(ok: Boolean) {
        finishEdit(ok)
    }

    /**
     * Call when sky mask request received
     */
    private fun onSkyMaskRequested() {
        val item = landscapeItem.value ?: return
        // Only author landscapes can reach this; any other category throws IllegalStateException.
        check(item.category == "author")
        val info = item.landscapeInfo ?: return

        // If the sky was already masked automatically, the card closes with code 19 instead of
        // opening the editor.
        if (info.manifest.defaultView.manifest.wasSkyAutoMasked) {
            notifyFinish(19)
        } else {
            callbacks.onEditLandscape(item)
        }
    }

    private fun onLandscapeSelectionChanged(it: LandscapeEditorResult) {
        applyLandscapeSelection(it)
    }

    private fun onEditLandscapeRequested(it: PageState) {
        onEditLandscape(it)
    }

    /**
     * Finishes with code 10 and the landscape id as the uri. "edited" and "landscape_unlocked" are
     * added only when true, never written as false.
     */
    private fun finishWithResult(purchased: Boolean) {
        val result = ParamsBundle()
        if (edited) {
            result.putBoolean("edited", true)
        }
        if (purchased) {
            result.putBoolean("landscape_unlocked", true)
        }
        val item = checkNotNull(landscapeItem.value)
        notifyFinish(10, result, item.landscapeId)
    }

    private fun cancelManifestLoad() {
        val task = manifestLoadTask
        if (task != null) {
            // remove our listener before cancelling the task
            task.onFinishSignal.clear()
            task.cancel()
            // Cleared so that loadLandscapeInfo can start a fresh load later.
            manifestLoadTask = null
        }
    }

    /**
     * Offers the options only if at least one view's manifest has water. Both checkboxes write
     * global options, so toggling them here affects every photo landscape. Water sits at index 0
     * and ice at index 1.
     */
    private fun createWaterIceUi(info: LandscapeInfo): LandscapePropertiesUi? {
        val viewWaterSupportedMap = info.manifest.views
        var iceOrWaterSupported: Boolean = false
        for (manifest in viewWaterSupportedMap) {
            if (manifest.manifest.water != null) {
                iceOrWaterSupported = true
                break
            }
        }
        if (!iceOrWaterSupported) {
            return null
        }

        val ui = LandscapePropertiesUi()

        val water = LandscapeCheckBox()
        water.id = "water"
        water.label = LocalizedStrings.translate("Water")
        water.repo = WaterRepo()
        ui.children.add(water)

        val ice = LandscapeCheckBox()
        ice.id = "ice"
        ice.label = LocalizedStrings.translate("Ice")
        ice.repo = IceRepo()
        ui.children.add(ice)
        return ui
    }

    /**
     * All card exits pass through here: the original args are copied first and the extra args
     * after them. When the card is bound to a geo location, the currently selected binding id is
     * added under the same key it was read from.
     */
    private fun notifyFinish(code: Int, args: ParamsBundle? = null, uri: String? = null) {
        p(TAG, "done: code=${code}, uri=$uri")
        val result = ParamsBundle()
        result.putAll(this.args)
        if (args != null) {
            result.putAll(args)
        }
        if (isGeoLocation()) {
            val id = geoViewModel.selectedId.value
            if (id != null) {
                result.putString(GEO_LANDSCAPE_BINDING_KEY, id)
            }
        }
        onFinish(ActivityResultData(code, result, uri))
    }

    /**
     * isLocked means a free licence and a premium item. The open flag is its inverse, and the
     * unlock flag equals it. The video section additionally requires that the item is not already
     * unlocked.
     */
    private fun updateActionButtons() {

        val m = YoModel.licenseManager
        val item = landscapeItem.value  ?: return
        val isLocked = m.isFree && item.isPremium
        val openButton = Flag(!isLocked, LocalizedStrings.translate("Open"))
        onOpenButtonUpdated(openButton)

        val unlockFlag = Flag(isLocked, LocalizedStrings.translate("Unlock landscape"))
        onUnlockButtonUpdated(unlockFlag)

        val isVideo = m.isFree && item.isPremium && !item.isUnlocked
        onVideoSectionUpdated(isVideo)
    }
    /**
     * Sets a menu bit per available action, and onMenuAction dispatches on the same values.
     */
    private fun updateMenuFlags() {
        val item = landscapeItem.value ?: return
        val isAuthor = item.category == "author"
        val isRecent = item.category == "recent"
        // flags are menu item ids
        val flags = ActionModeState(true)

        // The surprise bit is set only when this card's landscape is the one currently resolved
        // for the location and its manifest's surprise menu has at least one child.
        val infoId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        if (infoId == item.landscapeId) {
            val info = LandscapeInfoCollection.getOrNull(infoId)
            val manifest: LandscapeManifest? = if (info?.hasManifest == true) info.manifest else null
            val surpriseMenuUi: LandscapeSurpriseMenuUi? = manifest?.surpriseMenuUi
            val hasSurprises = !surpriseMenuUi?.children.isNullOrEmpty()
            if (hasSurprises) {
                flags.setFlag(2, true)
            }
        }
        if (AppBuild.isDevelopmentBuild()) {
            // In development builds this bit is set for every category except author.
            flags.setFlag(16, !isAuthor)
        }

        if ((isRecent || isAuthor) && DeviceInfo.isAvailable()) {
            flags.setFlag(4096, true)
        }

        // Yla URLs are excluded, so those author landscapes get none of the author actions below.
        if (isAuthor && !LandscapeInfo.isYlaUrl(item.landscapeId)) {
            val manifest = item.landscapeInfo
            if (manifest != null && manifest.hasManifest && manifest.manifest.defaultView.manifest.wantSky) {
                flags.setFlag(1048576)
            }
            flags.setFlag(268435456, true)
            flags.setFlag(65536)
            flags.setFlag(1)
        }
        actionFlags.value = flags
        menuState.value = MenuState.fromFlags(flags)
    }

    /**
     * The "item" string must hold the item's JSON; its info comes from the collection and may be
     * null until the manifest is loaded.
     */
    fun onViewCreated(args: ParamsBundle) {
        this.args = args

        val itemString = args.requireString("item")

        val parsedItem = LandscapeItem.fromJson(JsonUtil.parse(itemString))
        parsedItem.landscapeInfo = LandscapeInfoCollection.getOrNull(parsedItem.landscapeId)
        landscapeItem.value = parsedItem

        val item = landscapeItem.value ?: error("landscapeItem.value is null unexpectedly, itemString=$itemString")
        p(TAG, "onViewCreated: $item")
        // Runs before any load, so the menu is built from what is known now and built again in
        // handleManifestLoaded.
        updateMenuFlags()
        if (item.landscapeInfo?.hasManifest != true) {
            // Native landscapes return here, before the geo selection and the subscriptions below
            // are set up.
            if (LandscapeInfo.isNative(item.landscapeId)) {
                return
            }
            loadLandscapeInfo()
        }
        if (isGeoLocation()) {
            // The selection starts from the binding passed in, so onBackPressed can tell whether
            // the user changed it.
            geoViewModel.selectedId.value = geoBindingId
        }

        // The sky eraser request is forwarded to the view as a page to open, and editor results go
        // to applyLandscapeSelection.
        callbacks.skyEraserRequest.subscribe { onEditLandscapeRequested(it)}
        callbacks.editResultEvent.subscribe { onLandscapeSelectionChanged(it)}
    }
    /**
     * Ids are the menu bits set in updateMenuFlags; any other id, including 2 and 16, does nothing
     * here.
     */
    fun onMenuAction(id: Int) {
        val item = landscapeItem.value ?: return
                when (id) {
                    1 -> callbacks.openProperties(item)
                    4096 -> showDeleteConfirmation()
                    65536 -> notifyFinish(18)
                    1048576 -> notifyFinish(17)
                    268435456 -> onSkyMaskRequested()
                }
    }

    /**
     * Returns true when the card has finished itself, and false so the caller handles back. An
     * edit wins with code 13. Otherwise a changed geo selection gives code 10: with "a" in the
     * args and "b" selected, the result carries binding "b".
     */
    fun onBackPressed(): Boolean {
        val edited = this.edited
        if (edited) {
            notifyFinish(13)
            return true
        }
        if (geoBindingId != geoViewModel.selectedId.value) {
            notifyFinish(10)
            return true
        }
        return false
    }

    fun onOpenPressed() {
        onOpenAction()
    }

    /**
     * Despite its name, this deletes the item through the repository for its category, and
     * finishEdit receives the outcome. Categories other than author and recent throw
     * IllegalStateException.
     */
    fun requestLandscapeSelection() {
        onProgressViewVisibilityChanged(true)
        val item = landscapeItem.value ?: return
        when(item.category) {
            "author" -> AuthorLandscapeRepository.deleteLandscape(item, ::handleAuthorResult)

            "recent" -> ImportedLandscapeRepository.deleteLandscape(item, ::handleRecentResult)

            else -> throw IllegalStateException("Not implemented")
        }

    }

    /**
     * The card's view is gone: the subscriptions and the manifest load that onViewCreated started
     * are dropped; a new view calls onViewCreated again.
     */
    fun onViewDestroyed() {
        // Subscriptions from onViewCreated are dropped so a new view does not receive events
        // twice.
        callbacks.disposeEvents()
        cancelManifestLoad()
    }

    fun cancelLoading() {
            cancelManifestLoad()
    }

    /**
     * Here 268435456 opens the editor directly, whereas onMenuAction routes the same id through
     * onSkyMaskRequested and its auto-mask check.
     */
    fun onLandscapeMenuAction(id: Int) {
        val item = landscapeItem.value ?: return

        when (id) {
           16777216 -> callbacks.openOutlineEditor(item)

           268435456 -> callbacks.onEditLandscape(item)

       }
    }

    /** The action chosen in the actions dialog (its code) runs as a landscape menu action. */
    fun selectItem(code: Int) {
        onLandscapeMenuAction(code)
    }

    /** The card's comments section is set up: its unlock part is shown again from the licence state. */
    fun onCommentsLoaded() {
        updateActionButtons()
    }

    fun onSkyEraserResult(skyEraserResult: SkyEraserResult) {
        callbacks.onEditLandscapeResult(skyEraserResult)
    }

    fun onVisible() {
        updateActionButtons()
    }


    /**
     * The index must come from a propertyItems id: the UI is built again on every call, and the
     * child at that index is cast to LandscapeCheckBox.
     */
    fun setPropertyChecked(index: Int, checked: Boolean) {
        val ui = createPropertiesUi()
        if (ui == null) {
            return
        }
        val check = ui.children[index] as LandscapeCheckBox
        // Throws IllegalStateException for checkboxes without a repo, such as the placeholder
        // ones.
        checkNotNull(check.repo).b = checked
        p(TAG, "onLandscapePropertyChanged: ${check.id} -> ${checked}")
    }

    fun isGeoLocation(): Boolean {
        return args.getBoolean("isGeoLocation", false)
    }

    /**
     * Throws if no item is set.
     */
    fun isRemoteOrNative(): Boolean = checkNotNull(landscapeItem.value).let {
        LandscapeInfo.isRemote(it.landscapeId) || LandscapeInfo.isNative(it.landscapeId)
    }

    /**
     * Only one load runs at a time. If the item already has a manifest, the listener is told
     * success at once and no task is created.
     */
    fun loadLandscapeInfo() {
        if (manifestLoadTask != null) {
            d(TAG, "loadLandscapeInfo: manifest already loading ...")
            return
        }
        val item = landscapeItem.value ?: return
        if (!item.hasManifest()) {
            p(TAG, "loadLandscapeInfo")
            val task = LandscapeManifestLoadTask(item.landscapeId)
            // The handler is attached with once, so it fires at most once for each task.
            task.onFinishSignal.once { handleManifestLoaded(task, item, it) }
            manifestLoadTask = task
            task.start()
        } else {
            onManifestLoaded?.invoke(true)
        }
    }

    /**
     * Open, primary and purchase presses all land here. A free licence with a premium item asks
     * for a purchase when purchases are allowed, and does nothing more if no handler is set.
     * Otherwise the card finishes with purchased false.
     */
    fun onOpenAction() {
        val m = YoModel.licenseManager
        val item = checkNotNull(landscapeItem.value) {"landscapeItem.value is null"}
                if (m.isFree && item.isPremium) {
                    if (AppBuild.isPurchaseAllowed())
                        onPurchaseRequested?.invoke()
                    else
                        finishWithResult(false)

                } else {
                    finishWithResult(false)
                }
    }

    fun onRewardedVideoFinished(result: RewardedVideoResult) {
        p("onRewardedVideoFinish(), result=${result.code}")
        // Results with these codes return without changing the trial mode or finishing the card.
        if (result.code == 6 ||
                result.code == 2
                || result.code == 5) {
            return
        }
        // Throws if the item has no info attached. A watched ad also marks the result as unlocked.
        LandscapeInfoRewardUtil.updateTrialModeAfterRewardedVideo(landscapeInfo, result.wasAdWatched())
        finishWithResult(result.wasAdWatched())
    }

    fun onSurpriseSelected(id: String) {
        val bundle = ParamsBundle()
        bundle.putString("surprise_id", id)
        // Finishes with code 14, and the chosen surprise id is added to the args.
        notifyFinish(14, bundle)
    }

    fun onPurchasePressed() {
        onOpenAction()
    }

    fun getTitle(): String {
        val item = checkNotNull(landscapeItem.value)
        // A custom-title flag with a null title falls back to the generic label.
        return if (item.hasCustomTitle) {
            item.customTitle ?: LocalizedStrings.translate("Landscape")
        } else if (item.category == "random") {
            LocalizedStrings.translate("Random landscape")
        } else {
            LocalizedStrings.translate("Landscape")
        }
    }

    fun onPrimaryPressed() {
        onOpenAction()
    }

    fun onShown() {
        updateActionButtons()
    }

    /**
     * The nullable callbacks are cleared; the lateinit ones remain assigned.
     */
    override fun onDispose() {
        deleteConfirmEvent.clear()
        unlockDialogEvent.clear()
        callbacks.disposeEvents()
        cancelManifestLoad()
        onPurchaseRequested = null
        onManifestLoaded = null
    }

    /** A request with no replay: observe() only hears the requests fired after it. */
    class ActionsDialogRequest : FunctionSignal<TitledCode>() {
        fun observe(f: (TitledCode) -> Unit) = add(f)
    }

    companion object {
        private const val TAG = "LandscapeOrganizer::LandscapeCardViewModel"
        /**
         * The same key is used to read the initial binding from the args and to write the selected
         * binding into the result.
         */
        private const val GEO_LANDSCAPE_BINDING_KEY = "geoLandscapeBinding"
    }
}
