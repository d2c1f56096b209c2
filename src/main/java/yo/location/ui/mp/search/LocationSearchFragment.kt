/*
 * Hosts a location search screen: it inflates a layout holding a LocationSearchView, passes the
 * view's user events (typing, clear, voice, item taps, long-press menus, drags and swipes) to a
 * LocationSearchController, and subscribes to the controller's signals to push items, state,
 * messages and keyboard changes back into the view. The controller is created with the fragment
 * and configured from the arguments in onCreate. It is wired in onViewCreated by setupSearchView
 * and then bindViewModel, and disposed in onDestroyView. Keyboard visibility is mirrored in
 * keyboardVisible and written to UiOptions when the controller reports a home selection, so the
 * next search can start with the keyboard in the same state. Deleting an item shows an undo
 * snackbar, and a return to portrait fires stateEvent for the host.
 */
package yo.location.ui.mp.search

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import rs.core.android.AndroidUtil
import rs.core.event.EventListeners
import rs.core.event.UnitSignal
import rs.core.locale.LocalizedStrings
import rs.core.logMessage
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.lib.AppLog
import rs.lib.android.util.BundleUtils
import rs.lib.android.util.BundleUtils2
import rs.lib.android.util.ContextUtils
import rs.lib.android.util.DimenUtil
import rs.lib.android.util.SpeechSupport
import yo.core.location.LocationManager2
import yo.lib.mp.StorageHolder
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import yo.lib.permission.ActivityPermissionDelegate
import yo.location.ui.mp.IconIds
import yo.location.ui.mp.LocationAccessDialog
import yo.location.ui.mp.StringIds
import yo.location.ui.mp.properties.LocationEditState
import yo.location.ui.mp.search.view.LocationSearchView
import yo.location.ui.mp.search.view.SwipeTouchCallback
import yo.os.resources.ColorIds
import yo.ui.YoFragment
import yo.ui.util.EditorWatcher
import yo.viewmodel.PageState

class LocationSearchFragment: YoFragment() {
    private lateinit var rootView: View
    /**
     * Last known keyboard visibility: updated from the view's keyboard signal, captured before a
     * snackbar hides the keyboard, and saved to UiOptions on home selection.
     */
    private var keyboardVisible = false
    /**
     * Undo snackbar currently shown, or null; at most one is kept, because showSnackbar dismisses
     * the previous one first and onStop dismisses it.
     */
    private var snackbar: Snackbar? = null
    /**
     * Orientation last seen, as a Configuration constant; 0 until onViewCreated sets it, and
     * onConfigurationChanged compares against it to detect a change.
     */
    private var orientation = 0
    private var itemTouchHelper: ItemTouchHelper? = null
    private var listAdapter: SwipeTouchCallback? = null
    /**
     * Reused buffer filled by getGlobalVisibleRect on each touch, so isTouchOutside can compare
     * raw screen coordinates with the search view's bottom edge.
     */
    private val visibleRect = Rect()
    private val searchBridge = LocationMenuController()
    /**
     * Created with location permission marked as requested; forceDetect is on for API 30 and
     * newer.
     */
    val viewModel = LocationSearchController().apply {
        setLocationPermissionRequested(true)
        forceDetect = Build.VERSION.SDK_INT >= 30
    }
    /**
     * Fired when the device returns to portrait on a non-tablet layout; its listeners are removed
     * in onDestroyView.
     */
    val stateEvent = UnitSignal()

    /** Asks the host to close this search and open it afresh. */
    val onRestartRequest = UnitSignal()

    init {
        logTag = "LocationSearchFragment"
    }

    /**
     * Looked up on each access, so it only works between onCreateContentView, which sets rootView,
     * and onDestroyView.
     */
    private val searchView: LocationSearchView get() {
        return rootView.findViewById<LocationSearchView>(IconIds.iconSlotBigM)
    }

    private val rootContentView: View get() = rootView.findViewById<View>(IconIds.content)

    private val locationManager: LocationManager2 get() = YoModel.locationManager

    /**
     * 0 when no argument is set, which makes onCreateContentView fall back to the default layout.
     */
    private val customLayout: Int get() = arguments?.getInt("custom_layout", 0) ?: 0

    private fun isInitialHomeSearch(): Boolean = arguments?.getBoolean("initial_home_search") ?: false
    private fun isPersonalAdsEnabled(): Boolean = arguments?.getBoolean("personal_ads_enabled") ?: false
    private fun isPickerMode(): Boolean = arguments?.getBoolean("is_picker_mode") ?: false

    /**
     * Attached to the root view: an ACTION_DOWN while the search view is on screen may confirm the
     * current selection and consume the event; all other events pass through.
     */
    private val touchListener = object: View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            // getGlobalVisibleRect returns false when the view is not visible on screen, and
            // otherwise fills visibleRect for isTouchOutside.
            if (!searchView.getGlobalVisibleRect(visibleRect)) return false
            if (motionEvent.action != MotionEvent.ACTION_DOWN) return false

            orientation = resources.configuration.orientation
            val isLandscapeOrientation = orientation == Configuration.ORIENTATION_LANDSCAPE
            val touchOutside = isTouchOutside(motionEvent)

            // Selection is confirmed for an outside touch, for any touch in release mode while in
            // landscape, or for any touch in debug mode; every other touch returns false so the
            // view handles it.
            if (!touchOutside && (!DeviceInfo.isReleaseMode() || !isLandscapeOrientation) && !DeviceInfo.isDebugMode()) {
                return false
            }
            viewModel.confirmSelection()
            return true
        }

        // A touch below the search view counts as outside unless it is near the left or right screen edge
        private fun isTouchOutside(event: MotionEvent): Boolean {
            // Before API 29 any touch below the view counts as outside, with no edge margins.
            if (Build.VERSION.SDK_INT < 29 && event.rawY > visibleRect.bottom) return true
            // Edge margin of 48 dp, e.g. 144 px at density 3; on a 1080 px wide screen, a touch
            // below the view with rawX under 144 or over 936 is treated as inside.
            val margin = DimenUtil.dpToPxRounded(activity, 48)
            val screenWidth =
                AndroidUtil.getScreenSize(checkNotNull(activity)).x
            val marginValue = if (event.rawX < margin || event.rawX > screenWidth - margin) 1 else 0
            val bottom = event.rawY > visibleRect.bottom
            return bottom && marginValue == 0
        }
    }

    /**
     * Shows a LocationAccessDialog whose settings action is redirected to the controller's home
     * button handler; it is triggered by locationSignal.
     */
    private fun openHomeSearch() {

        class CancelSearchTask(activity: FragmentActivity): LocationAccessDialog(activity) {
            override fun onOpenSettings() {
                viewModel.onHomeButtonClick()
            }
        }

        val activity = requireActivity()
        val task = CancelSearchTask(activity)
        task.showDialog()
    }

    private fun bindViewModel() {
        // Stores the current keyboard state in UiOptions so that onViewCreated of the next search
        // can restore it.
        viewModel.homeSelected.subscribe {
            UiOptions.Hud.locationSearchController.setKeyboardVisible(keyboardVisible)
        }
        viewModel.items.subscribe { items ->
            searchView.showItems(items)
        }
        viewModel.undoSignal.subscribe { index ->
            searchView.notifyItemInsertedAt(index)
        }
        viewModel.selectSignal.subscribe { index ->
            scrollToItem(index)
        }
        viewModel.deletedSignal.subscribe {  index ->
            searchView.removeItem(index)
        }
        // event holds the from and to positions, in that order.
        viewModel.movedSignal.subscribe { event ->
            searchView.swapItems(event[0], event[1])
        }
        // State is forwarded as it is; onViewCreated may override it afterwards for an initial
        // home search.
        viewModel.state.subscribe { state ->
            searchView.state = state
        }
        viewModel.callbacks.changedEvent.subscribe { model ->
            searchView.updateGeoLocationButton(model)
        }
        viewModel.title.subscribe { title ->
            searchView.editorHint = title
        }
        viewModel.noResultsMessage.subscribe { message ->
            searchView.showNoResults(message)
        }
        viewModel.errorMessage.subscribe { message ->
            searchView.showError(message)
        }
        viewModel.infoSignal.subscribe { info ->
            searchView.showHint(info)
        }
        viewModel.resetSignal.subscribe {
            searchView.resetSearch()
        }
        viewModel.weatherSignal.subscribe {
            searchView.showKeyboard()
        }
        viewModel.homeListSignal.subscribe {
            searchView.hideKeyboard(true)
        }
        viewModel.navigateSignal.subscribe { event ->
            handleStateEvent(event)
        }
        viewModel.locationSignal.subscribe {
            openHomeSearch()
        }
        viewModel.searchTextSignal.subscribe { text ->
            searchView.setText(text)
        }
        // Removal goes through showSnackbar, which removes the row itself and offers an undo.
        viewModel.setItemRemovedListener { index, item ->
            showSnackbar(index, item)
        }
    }


    /**
     * Only position 11 is acted on, by showing the keyboard; all other page states are ignored.
     */
    private fun handleStateEvent(event: PageState) {
        if (event.position == 11) {
            val activity = requireActivity()
            AndroidUtil.showKeyboardFor(activity)
            return
        }
    }

    /**
     * Only re-binds the row at index through notifyItemChangedAt; no scrolling is done here.
     */
    private fun scrollToItem(index: Int) {
        searchView.notifyItemChangedAt(index)
    }

    /**
     * Called only on an actual orientation change on a non-tablet layout; turning away from
     * portrait does nothing, and returning to it fires stateEvent.
     */
    private fun onOrientationChangedTo(value: Int) {
        if (value != Configuration.ORIENTATION_PORTRAIT) return
        logMessage(checkNotNull(logTag), "onOrientationChangedTo: $value reopening search")
        this.stateEvent.fire()
    }

    /**
     * Replaces any visible snackbar, removes the row at index from the view, hides the keyboard
     * while remembering whether it was shown, and offers a short Undo that hands the same index
     * and item back to the controller.
     */
    private fun showSnackbar(index: Int, item: LocationItem) {
        var previousSnackbarVisible = false
        if (snackbar != null) {
            previousSnackbarVisible = true
            snackbar!!.dismiss()
            snackbar = null
        }
        AppLog.logTagged(logTag, "showSnackbar: ${item.locationId}, previous visible $previousSnackbarVisible")
        searchView.removeItem(index)

        // Read before hideKeyboard, so keyboardVisible keeps the state the user had rather than
        // the hidden state.
        val shown = searchView.getKeyboardVisible().value as Boolean
        searchView.hideKeyboard(true)
        keyboardVisible = shown

        val listener = object : Snackbar.Callback() {
            override fun onShown(snackbar: Snackbar?) {
                AppLog.logTagged(logTag, "showSnackbar: shown ${item.locationId}")
                this@LocationSearchFragment.snackbar = snackbar
            }

            private var handled = false

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // DISMISS_EVENT_ACTION means Undo was pressed, so the deletion counts as
                // cancelled.
                val cancelled = event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_ACTION
                AppLog.logTagged(logTag, "showSnackbar: dismiss for ${item.locationId}, cancelled $cancelled, event=$event")
                // Cleared on every dismissal, so neither onStop nor the next showSnackbar
                // dismisses a finished snackbar.
                this@LocationSearchFragment.snackbar = null
                if (cancelled || handled) return

                handled = true
            }
        }

        val snackbar = Snackbar.make(searchView, LocalizedStrings.translate("Delete"), Snackbar.LENGTH_SHORT)
        snackbar.setAction(LocalizedStrings.translate("Undo")) {
            viewModel.onUndoDeletion(index, item)
        }
        snackbar.addCallback(listener)
        snackbar.show()
        // Stored before onShown runs, so a quick second deletion can still dismiss this one.
        this.snackbar = snackbar
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AppLog.logTagged(logTag, "doCreateView")
        // customLayout is 0 unless set, e.g. by newPickerInstance, so the default layout is used
        // otherwise.
        val layoutId = if (customLayout > 0) customLayout else StringIds.stringSlotE
        val view = inflater.inflate(layoutId, container, false)
        rootView = view
        return rootView
    }

    /**
     * On non-tablet layouts, turning to landscape widens the search view to 420 dp, and any change
     * is passed to onOrientationChangedTo; orientation is updated in every case so the next call
     * compares with this one.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val tablet = resources.getBoolean(ColorIds.color3)
        val newOrientation = resources.configuration.orientation
        if (!tablet && orientation != newOrientation) {
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                val layoutParams = searchView.layoutParams
                layoutParams.width = DimenUtil.dpToPxRounded(context, 420)
                searchView.layoutParams = layoutParams
            }
            onOrientationChangedTo(newOrientation)
        }
        orientation = newOrientation
    }

    /**
     * Runs before the view exists, so the controller's permission checker, geolocation mode and
     * read-only flag are set before setupSearchView binds it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = this.requireActivity()
        val permissionManager = StorageHolder.permissions
        viewModel.setPermissionChecker(ActivityPermissionDelegate(activity, permissionManager))
        AppLog.logTagged(logTag, "onCreate: isInitialHomeSearch=${isInitialHomeSearch()}")
        viewModel.geoLocationMode = isInitialHomeSearch()
        viewModel.setReadOnly(isPickerMode())
    }

    /**
     * The controller is told the view is gone and disposed before the popup selection, touch
     * listener and search view are released and the stateEvent listeners removed.
     */
    override fun onDestroyView() {
        AppLog.logTagged(logTag, "onDestroyView")
        viewModel.onViewDestroyed()
        viewModel.dispose()
        searchBridge.clearSelection()
        rootView.setOnTouchListener(null)
        searchView.release()
        stateEvent.removeAll()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        viewModel.refreshHomeItem()
    }

    override fun canKeepFragment(): Boolean {
        return false
    }

    /**
     * The controller writes its state into a plain map, which is converted to a Bundle;
     * onViewCreated reverses this with BundleUtils.toMap.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val bag = mutableMapOf<String, Any>()
        viewModel.onSaveState(bag)
        outState.putAll(BundleUtils2.toBundle(bag))
    }

    /**
     * The undo snackbar and the popup menu are both closed when the fragment stops.
     */
    override fun onStop() {
        snackbar?.dismiss()
        snackbar = null
        searchBridge.dismiss()
        super.onStop()
    }

    /**
     * Back counts as handled when the controller's onBackPressed2 returns true; the view's back
     * button uses the same call.
     */
    override fun isBackHandled(): Boolean = viewModel.onBackPressed2()

    /**
     * Pads the view at top and bottom by the combined system bar and display cutout insets, keeps
     * its side padding, and returns the insets unconsumed.
     */
    private fun applyWindowInsets(view: View, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val safeDrawing = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        view.setPadding(view.paddingLeft, safeDrawing.top, view.paddingRight, safeDrawing.bottom)
        return insets
    }

    /**
     * Passes every user event of the search view to the controller and sets up drag and swipe
     * handling; called from onViewCreated before bindViewModel.
     */
    private fun setupSearchView() {
        searchView.personalizedAdsEnabled = isPersonalAdsEnabled()
        // bind runs only when the view is not already attached.
        if (!searchView.isAttached) {
            searchView.bind(viewModel)
        }
        searchView.getKeyboardVisible().subscribe { visible ->
            keyboardVisible = visible as Boolean
        }
        searchView.backClickEvent.subscribe {
            viewModel.onBackPressed2()
        }
        searchView.queryChangedEvent.subscribe { text ->
            viewModel.onSearchTextChanged(text)
        }
        searchView.clearEvent.subscribe {
            viewModel.stopSearch()
        }
        searchView.voiceClickEvent.subscribe {
            viewModel.requestHomeLookup()
        }
        val voiceAvailable = SpeechSupport.isAvailable(requireContext())
        searchView.searchViewItemCallback.actionEvent.subscribe { item ->
            viewModel.onItemSelected(item)
        }
        // A long-press subscribes once to menuSignal before calling onMenuButtonClick, so the menu
        // items the controller emits in response are shown in a popup anchored to the pressed row.
        searchView.searchViewItemCallback.pressEvent.subscribe { event ->
            viewModel.menuSignal.once { items ->
                val activity = requireActivity()
                // When the popup closes, the pressed row is re-bound if it is still in the list;
                // indexOf returns -1 otherwise.
                searchBridge.dismissEvent.once {
                    val index = (viewModel.items.value as List<SearchItem>).indexOf(event.item)
                    if (index >= 0) {
                        searchView.notifyItemChangedAt(index)
                    }
                }
                searchBridge.show(activity, event.view, items)
                // A popup choice is passed back together with the pressed item.
                searchBridge.selectEvent.addDynamicListener(EventListeners.fromLambda { j ->
                    viewModel.onMenuItemSelected(j, event.item as LocationItem)
                })
            }
            viewModel.onMenuButtonClick(event.item as LocationItem)
        }
        searchView.searchViewItemCallback.toggleEvent.subscribe { item ->
            viewModel.onFavoriteToggle(item)
        }
        searchView.searchViewItemCallback.selectEvent.subscribe { item ->
            viewModel.onRecentItemClicked(item)
        }
        searchView.searchViewItemCallback.removeEvent.subscribe { item ->
            viewModel.onHomeItemClicked(item)
        }
        searchView.retryClickEvent.subscribe {
            viewModel.resumePendingTask()
        }
        searchView.setVoiceEnabled(voiceAvailable)
        val adapter = SwipeTouchCallback()
        listAdapter = adapter
        val helper = ItemTouchHelper(adapter).apply {
            itemTouchHelper = this
        }
        // Adapter positions are converted to indices within the recent list before the move is
        // reported.
        adapter.onMoveListener = { from, to ->
            val fromRecentIndex = viewModel.findRecentIndex(from)
            val toRecentIndex = viewModel.findRecentIndex(to)
            viewModel.onRecentMoved(fromRecentIndex, toRecentIndex)
        }
        // Every swipe reaches onItemSwiped; with 5 items, index 5 is out of range, so the
        // controller state and both item counts are recorded first.
        adapter.onSwipedListener = { index ->
            val items = viewModel.items.value
            AppLog.logTagged(logTag, "onItemSwipe: list items=${viewModel.items.value}")
            // Index beyond the list: record state for the crash report
            if (index > items.size - 1) {
                CrashReporter.setInt("searchState", viewModel.state.value.ordinal)
                CrashReporter.setInt("searchViewItemsCount", searchView.itemCount)
                CrashReporter.setInt("listItemCount", viewModel.items.value.size)
            }
            viewModel.onItemSwiped(index)
        }
        val rv = searchView
        rv.attachItemTouchHelper(helper)
    }

    /**
     * Listeners and bindings are set up before saved state is restored and the controller's
     * onViewCreated runs, so restored values reach the view through the subscriptions.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AppLog.logTagged(logTag, "onViewCreated")
        if (ContextUtils.isTablet(requireContext())) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets -> applyWindowInsets(view, v, insets) }
        }
        // Two-pane layouts and landscape get a 420 dp wide search view; 2 is the value of
        // Configuration.ORIENTATION_LANDSCAPE.
        val is2Pane = resources.getBoolean(ColorIds.color3)
        orientation = resources.configuration.orientation
        val isLandscapeMode = resources.getConfiguration().orientation == 2
        if (is2Pane || isLandscapeMode) {
            val layoutParams = searchView.layoutParams
            layoutParams.width = DimenUtil.dpToPxRounded(context, 420)
            searchView.layoutParams = layoutParams
        }
        rootView.setOnTouchListener(touchListener)
        setupSearchView()
        bindViewModel()
        // The keyboard state saved at the last home selection decides whether the list starts
        // expanded and the keyboard is shown.
        keyboardVisible = UiOptions.Hud.locationSearchController.isKeyboardVisible()
        viewModel.setExpandedList(keyboardVisible)
        if (savedInstanceState != null) {
            viewModel.onRestoreState(BundleUtils.toMap(savedInstanceState))
        }
        viewModel.onViewCreated()
        searchView.requestEditorFocus(true)
        if (keyboardVisible) {
            searchView.showKeyboard()
        }
        // Overrides the state set through the bindings when the initial home search runs with
        // geolocation off.
        if (isInitialHomeSearch() && !locationManager.isGeoLocationEnabled) {
            searchView.state = LocationSearchController.State.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
        }

        rootView.visibility = View.VISIBLE


        val editWatcher = EditorWatcher(rootContentView)
        editWatcher.setDelay(300L)
        editWatcher.start()
    }

    companion object {
        /**
         * The arguments are read back by isInitialHomeSearch and isPersonalAdsEnabled; picker mode
         * stays false.
         */
        fun newInstance(initialHomeSearch: Boolean, personalAdsEnabled: Boolean): LocationSearchFragment {
            val bundle = Bundle().apply {
                putBoolean("initial_home_search", initialHomeSearch)
                putBoolean("personal_ads_enabled", personalAdsEnabled)
            }
            return LocationSearchFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Picker instance: a read-only controller and the StringIds.stringSlotB layout instead of
         * the default one.
         */
        fun newPickerInstance(): LocationSearchFragment {
            val bundle = Bundle().apply {
                putBoolean("is_picker_mode", true)
                putInt("custom_layout", StringIds.stringSlotB)
            }
            return LocationSearchFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Builds an edit state from result extras; a missing id becomes an empty string and
         * missing flags become false.
         */
        fun readLocationProperties(bundle: Bundle): LocationEditState{
            val state = LocationEditState()
            state.id = BundleUtils.getString(bundle, "extra_location_id") ?: ""
            state.homeChanged = bundle.getBoolean("exta_location_changed", false)
            state.renamed = bundle.getBoolean("extra_location_renamed", false)
            return state
        }
    }
}
