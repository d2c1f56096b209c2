package yo.activity

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import rs.core.CoreConfig
import rs.core.log
import rs.core.event.EventListeners
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import rs.core.util.ParamsBundle
import rs.lib.AppLog
import rs.lib.android.util.BundleUtils
import rs.lib.android.util.BundleUtils2
import yo.app.R
import yo.host.HostApp
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelFactory
import yo.host.ui.landscape.category.LandscapeCategoryItemsFragment
import yo.landcape.ui.mp.category.LandscapeCategoryViewModel
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeOrganizerViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * Controller, responsible for landscape organizer fragment and its integration with the main screen.
 * It handles opening and closing of the organizer, manages the fragment lifecycle and view model bindings,
 * and coordinates with other fragments like category items fragment.
 *
 * @param mainFragment The main fragment of the application.
 */
class LandscapeOrganizerController(private val mainFragment: MainFragment) {
    /**
     * A null params bundle fails fast here, because the categories screen cannot be built without
     * its arguments.
     */
    private val onMoreClickHandler: (ParamsBundle?) -> Unit = { params ->
        openCategories(params ?: throw IllegalStateException("Required value was null."))
    }

    /**
     * The main fragment of the application.
     */
    val host: MainFragment
        get() = mainFragment

    /**
     * Whether the view has been destroyed.
     */
    private var isViewDestroyed = false

    /**
     * Whether the organizer was hidden when the view was restored and has to be shown again.
     */
    var isRestorePending = false

    /**
     * The result that is pending.
     * Set when the result arrives before the main fragment is ready.
     */
    var pendingResult: LandscapeOrganizerResult? = null

    /**
     * The callback to be called with the organizer result.
     */
    private var resultCallback: ((LandscapeOrganizerResult) -> Unit)? = null

    /**
     * Throws if the main fragment is not attached to an activity.
     */
    private fun requireHostActivity(): Activity {
        return mainFragment.requireActivity()
    }

    /**
     * The categories screen lives inside the organizer's child fragment manager, so without an
     * organizer there is none.
     */
    private fun findCategoriesFragment(): LandscapeCategoryItemsFragment? {
        val organizerFragment = findOrganizerFragment() ?: return null
        return organizerFragment.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) as LandscapeCategoryItemsFragment?
    }

    private val onBeforeActivityOpenHandler: (Any?) -> Unit = {
        log("LandscapeOrganizerController.onBeforeActivityOpen()")
        mainFragment.onBeforeNativeWindowOpen()
    }
    private val onAfterActivityClosedHandler: (Any?) -> Unit = {
        log("LandscapeOrganizerController.onAfterActivityClosed()")
        mainFragment.onAfterNativeActivityClosed()
    }
    /**
     * Number of organizer fragments created and not yet detached. It is raised in showOrganizer()
     * and lowered on detach, and it is kept at no more than one.
     */
    private var fragmentCounter = 0

    /**
     * The categories view model whose signals are already connected to the organizer.
     */
    private var observedCategoriesModel: LandscapeCategoryViewModel? = null

    /**
     * Hide or remove first, so the organizer is closed even when the rest of the result has to
     * wait for the app.
     */
    private fun applyResult(result: LandscapeOrganizerResult) {
        hideOrganizer()
        // A modified or invalidated organizer is removed rather than kept hidden, so the next open
        // builds a new one.
        if (result.isLandscapeModified || result.isInvalidated) {
            removeOrganizer()
        }

        if (!mainFragment.isAppReady) {
            // The app is not ready yet, the result is applied later by applyPendingResult().
            pendingResult = result
            return
        }
        // Cleared so that a later applyPendingResult() does not deliver the same result twice.
        pendingResult = null
        mainFragment.onAfterNativePopupClosed()

        // setNavigationBarContrastEnforced exists from API 29 (Q). This undoes the true value set
        // in showOrganizer().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val window = mainFragment.requireActivity().window
            window.setNavigationBarContrastEnforced(false)
        }
        result.surpriseId?.let { mainFragment.win.selectLandscapeByName(it) }
        // A landscape chosen in the organizer is the location's now: the main screen loads it.
        if (result.selectedLandscapeId != null) mainFragment.win.updateLandscape(false)
        // When open() was called without a callback, the result only closes the organizer.
        val callback = resultCallback ?: return
        callback.invoke(result)
    }

    /**
     * Clearing isRestorePending keeps restorePendingOrganizer() from showing again an organizer
     * the user has closed.
     */
    private fun hideOrganizer() {
        isRestorePending = false
        HostApp.analytics.setCurrentScreen(requireHostActivity(), null)
        val childFragmentManager: FragmentManager = mainFragment.childFragmentManager
        val fragment = childFragmentManager.findFragmentById(R.id.landscape_organizer_container)
        // Hiding only a visible fragment avoids committing a transaction that changes nothing.
        if (fragment == null || !fragment.isVisible) return
        childFragmentManager.beginTransaction()
            .hide(fragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            .commit()
    }

    /**
     * Binds the ViewModel to the LandscapeOrganizerFragment.
     * @param organizerFragment The LandscapeOrganizerFragment instance to which the ViewModel will be bound.
     */
    private fun bindViewModel(organizerFragment: Fragment) {
        // With the fragment as owner, the same view model instance is returned for as long as that
        // fragment lives. The fragment must already be attached.
        val model = ViewModelProvider(
            owner = organizerFragment,
            factory = ViewModelFactory.getInstance(),
        ).get(LandscapeOrganizerViewModel::class.java)
        model.setOnResult { result: LandscapeOrganizerResult ->
            applyResult(result)
        }
        model.setOnDisposeTimeTick { removeOrganizer() }
        // bindViewModel() runs on attach, on reopen and on view restore. This check keeps the
        // more-click handler from being added more than once.
        if (!model.resultEvent.isSubscribed(onMoreClickHandler)) {
            model.resultEvent.subscribe(onMoreClickHandler)
        }
    }

    /**
     * Passes the item selected on the categories screen to the organizer view model.
     */
    private fun setSelectedItem(item: LandscapeItem) {
        val organizerFragment = findOrganizerFragment() ?: throw IllegalStateException("Required value was null.")
        val organizerModel = ViewModelProvider(
            owner = organizerFragment,
            factory = ViewModelFactory.getInstance(),
        ).get(LandscapeOrganizerViewModel::class.java)
        organizerModel.onLandscapeSelectedFromCategory(item)
    }

    /**
     * Callback to be called when item with more button clicked
     * @param params bundle with params
     */
    private fun openCategories(params: ParamsBundle) {
        val organizerFragment = findOrganizerFragment()
        organizerFragment?.setMenuVisibility(false)
        val categoriesFragment = LandscapeCategoryItemsFragment()
        val args: Bundle = BundleUtils2.toBundle(params.toMap())
        if (CoreConfig.verboseLogging) {
            log("LandscapeOrganizerController", "onMoreClick: parcel size=" + params.getString("categoryItem", "[]").encodeToByteArray().size)
        }
        categoriesFragment.arguments = args
        organizerFragment ?: throw IllegalStateException("Required value was null.")
        organizerFragment.childFragmentManager.beginTransaction()
            .replace(R.id.landscape_categories_fragment, categoriesFragment)
            .commitNow()
        observeCategories()
    }

    private fun showOrganizer(params: Bundle) {
        var organizerFragment: Fragment?
        AppLog.debug("LandscapeOrganizerController", "showLandscapeOrganizer")
        HostApp.analytics.setCurrentScreen(requireHostActivity(), "Landscape Organizer")
        val fm: FragmentManager = mainFragment.childFragmentManager
        organizerFragment = fm.findFragmentById(R.id.landscape_organizer_container)
        // The existing organizer is dropped when the new params differ from the ones it was built
        // with.
        var isParamsUpdated = false
        if (organizerFragment != null) {
            val paramsBundle = ParamsBundle(BundleUtils.toMap(params))
            val model = LandscapeOrganizerViewModel.parseParams(paramsBundle)
            val organizerModel = ViewModelProvider(
                owner = organizerFragment,
                factory = ViewModelFactory.getInstance(),
            ).get(LandscapeOrganizerViewModel::class.java)
            isParamsUpdated = organizerModel.isParamsChanged(model)
        }
        if (isParamsUpdated && organizerFragment != null) {
            removeOrganizer()
            organizerFragment = null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val window = mainFragment.requireActivity().window
            window.setNavigationBarContrastEnforced(true)
        }
        if (organizerFragment == null) {
            // Only one organizer fragment may exist at a time. A new one is not created until the
            // previous one has detached.
            if (fragmentCounter >= 1) return
            fragmentCounter++
            organizerFragment = yo.host.ui.landscape.LandscapeOrganizerFragment()
            organizerFragment.arguments = params

            run {
                val newFragment: LandscapeOrganizerFragment = organizerFragment
                // Binding waits for attach, because a fragment's view model store is only
                // available once it is attached.
                newFragment.onAttachSignal.addListener(EventListeners.create { _: Fragment ->
                    bindViewModel(newFragment)
                })
                newFragment.onDetachSignal.subscribe { _: Fragment ->
                    fragmentCounter--
                    val count = fragmentCounter
                    // With strict checks on, the counter must be back at zero after every detach.
                    if (CoreConfig.strictChecks) {
                        if (fragmentCounter != 0) {
                            throw IllegalStateException("Check failed.")
                        }
                    }
                    // Without strict checks, a leftover count is reported instead of thrown.
                    if (count > 0) {
                        CrashReporter.setInt("fragmentCounter", count)
                        CrashReporter.recordException(IllegalStateException("More than one fragment attached to the model"))
                    }
                }
            }
            organizerFragment.actionSignal.subscribe(onBeforeActivityOpenHandler)
            organizerFragment.resultSignal.subscribe(onAfterActivityClosedHandler)
            // commitNow() adds the fragment at once, so findOrganizerFragment() finds it right
            // after this call.
            fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(R.id.landscape_organizer_container, organizerFragment)
                .commitNow()
            // A new fragment reads its params from its arguments, so restoreOrganizer() is not
            // needed.
            return
        }

        // A kept, hidden fragment is rebound and shown again with the new params.
        bindViewModel(organizerFragment)
        restoreOrganizer(params)
    }

    private fun restoreOrganizer(params: Bundle) {
        val organizerFragment = findOrganizerFragment() ?: return
        // Pass the new params to the view model.
        val organizerModel = ViewModelProvider(
            owner = organizerFragment,
            factory = ViewModelFactory.getInstance(),
        ).get(LandscapeOrganizerViewModel::class.java)
        val pb = ParamsBundle(BundleUtils.toMap(params))
        organizerModel.updateOrganizerParams(LandscapeOrganizerViewModel.parseParams(pb))
        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment != null) {
            observeCategories()
        }
        val fm: FragmentManager = mainFragment.childFragmentManager
        // commitNow() makes the organizer visible before this method returns.
        fm.beginTransaction().show(organizerFragment).commitNow()
    }

    private fun observeCategories() {
        // set listeners on category fragment and view model to be able to communicate with organizer
        val categoriesFragment = findCategoriesFragment() ?: return
        // No factory is passed here, unlike the organizer view model.
        val categoriesModel = ViewModelProvider(categoriesFragment).get(LandscapeCategoryViewModel::class.java)
        if (categoriesModel === observedCategoriesModel) return
        observedCategoriesModel = categoriesModel
        val organizerFragment = findOrganizerFragment() ?: throw IllegalStateException("Required value was null.")
        val organizerModel = ViewModelProvider(
            owner = organizerFragment,
            factory = ViewModelFactory.getInstance(),
        ).get(LandscapeOrganizerViewModel::class.java)
        categoriesModel.itemsSignal.subscribe { items -> organizerModel.onLandscapesDeletedFromCategory(items) }
        categoriesModel.highlightedItemSignal.subscribe(organizerModel::onLandscapeEditedFromCategory)
        categoriesModel.selectedItemSignal.addDynamicListener(EventListeners.create { item: LandscapeItem? ->
            setSelectedItem(checkNotNull(item))
        })
        categoriesModel.surpriseIdSignal.subscribe(organizerModel::finishWithSurprise)
        categoriesModel.unlockedItemSignal.subscribe(organizerModel::onLandscapeUnlocked)
    }

    private fun unbindViewModel() {
        val organizerFragment = findOrganizerFragment() ?: return
        val organizerModel = ViewModelProvider(
            owner = organizerFragment,
            factory = ViewModelFactory.getInstance(),
        ).get(LandscapeOrganizerViewModel::class.java)
        // This also removes onMoreClickHandler, so the next bindViewModel() adds it again.
        organizerModel.resultEvent.removeAll()
        organizerFragment.actionSignal.unsubscribe(onBeforeActivityOpenHandler)
        organizerFragment.resultSignal.unsubscribe(onAfterActivityClosedHandler)
    }

    /**
     * The cast allows null but throws if the container holds another fragment type.
     */
    private fun findOrganizerFragment(): LandscapeOrganizerFragment? {
        val fragmentManager: FragmentManager = mainFragment.childFragmentManager
        return fragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
    }

    /**
     * Opens the landscape organizer.
     */
    fun open(params: Bundle?, callback: ((LandscapeOrganizerResult) -> Unit)?) {
        AppLog.debug("LandscapeOrganizerController", "openLandscapeOrganizer")
        // if organizer popup is already open
        val organizerFragment = findOrganizerFragment()
        // When the organizer is already showing, only its params are updated. The stored callback
        // is not replaced.
        if (organizerFragment != null && !organizerFragment.isHidden) {
            organizerFragment.setMenuVisibility(true)
            AppLog.info("LandscapeOrganizerController", "openLandscapeOrganizer: skipping. Already opened!")
            // pass the new params to the already open organizer
            val organizerModel = ViewModelProvider(
                owner = organizerFragment,
                factory = ViewModelFactory.getInstance(),
            ).get(LandscapeOrganizerViewModel::class.java)
            // Null params are treated as an empty bundle.
            val aMap = BundleUtils.toMap(params ?: Bundle.EMPTY)
            val pm = ParamsBundle(aMap)
            organizerModel.updateOrganizerParams(LandscapeOrganizerViewModel.parseParams(pm))
            return
        }
        resultCallback = callback
        Analytics.sendEvent("open_landscape_organizer", null)
        val model = HostApp.model
        val locationId = checkNotNull(model.locationManager.currentLocationId)
        val selectedLandscapeId: String = YoModel.landscapeManager.findLandscapeIdForLocationId(locationId)
        val args = Bundle()
        // Caller params are added after this key, so a "selectedLandscapeId" in params overrides
        // the current location's landscape.
        args.putString("selectedLandscapeId", selectedLandscapeId)
        if (params != null) {
            args.putAll(params)
        }

        log("openLandscapeOrganizer(), before native-window open")
        // This is paired with onAfterNativePopupClosed() in applyResult() and
        // handleBackPressed().
        mainFragment.onBeforeNativeWindowOpen()

        showOrganizer(args)
    }

    /**
     * Handles back button press, returns true if the back button was handled by the popup.
     */
    fun handleBackPressed(): Boolean {
        val organizerFragment = findOrganizerFragment() ?: return false
        if (!organizerFragment.isVisible) return false

        // Remove category fragment, so that the dialog will not close.
        val categoriesFragment = findCategoriesFragment()
        // Back first closes the categories screen and shows the organizer's menu again, which
        // openCategories() had hidden.
        if (categoriesFragment != null) {
            findOrganizerFragment()?.setMenuVisibility(true)
            organizerFragment.childFragmentManager.beginTransaction().remove(categoriesFragment).commit()
            return true
        }

        // Let the organizer handle back itself first.
        if (organizerFragment.isBackHandled()) return true

        // Opening the organizer calls onBeforeNativeWindowOpen(), closing it calls the matching close handler.
        mainFragment.onAfterNativePopupClosed()
        hideOrganizer()
        // The back press is consumed by hiding the organizer.
        return true
    }

    /**
     * Releases view model and signal subscriptions because the view is destroyed.
     */
    fun onDestroyView() {
        AppLog.debug("LandscapeOrganizerController", "onDestroyView")
        isViewDestroyed = true
        unbindViewModel()
    }

    /**
     * Shows the organizer again if it was hidden when the view was restored.
     */
    fun restorePendingOrganizer() {
        // restoreOrganizer() is given an empty bundle, so the organizer keeps its own params.
        if (isRestorePending) {
            restoreOrganizer(Bundle())
            isRestorePending = false
        }
    }

    /**
     * Removes the landscape organizer fragment from the fragment manager.
     */
    /**
     * A landscape changed outside the organizer: a kept organizer is removed, as for a modified
     * result, so the next open builds it with fresh items.
     */
    fun onLandscapeUpdated() {
        removeOrganizer()
    }

    fun removeOrganizer() {
        AppLog.info("LandscapeOrganizerController", "removeLandscapeOrganizer")
        if (findOrganizerFragment() == null) return
        // Handlers are detached before removal so the removed fragment no longer calls back into
        // this controller.
        unbindViewModel()
        // commitNowAllowingStateLoss() does not throw when removal happens after the state has
        // been saved, for example from the dispose tick.
        mainFragment.childFragmentManager.beginTransaction()
            .remove(findOrganizerFragment() ?: throw IllegalStateException("Required value was null."))
            .commitNowAllowingStateLoss()
    }

    /**
     * Applies the result if it is pending.
     */
    fun applyPendingResult() {
        pendingResult?.let { applyResult(it) }
    }

    /**
     * Called when the view is re-created.
     */
    fun onViewRestored() {
        val organizerFragment = findOrganizerFragment()
        if (organizerFragment != null) {
            // The controller's handlers must be attached to the restored fragment's view model
            // again.
            bindViewModel(organizerFragment)
            organizerFragment.actionSignal.subscribe(onBeforeActivityOpenHandler)
            organizerFragment.resultSignal.subscribe(onAfterActivityClosedHandler)
            // An organizer that is restored visible is hidden for now and marked so that
            // restorePendingOrganizer() shows it later.
            if (!organizerFragment.isHidden) {
                if (CoreConfig.debugToasts) {
                    Toast.makeText(requireHostActivity(), "Landscape organizer restored and visible", Toast.LENGTH_LONG).show()
                }
                mainFragment.childFragmentManager.beginTransaction()
                    .hide(organizerFragment)
                    .commit()
                isRestorePending = true
            }
        }

        // reconnect the categories screen if it is shown
        val categoriesFragment = findCategoriesFragment()
        if (categoriesFragment != null) {
            observeCategories()
        }
    }
}
