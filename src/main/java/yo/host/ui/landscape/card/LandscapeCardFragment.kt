/*
 * Shows one landscape's card as a RecyclerView whose ConcatAdapter stacks a header row, the
 * comments list, a status footer and placeholder rows; the toolbar, cover, property switches and
 * action buttons live inside the header row. LandscapeCardViewModel, CoverViewModel,
 * CommentsViewModel and SignInViewModel are fetched in onCreate and drive the screen through
 * callbacks and observers, while the child fragments are added without containers and then handed
 * views to fill. Most header work waits for onHeaderViewBound, which stores headerView; the
 * non-null view getters that read it fail with error() before that, after onDestroyView, and after
 * an orientation change clears it. Sharing is a small state machine on sharePending that waits for
 * the cover and the manifest to load before it starts. onDestroyView and onDestroyContent remove
 * the observers that binding added.
 */
package yo.host.ui.landscape.card

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import rs.core.CoreConfig
import rs.core.logDebug
import rs.core.logInfo
import rs.core.event.EventListeners
import rs.core.event.ObjectEventListener
import rs.core.locale.LocalizedStrings
import rs.core.service.CrashReporter
import rs.core.system.DeviceInfo
import rs.core.util.ParamsBundle
import rs.lib.android.extensions.removeFragmentByTag
import rs.lib.android.extensions.view.doOnGlobalLayout
import rs.lib.android.extensions.view.layoutInflater
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.extensions.view.setVisibleOrInvisible
import rs.lib.android.util.BooleanUtil
import rs.lib.android.util.BundleUtils2
import rs.lib.android.util.BundleUtils
import rs.lib.android.util.DrawableUtil
import rs.lib.RsSystemContext
import rs.lib.mp.pixi.PixiSize
import rs.lib.ui.WindowHelper

import yo.activity.OverflowMenuAdapter
import yo.activity.ShareController
import yo.activity.SurpriseDialogFactory
import yo.app.R
import yo.comments.CommentsAdapterItem
import yo.core.Features
import yo.app.R as CardR
import yo.landcape.ui.mp.card.CoverViewModel
import yo.landcape.ui.mp.card.LandscapeCardViewModel
import yo.landcape.ui.mp.card.view.CoverFragment
import yo.landcape.ui.mp.card.view.FooterViewAdapter
import yo.landcape.ui.mp.card.view.FooterViewHolder
import yo.landcape.ui.mp.card.view.FooterErrorViewHolder
import yo.landcape.ui.mp.card.view.ProgressViewAdapter
import yo.landcape.ui.mp.card.view.LandscapeCardViewHolder
import yo.landcape.ui.mp.card.view.LandscapeCoverShareController
import yo.landcape.ui.mp.card.view.LandscapeCardAdapter
import yo.landcape.ui.mp.card.view.ServerInfoFragment
import yo.landcape.ui.panel.comments.CommentEditFragment
import yo.landcape.ui.panel.comments.CommentsAdapter
import yo.landcape.ui.panel.comments.CommentsFragment
import yo.landcape.ui.panel.comments.ReplyFragment
import yo.landcape.ui.mp.comments.viewmodel.CommentsViewModel
import yo.landcape.ui.mp.comments.viewmodel.CommentNode
import yo.landcape.ui.mp.comments.viewmodel.SignInViewModel
import yo.landcape.ui.mp.organizer.dialog.ChoiceDialogs
import yo.landcape.ui.mp.organizer.view.BackClickListener
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.MenuState
import yo.landcape.ui.mp.util.MenuHelper
import yo.landcape.ui.mp.util.thumbnails.BitmapThumbnailLoader
import yo.lib.ad.RewardedVideoFallbackController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem
import yo.app.R as OsR
import yo.skyeraser.mp.SkyEraserLauncher
import yo.ui.ListChoiceDialog
import yo.ui.MenuItem2
import yo.ui.TextInputDialog
import yo.ui.YoFragment
import yo.ui.subscription.SubscriptionNavigator
import yo.ui.view.DividerDecoration
import yo.ui.view.ProgressView
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.ActivityResultData
import yo.viewmodel.EnabledViewModel
import yo.viewmodel.Flag
import yo.viewmodel.Notice
import yo.viewmodel.PageState
import yo.viewmodel.TitledCode
import yo.viewmodel.ViewStatus

/**
 * Reads its view model params from the arguments bundle; with no arguments it falls back to a
 * built-in native landscape at the currently selected location. ARG_COMMENT_HEX and
 * ARG_SCROLL_TO_COMMENTS are optional extras in the same bundle.
 */
class LandscapeCardFragment : YoFragment() {
    /**
     * Applied to the window only in portrait, both on header setup and when the fragment is shown
     * again.
     */
    private val statusBarColor = Color.BLACK
    /**
     * Lazy, so resources are read only on first use, after the fragment is attached, and the size
     * is then reused for every cover update.
     */
    private val thumbnailSizeLazy = lazy { computeThumbnailSize() }

    init {
        // Set in init so that logging from the base class uses this fragment's tag from
        // construction on.
        logTag = LOG_TAG
    }

    /**
     * Kept in a field so the same instance can be checked with has() and later removed; a null
     * login state throws instead of being read as logged out.
     */
    private val loggedInObserver: (Boolean?) -> Unit =
        { b: Boolean? -> onLoginStateChanged(b ?: throw IllegalStateException("Required value was null.")) }
    /**
     * Ignores the list itself; any emission, empty or not, counts as "comments loaded".
     */
    private val commentsListObserver: (List<*>?) -> Unit = { _ -> onCommentsLoaded() }
    /**
     * Kept in a field for removal in onDestroyView. While no header is bound, only the properties
     * section is updated, and that call returns early on its own.
     */
    private val landscapeItemObserver: (LandscapeItem?) -> Unit = { landscapeLoaded: LandscapeItem? ->
        if (landscapeLoaded == null) throw IllegalStateException("Required value was null.")
        if (headerView != null) {
            // Portrait shows the cover through CoverFragment and CoverViewModel, while landscape
            // draws a thumbnail straight into the header's ImageView.
            if (isPortrait()) {
                coverViewModel.setLandscape(landscapeLoaded)
            } else {
                updateCoverImage()
            }
        }
        updateLandscapePropertiesSection(landscapeLoaded)
    }
    /**
     * Switches the shared progress overlay between "Please wait..." and hidden; a null value
     * throws.
     */
    private val loadingObserver: (Boolean?) -> Unit = { isBusy: Boolean? ->
        if (isBusy ?: throw IllegalStateException("Required value was null.")) {
            showPleaseWait()
        } else {
            hideProgress()
        }
    }
    /**
     * Fields so that setupCover can remove exactly these listeners before addCoverFragment adds
     * them again, which keeps a rebind from adding them twice.
     */
    private val coverLoadingObserver = EventListeners.fromLambda { loading: Boolean -> onCoverLoading(loading) }
    private val coverLoadedObserver = EventListeners.fromLambda { loaded: Boolean -> onCoverLoadingFinished(loaded) }

    private lateinit var commentsViewModel: CommentsViewModel
    internal lateinit var viewModel: LandscapeCardViewModel
    /**
     * The thumbnail loader used in landscape; it is disposed before a new one replaces it and
     * again in onDestroyView.
     */
    private var thumbnailView: BitmapThumbnailLoader? = null
    /**
     * The binding dialog; it is non-null only while shown, and onBindingDialogShowChange compares
     * it with the requested state.
     */
    private var dialog: Dialog? = null
    /**
     * Assigned in onHeaderViewBound; onBindingChange needs it, so binding updates must not arrive
     * before the header is bound.
     */
    private lateinit var bindingProperty: PropertyView
    /**
     * Assigned in setupToolbar; tintToolbarChildren reads it.
     */
    private lateinit var toolbar: Toolbar
    /**
     * Window status bar colour captured in portrait before it is replaced, restored when the
     * fragment is hidden.
     */
    private var savedStatusBarColor = 0
    /**
     * The bound header row; null until the header adapter inflates it, and reset on view
     * destruction and on an orientation change outside the dialog activity.
     */
    private var headerView: View? = null
    private lateinit var rootView: ViewGroup

    /**
     * rewarded ad widget
     */
    internal var rewardedAd: RewardedVideoFallbackController? = null
    /**
     * Dismissed and cleared in onDestroyView if set.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * True while a share request waits for the cover image or the manifest; the loading callbacks
     * read it to decide whether to continue the share.
     */
    private var sharePending = false
    /**
     * Reset in onDestroyView; startShare sets its callbacks before each share.
     */
    private lateinit var myLandscapeCoverShareController: LandscapeCoverShareController
    private lateinit var signInViewModel: SignInViewModel
    private lateinit var coverViewModel: CoverViewModel
    /**
     * -1 until onCreate stores the real orientation, so the first onConfigurationChanged compares
     * with an actual value.
     */
    private var lastOrientation = -1

    /**
     * When hidden, the status bar colour saved by setupToolbar comes back and the orientation lock
     * is released. When shown, only the colour is set, and only in portrait.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = requireActivity()
        val isPortrait = isPortrait()
        if (hidden) {
            activity.window.statusBarColor = savedStatusBarColor
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            if (isPortrait) {
                activity.window.statusBarColor = statusBarColor
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The rewarded ad exists only while showRewardedAd's ad is on screen, so the safe calls do
        // nothing otherwise.
        rewardedAd?.viewModel?.pause()
    }

    override fun onResume() {
        super.onResume()
        rewardedAd?.viewModel?.resume()
    }

    override fun onStart() {
        super.onStart()
        // Tells the view model each time the fragment becomes visible, including a return from
        // another activity.
        viewModel.onShown()
    }

    /**
     * The view model gets the first chance to use the back press, for example to leave an inner
     * state; otherwise the base class decides.
     */
    override fun isBackHandled(): Boolean {
        if (viewModel.onBackPressed()) return true
        return super.isBackHandled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Baseline orientation for onConfigurationChanged to compare against.
        lastOrientation = resources.configuration.orientation
        // Fragment-scoped view models survive configuration changes, so the callbacks below are
        // set again on each onCreate and point at the current fragment instance.
        viewModel = ViewModelProviders.of(this).get(LandscapeCardViewModel::class.java)
        // The view model asks for confirmation through this event; the dialog's positive button
        // calls back into it.
        viewModel.deleteConfirmEvent.add { value: ActionItemViewModel -> showOptionsDialog(value) }
        viewModel.onProgressViewVisibilityChanged = { isBusy: Boolean ->
            if (isBusy) {
                showPleaseWait()
            } else {
                hideProgress()
            }
        }
        // The result bundle is turned into an Android Bundle, and the string uri, if any, is
        // parsed before the activity is finished with that code.
        viewModel.onFinish = { data: ActivityResultData ->
            val params = BundleUtils2.toBundle(data.bundle.toMap())
            val uri = data.uri
            finishWithResult(data.code, params, if (uri != null) Uri.parse(uri) else null)
        }
        viewModel.onShowToast = { notice: Notice -> showMessageToast(notice) }
        // The view model sends a titled list of actions; the chosen index goes back through
        // onSurpriseIndexSelected.
        viewModel.actionsDialogRequest.observe { value: TitledCode -> showActionsDialog(value) }
        // The menu is built again when the model's menu changes (after the manifest load).
        viewModel.menuState.add { activity?.invalidateOptionsMenu() }
        // Purchase requests open the store screen, as chosen in showUnlockScreen.
        viewModel.onPurchaseRequested = { showUnlockScreen() }
        val activity = requireActivity()
        commentsViewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        coverViewModel = ViewModelProviders.of(this).get(CoverViewModel::class.java)
        coverViewModel.title.observe { titleText: String? -> updateTitleText(titleText) }
        coverViewModel.isPlaceholderVisible.observe { isVisible: Boolean -> onPlaceholderVisibilityChanged(isVisible) }
        coverViewModel.isFooterVisible.observe { isVisible: Boolean -> onFooterVisibilityChanged(isVisible) }
        // Scoped to the activity rather than the fragment, so the same instance is shared with
        // other fragments of that activity.
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
        // Without this the base class would not ask for the options menu that onCreateOptionsMenu
        // builds.
        optionsMenuEnabled = true
        // The view model supplies a PageState holding the URI, the params and the request code
        // used to start the sky eraser.
        viewModel.onEditLandscape = { request: PageState -> startSkyEraser(request) }
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = CardR.layout.landscape_card_fragment
        logInfo(LOG_TAG, "doCreateView: isPortrait=${isPortrait()}")
        val orientation = resources.configuration.orientation
        // True only for ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE; any other value, such as
        // ORIENTATION_UNDEFINED, is reported, but only in debug builds, and the layout is inflated
        // anyway.
        val orientationKnown = !(orientation != Configuration.ORIENTATION_PORTRAIT && orientation != Configuration.ORIENTATION_LANDSCAPE)
        if (CoreConfig.isDebug && !orientationKnown) {
            CrashReporter.recordException(IllegalStateException("Unexpected orientation value $orientation"))
        }
        rootView = inflater.inflate(layoutId, container, false) as ViewGroup
        val activity = requireActivity() as AppCompatActivity

        val replyFragment = ReplyFragment()
        val replyContainer = rootView.findViewById<ViewGroup>(CardR.id.reply_container)
        // commitNow() attaches and creates the reply fragment before bindContainer() gives it its
        // container.
        childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commitNow()
        replyFragment.bindContainer(replyContainer)
        // Needs an AppCompatActivity; it is built per view and reset in onDestroyView.
        myLandscapeCoverShareController = LandscapeCoverShareController(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(DividerDecoration(activity))
        // Any finger lift on the list is checked first, so a tap outside the reply box closes an
        // open reply.
        recyclerView.setOnTouchListener { _, event -> onTouchUp(event) }

        // SHARED_STABLE_IDS means each sub-adapter's ids must not clash with the others', and
        // isolated view types keep equal viewType numbers from different adapters apart.
        val config =
            ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
                .setIsolateViewTypes(true)
                .build()
        val concatAdapter = ConcatAdapter(config)
        // The order of addAdapter calls matters: the headerAdapter, commentsAdapter, footerAdapter
        // and placeholderAdapter getters read adapters[0] to adapters[3] by position.
        concatAdapter.addAdapter(createHeaderAdapter())
        val commentsListAdapter = CommentsAdapter()
        concatAdapter.addAdapter(commentsListAdapter)
        // footer
        val footerListener = object : FooterErrorViewHolder.OnRetryListener {
            override fun onRetry() {
                commentsViewModel.retry()
            }
        }
        val footerViewAdapter = FooterViewAdapter()
        footerViewAdapter.setHasStableIds(true)
        footerViewAdapter.setRetryListener(footerListener)
        concatAdapter.addAdapter(footerViewAdapter)
        // placeholder
        val placeholderViewAdapter = LandscapeCardAdapter()
        placeholderViewAdapter.setHasStableIds(true)
        concatAdapter.addAdapter(placeholderViewAdapter)

        recyclerView.adapter = concatAdapter

        if (shouldScrollToComments()) {
            // enough placeholder rows to fill the screen
            val itemHeight = resources.getDimensionPixelSize(CardR.dimen.comment_item_height)
            // Integer division plus one covers a partly visible last row: a 1920 px screen with
            // 160 px items gives 1920 / 160 + 1 = 13 rows.
            placeholderViewAdapter.setItemCount(resources.displayMetrics.heightPixels / itemHeight + 1)
        }
        // Lets the root view react to window insets such as the status and navigation bars.
        WindowHelper.installInsetsListener(rootView)
        return rootView
    }

    override fun onDestroyContent() {
        // removeAll clears every listener on these two cover events, not only the ones this
        // fragment added.
        coverViewModel.loading().removeAll()
        coverViewModel.coverReady().removeAll()
        // Guards the case where content is destroyed before onCreate set the view model.
        if (::commentsViewModel.isInitialized) {
            commentsViewModel.loggedIn.remove(loggedInObserver)
        }
        super.onDestroyContent()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Non-OK results return early without calling super. For OK results with request code 4
        // the intent is parsed as a sky eraser result and forwarded.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 4) {
            // An OK result for request code 4 must carry an intent; a null one throws here.
            val intent = data ?: throw IllegalStateException("Required value was null.")
            val result = SkyEraserLauncher.parseResult(intent)
            viewModel.onSkyEraserResult(result)
        }
        // Reached only for OK results, so other codes, such as the share request code 11, also go
        // to the base class only on RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientationChanged = lastOrientation != newConfig.orientation
        logInfo(LOG_TAG, "onConfigurationChanged: isPortrait=${isPortrait()}, orientationChanged=$orientationChanged")
        // The dialog activity keeps its header across rotation, so the reset below applies only to
        // the full-screen host.
        val isDialogActivity = requireActivity() is LandscapeCardDialogActivity
        if (orientationChanged && !isDialogActivity) {
            // Clearing the header makes the getters that need it fail until onHeaderViewBound runs
            // again.
            headerView = null
        }
        lastOrientation = newConfig.orientation
        // Called on every configuration change, rotated or not, so the header adapter drops its
        // current binding.
        headerAdapter.resetBinding()
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // On TV no options menu is built at all.
        if (DeviceInfo.isTv()) return
        menu.clear()
        // The cast fails if the menu state has no value yet; invalidateOptionsMenu from the
        // menuState listener rebuilds the menu once it changes.
        val menuState = viewModel.menuState.value as MenuState
        val activity = requireActivity()
        // Items marked isShownAsAction go on the toolbar and the rest into the overflow, each with
        // an icon chosen by its id; both groups use order 1, so items keep the order in which they
        // are added.
        val actionItems = menuState.items.get().filter { it.isShownAsAction }
        for (item in actionItems) {
            val menuItem = menu.add(0, item.id, 1, item.title)
            menuItem.icon = DrawableUtil.getTintedDrawable(activity, ChoiceDialogs.iconForAction(item.id), -1)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        val overflowItems = menuState.items.get().filter { !it.isShownAsAction }
        for (item in overflowItems) {
            val menuItem = menu.add(0, item.id, 1, item.title)
            // Overflow icons use the icon_tint colour, unlike the toolbar icons above.
            menuItem.icon = DrawableUtil.getTintedDrawable(
                activity,
                ChoiceDialogs.iconForAction(item.id),
                ContextCompat.getColor(requireContext(), OsR.color.icon_tint)
            )
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        // Makes the icons set on overflow items visible, which the platform menu does not show by
        // default.
        MenuHelper.showOptionalIcons(menu)
        // Toolbar children can be rebuilt with the menu, so their background colour is set again
        // here.
        tintToolbarChildren()
    }

    override fun onDestroyView() {
        // The field is copied to a local so it can be dismissed and then cleared.
        val alertDialog = alertDialog
        if (alertDialog != null) {
            alertDialog.dismiss()
            this.alertDialog = null
        }
        myLandscapeCoverShareController.reset()
        val thumbnailView = thumbnailView
        if (thumbnailView != null) {
            thumbnailView.dispose()
            this.thumbnailView = null
        }
        // The sign-in view model is activity-scoped, so it is released only when sign-in is
        // supported in this build.
        if (CoreConfig.isSignInSupported) {
            signInViewModel.release()
        }
        // The busy and comments observers are added in onHeaderViewBound, so their removal is tied
        // to a header having been bound.
        if (headerView != null) {
            commentsViewModel.busy.remove(loadingObserver)
            commentsViewModel.comments.remove(commentsListObserver)
        }
        // Disposes any ad still on screen; the finish listener in showRewardedAd otherwise clears
        // it.
        rewardedAd?.dispose()
        rewardedAd = null
        viewModel.geoViewModel.show.remove(::onBindingDialogShowChange)
        viewModel.geoViewModel.selectedId.remove(::onBindingChange)
        viewModel.landscapeItem.remove(landscapeItemObserver)
        // Tells the view model that its view callbacks are now stale.
        viewModel.onViewDestroyed()
        headerView = null
        super.onDestroyView()
    }

    /**
     * The header adapter calls onInflated with the inflated header row, and that is where
     * onHeaderViewBound starts the header setup.
     */
    private fun createHeaderAdapter(): ProgressViewAdapter {
        val listener =
            object : LandscapeCardViewHolder.InflateListener {
                override fun onInflated(view: View) {
                    onHeaderViewBound(view)
                }
            }
        val adapter = ProgressViewAdapter(listener)
        adapter.setHasStableIds(true)
        return adapter
    }

    /**
     * Returns true, which consumes the event, only on ACTION_UP while a reply is open; other
     * events pass on to the list.
     */
    private fun onTouchUp(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP && replyFragment.isOpen()) {
            replyFragment.close()
            return true
        }
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed here rather than in onCreate, so the observer is tied to the view and removed
        // in onDestroyView.
        viewModel.landscapeItem.observe(landscapeItemObserver)
        viewModel.onVideoSectionUpdated = { isVisible: Boolean -> setCommentsVisible(isVisible) }
        viewModel.onOpenButtonUpdated = { item: Flag -> updateActionButton(item) }
        viewModel.onUnlockButtonUpdated = { item: Flag -> updateSecondaryButton(item) }
        viewModel.onManifestLoaded = { loaded: Boolean -> onManifestReady(loaded) }
        // The arguments bundle becomes a map; with none, the card uses a fixed native landscape
        // item and the resolved id of the selected location.
        val params = arguments?.let { BundleUtils.toMap(it) }
            ?: mapOf(
                "item" to LandscapeItem("native", "com.yowindow.village").toJson(),
                "locationId" to YoModel.locationManager.resolveId(YoModel.locationManager.selectedId),
            )
        // The view model loads from these params; landscapeItem.value is read right after, so that
        // value must be set during this call for the sub-fragments below to be added.
        viewModel.onViewCreated(ParamsBundle(params))
        viewModel.geoViewModel.show.observe(::onBindingDialogShowChange)
        viewModel.geoViewModel.selectedId.observe(::onBindingChange)
        // Without a landscape item, no child fragments are added, and the tag-based getters for
        // them would fail later.
        val landscapeItem = viewModel.landscapeItem.value ?: return

        // build sub-fragments
        if (savedInstanceState == null) {
            val serverInfoFragment = ServerInfoFragment.create(landscapeItem)
            childFragmentManager.beginTransaction().add(serverInfoFragment, "ServerInfoFragment").commitNow()

            // Gets the server id and the optional comment hex from the arguments; commitNow makes
            // it findable by tag at once.
            val commentsFragment = CommentsFragment.create(landscapeItem.serverId, commentHex)
            childFragmentManager.beginTransaction().add(commentsFragment, "CommentsFragment").commitNow()
            commentsFragment.onStatus = { status: ViewStatus -> onCommentLoadingStatus(status) }
            commentsFragment.onLoadingError = { message: String? -> onCommentsMessage(message) }
            val fragment = CommentEditFragment()
            childFragmentManager.beginTransaction().add(fragment, "CommentEditFragment").commitNow()
        }
    }

    /**
     * RecyclerView rejects adapter changes while it computes layout, so in that case the footer
     * update is posted to run afterwards.
     */
    private fun onCommentLoadingStatus(status: ViewStatus) {
        if (recyclerView.isComputingLayout) {
            logDebug(LOG_TAG, "onCommentLoadingStatusChange: isComputingLayout=${recyclerView.isComputingLayout}")
            recyclerView.post { footerAdapter.setState(status) }
        } else {
            footerAdapter.setState(status)
        }
    }

    /**
     * Same posting rule as onCommentLoadingStatus, for the footer's error text.
     */
    private fun onCommentsMessage(message: String?) {
        if (recyclerView.isComputingLayout) {
            recyclerView.post { footerAdapter.setErrorMessage(message) }
        } else {
            footerAdapter.setErrorMessage(message)
        }
    }

    /**
     * Maps the dialog's row index back to the surprise item id the view model expects.
     */
    private fun onSurpriseItemClick(index: Int, items: List<LandscapeSurpriseMenuItem>) {
        val itemId = items[index].id
        viewModel.onSurpriseSelected(itemId)
    }

    /**
     * Shows nothing unless the landscape's manifest defines a surprise menu; each entry is shown
     * with its translated label and its emoji as tooltip.
     */
    private fun showSurpriseMenu() {
        val items = ArrayList<MenuItem2>()
        val landscapeItem = viewModel.landscapeItem.value
        landscapeItem?.info?.manifest?.surpriseMenuUi?.let {
            val menuItems = it.children
            for (item in menuItems) {
                val menuItem = MenuItem2(item.id, null, LocalizedStrings.translate(item.label))
                menuItem.tooltip = item.emoji
                items.add(menuItem)
            }
            val context = requireActivity()
            val adapter = OverflowMenuAdapter(context, items)
            val dialog = SurpriseDialogFactory.createSurpriseDialog(context, adapter) { index: Int -> onSurpriseItemClick(index, menuItems) }
            dialog.show()
        }
    }

    /**
     * Returns true for the ids handled here; any other id goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_ID_SURPRISE -> {
                showSurpriseMenu()
            }
            MENU_ID_SHARE -> {
                onShareClick()
            }
            // These ids are passed unchanged to the view model's menu handler.
            1,
            4096,
            65536,
            1048576,
            16777216,
            268435456,
            -> {
                viewModel.onMenuAction(item.itemId)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showOptionsDialog(value: ActionItemViewModel) {
        // A fresh dialog each time; it is not stored in alertDialog, so onDestroyView does not
        // dismiss it.
        val adb = AlertDialog.Builder(activity)
        adb.setMessage(value.title)
        // Only "Yes" deletes the landscape. "No" just closes the dialog.
        adb.setPositiveButton(LocalizedStrings.translate("Yes")) { _, _ ->
            viewModel.requestLandscapeSelection()
        }
        adb.setNegativeButton(LocalizedStrings.translate("No"))
        { _, _ -> }
        val d = adb.create()
        d.show()
    }

    private fun showActionsDialog(value: TitledCode) {
        // The request must carry actions; a TitledCode without them throws.
        val actions = value.actions ?: throw IllegalStateException("Required value was null.")
        ChoiceDialogs.create(requireActivity(), actions) { index: Int -> onSurpriseIndexSelected(index) }.show()
    }

    /**
     * Does nothing when the dialog state already matches: a dialog exists and show is true, or
     * none exists and show is false. Dismissing runs onBindingDialogDismissed, which clears dialog
     * and sets show to false; that comes back here with no dialog and false, and returns at once.
     */
    internal fun onBindingDialogShowChange(value: Boolean?) {
        val show = value ?: throw IllegalStateException("Required value was null.")
        val currentDialog = dialog
        if ((currentDialog != null) == show) return
        if (show) {
            val bindingDialog = ListChoiceDialog(viewModel.geoViewModel, requireActivity())
            // The dialog closes after a choice, which ends in onBindingDialogDismissed.
            bindingDialog.dismissOnSelect = true
            val newDialog = bindingDialog.buildDialog()
            newDialog.setOnDismissListener { onBindingDialogDismissed() }
            newDialog.show()
            dialog = newDialog
            return
        }
        currentDialog?.dismiss()
    }

    /**
     * Keeps the view model's show flag in step when the user closes the dialog another way.
     */
    private fun onBindingDialogDismissed() {
        dialog = null
        viewModel.geoViewModel.show.value = false
    }

    /**
     * Needs a bound header; the toolbar inside the header row becomes the activity's action bar,
     * with back navigation through BackClickListener.
     */
    private fun setupToolbar() {
        val headerView = headerView ?: return
        val activity = requireActivity() as AppCompatActivity
        toolbar = headerView.findViewById(CardR.id.toolbar)

        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackClickListener(activity))
        val isPortrait = isPortrait()
        if (isPortrait) {
            val bg = ContextCompat.getColor(activity, CardR.color.toolbar_background)
            toolbar.setBackgroundColor(bg)
            tintToolbarChildren()
        }

        if (isPortrait) {
            // Saved only in portrait, which is also the only case where the colour is replaced;
            // onHiddenChanged writes it back.
            savedStatusBarColor = activity.window.statusBarColor
            activity.window.statusBarColor = statusBarColor
        }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Gives every current child of the toolbar the toolbar_item_background colour.
     */
    private fun tintToolbarChildren() {
        val activity = requireActivity()
        for (i in 0 until toolbar.childCount) {
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(activity, OsR.color.toolbar_item_background))
        }
    }

    /**
     * Used in landscape: the ImageView is resized to the thumbnail size and filled by a new
     * loader. With a 150 px thumbnail and 16 px padding, the title is capped at 150 - 2 * 16 = 118
     * px.
     */
    private fun updateCoverImage() {
        val imageView = coverImageView ?: return
        val landscape = viewModel.landscapeItem.value ?: return
        // The previous loader is disposed so that its bitmap event no longer reaches this image
        // view.
        thumbnailView?.dispose()
        titleView?.maxWidth = thumbnailSize - resources.getDimensionPixelSize(OsR.dimen.default_padding) * 2
        val layoutParams = imageView.layoutParams
        layoutParams.width = thumbnailSize
        layoutParams.height = thumbnailSize
        imageView.layoutParams = layoutParams
        val listener =
            EventListeners.fromLambda { bitmap: Bitmap? ->
                setCoverBitmap(imageView, bitmap)
            }
        val bitmapThumbnailLoader = BitmapThumbnailLoader(requireContext())
        // Shadows the property with the same value as a float for PixiSize.
        val thumbnailSize = thumbnailSize.toFloat()
        bitmapThumbnailLoader.thumbnailSize = PixiSize(thumbnailSize, thumbnailSize)
        bitmapThumbnailLoader.bitmapEvent.add(listener)
        bitmapThumbnailLoader.loadThumb(landscape)
        thumbnailView = bitmapThumbnailLoader
        // A tap on the cover opens the landscape through the view model.
        coverView.setOnClickListener { viewModel.onOpenPressed() }
    }

    /**
     * A null item throws at once; with no header or no switches container it returns, and with no
     * property items the container is hidden.
     */
    internal fun updateLandscapePropertiesSection(value: LandscapeItem?) {
        checkNotNull(value)
        val headerView = headerView ?: return
        val container = headerView.findViewById<ViewGroup>(CardR.id.switches_container) ?: return
        val items = viewModel.propertyItems
        if (items.isEmpty()) {
            container.setVisibleOrGone(false)
            return
        }
        container.setVisibleOrGone(true)
        // Rebuilt on each item change and header bind, so the old switches go first.
        container.removeAllViews()
        // item.id is the control's index in the properties UI, which the view model takes back.
        for (item in items) {
            val switch = YoSwitch(requireContext(), null)
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            switch.layoutParams = lp
            switch.setSummary(null)
            switch.setText(item.label)
            switch.isChecked = item.checked
            switch.setOnCheckedChangeListener { _, isChecked ->
                onPropertyChecked(item.id, isChecked)
            }
            container.addView(switch)
        }
    }

    /**
     * Passes the property index and new state to the view model; switches are not rebuilt here,
     * only when landscapeItem emits.
     */
    private fun onPropertyChecked(index: Int, isChecked: Boolean) {
        viewModel.setPropertyChecked(index, isChecked)
    }

    //region views

    private val recyclerView: RecyclerView get() = rootView.findViewById<View>(R.id.recycler_view) as RecyclerView

    /**
     * Looked up from the root view, so it works before the header is bound.
     */
    private val progressView: ProgressView get() = rootView.findViewById<View>(CardR.id.progress_view) as ProgressView

    /**
     * Refers to the comments section in the header, which the reply and comment-edit code show and
     * hide.
     */
    private val shareView: View
        get() = headerView?.findViewById(CardR.id.comments_section) ?: error("Required value was null.")

    private val coverView: View
        get() = headerView?.findViewById(CardR.id.cover) ?: error("Required value was null.")

    /**
     * Reading it goes through coverView, which fails when no header is bound.
     */
    private val coverImageView: ImageView?
        get() = coverView.findViewById(CardR.id.cover_image)

    /**
     * Every read sets the title's typeface to bold again before returning it.
     */
    private val titleView: TextView?
        get() =
            headerView?.findViewById<TextView>(CardR.id.title)?.apply {
                typeface = Typeface.DEFAULT_BOLD
            }

    private val loginButton: Button
        get() = headerView?.findViewById(CardR.id.login_button) ?: error("Required value was null.")

    private val logoutButton: Button
        get() = headerView?.findViewById(CardR.id.logout_button) ?: error("Required value was null.")

    private val optionsGroup: ViewGroup?
        get() = headerView?.findViewById(CardR.id.options_section)

    private val placeholderView: View?
        get() = headerView?.findViewById(CardR.id.placeholder)

    private val footerView: View?
        get() = headerView?.findViewById(CardR.id.footer)

    /**
     * Computed once per fragment instance by computeThumbnailSize.
     */
    private val thumbnailSize: Int
        get() = thumbnailSizeLazy.value

    private val commentHex: String?
        get() = arguments?.getString(ARG_COMMENT_HEX)

    /**
     * These getters cast the fragment found by tag; they fail if no fragment with that tag is
     * attached.
     */
    private val commentEditFragment: CommentEditFragment
        get() = childFragmentManager.findFragmentByTag(TAG_COMMENT_EDIT_FRAGMENT) as CommentEditFragment

    private val commentsFragment: CommentsFragment
        get() = childFragmentManager.findFragmentByTag(TAG_COMMENTS_FRAGMENT) as CommentsFragment

    private val replyFragment: ReplyFragment
        get() = childFragmentManager.findFragmentByTag(TAG_REPLY_FRAGMENT) as ReplyFragment

    private val serverInfoFragment: ServerInfoFragment
        get() = childFragmentManager.findFragmentByTag(TAG_SERVER_INFO_FRAGMENT) as ServerInfoFragment

    private val landscapeInfo: LandscapeInfo
        get() = (viewModel.landscapeItem.value?.info ?: error("Required value was null."))

    /**
     * Index order follows the addAdapter calls in onCreateContentView.
     */
    private val headerAdapter: ProgressViewAdapter
        get() = concatAdapter.adapters[0] as ProgressViewAdapter

    private val commentsAdapter: CommentsAdapter
        get() = concatAdapter.adapters[1] as CommentsAdapter

    private val footerAdapter: FooterViewAdapter
        get() = concatAdapter.adapters[2] as FooterViewAdapter

    private val placeholderAdapter: LandscapeCardAdapter
        get() = concatAdapter.adapters[3] as LandscapeCardAdapter

    /**
     * Valid only after onCreateContentView set the adapter; otherwise error() throws.
     */
    private val concatAdapter: ConcatAdapter
        get() {
            val adapter = recyclerView.adapter ?: error("Required value was null.")
            return adapter as ConcatAdapter
        }
    //endregion

    private fun maybeSetupComments() {
        // Comments are wired only when the item has comments and the comments feature is on.
        val item = viewModel.landscapeItem.value ?: return
        if (item.hasComments() && Features.isCommentsEnabled()) {
            this.setupCommentsAndReply()
        }
    }

    /**
     * Brings comment i1 into view with its top at the list top, then after the next layout moves
     * it to the bottom and runs the callback.
     */
    private fun scrollAndRunCallback(i1: Int, a: () -> Unit) {
        (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(i1 + 1, 0)
        recyclerView.doOnGlobalLayout {
            runAfterScroll(i1, a)
        }
    }

    /**
     * Runs the callback after the item has been placed, so code that waits on layout sees the
     * final position.
     */
    private fun runAfterScroll(i1: Int, a: () -> Unit) {
        scrollItemToBottom(i1)
        a()
    }

    /**
     * A comment without a view holder is not laid out, so the code waits for a layout and scrolls
     * it into view first; a bound one is moved to the bottom at once.
     */
    private fun scrollToCommentThen(i1: Int, a1: () -> Unit) {
        val adapter = concatAdapter.adapters[1] as CommentsAdapter
        val item = adapter.getItem(i1) as CommentsAdapterItem
        val viewHolder = item.viewHolder
        if (viewHolder == null) {
            recyclerView.doOnGlobalLayout {
                scrollAndRunCallback(i1, a1)
            }
        } else {
            scrollItemToBottom(i1)
            a1()
        }
    }

    /**
     * Places the comment so its bottom sits a margin above the list's bottom edge. With a 1200 px
     * list, a 300 px item and a 48 px margin, the offset is 1200 - 300 - 48 = 852. An unbound item
     * or an offset of zero or less leaves the scroll as it is.
     */
    private fun scrollItemToBottom(i1: Int) {
        val adapter = concatAdapter.adapters[1] as CommentsAdapter
        val item = adapter.getItem(i1) as CommentsAdapterItem
        logInfo(LOG_TAG, "scrollItemToTheBottom: scroll to item ${item.comment}")
        val viewHolder = item.viewHolder
        val bottomOffset =
            if (viewHolder != null) {
                val margin = resources.getDimensionPixelSize(OsR.dimen.bottom_margin)
                recyclerView.height - viewHolder.itemView.height - margin
            } else 0
        if (bottomOffset <= 0) return
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(i1 + 1, bottomOffset)
    }

    /**
     * The reply fragment's busy state shows or hides the comments section, and the comments
     * fragment takes over loading into the shared list and comments adapter.
     */
    private fun setupCommentsAndReply() {
        replyFragment.setOnBusyChanged { isVisible: Boolean -> shareView.setVisibleOrInvisible(isVisible) }
        commentsFragment.attach(recyclerView, commentsAdapter)
    }

    private fun hideProgress() {
        progressView.setVisibleOrGone(false)
    }

    private fun setLogoutEnabled(value: Boolean) {
        // The sign-in listener passes true while signing in, so logout is disabled during that
        // time.
        logoutButton.isEnabled = !value
    }

    /**
     * Absent arguments or a missing key both count as false.
     */
    private fun shouldScrollToComments(): Boolean {
        return arguments?.getBoolean(ARG_SCROLL_TO_COMMENTS) == true
    }

    /**
     * When ads are skipped by config or cannot be requested, the view model gets
     * RewardedVideoResult(1) at once. Otherwise the controller is shown and kept in rewardedAd, so
     * onPause, onResume and onDestroyView can reach it.
     */
    private fun showRewardedAd() {
        val activity = requireActivity()
        if (CoreConfig.isRewardedAdSkipped) {
            viewModel.onRewardedVideoFinished(RewardedVideoResult(1))
            return
        }
        if (!YoModel.ad.canRequestAds) {
            viewModel.onRewardedVideoFinished(RewardedVideoResult(1))
            return
        }
        val ad = RewardedVideoFallbackController(activity)
        // When the ad finishes, the field is cleared before disposal and then the result goes to
        // the view model.
        ad.viewModel.onFinish.add(object : ObjectEventListener<RewardedVideoResult> {
            override fun onEvent(value: RewardedVideoResult) {
                rewardedAd = null
                ad.dispose()
                viewModel.onRewardedVideoFinished(value)
            }
        })
        ad.showAd()
        this.rewardedAd = ad
    }

    /**
     * Cover loading shows the progress overlay only while a share waits on it.
     */
    private fun onCoverLoading(loading: Boolean) {
        logInfo(LOG_TAG, "onCoverLoading: loading=$loading isSharePending=$sharePending")
        if (sharePending) {
            progressView.setVisibleOrGone(loading)
        } else {
            sharePending = false
            return
        }
    }

    /**
     * For a pending share: a loaded cover without a manifest asks for the manifest and keeps the
     * share pending, since it returns before the reset below; a loaded cover with a manifest
     * shares; a failed load shows the error toast.
     */
    private fun onCoverLoadingFinished(loaded: Boolean) {
        logInfo(LOG_TAG, "onCoverLoadingFinished: loaded=$loaded isSharePending=$sharePending")
        val item = viewModel.landscapeItem.value ?: return
        if (sharePending) {
            if (loaded) {
                val info = (item.info ?: error("Required value was null."))
                if (!info.hasManifest) {
                    requestShareAfterLoad()
                    return
                }
                startShare()
            } else {
                showToast()
            }
        }
        sharePending = false
    }

    /**
     * A pending share ends here: it starts if the manifest loaded, or shows the error toast if
     * not. Without a pending share, the view model is told the card is visible and the cover gets
     * the new landscape info.
     */
    private fun onManifestReady(loaded: Boolean) {
        if (sharePending) {
            logInfo(LOG_TAG, "onManifestLoaded: resuming a pending share ...")
            sharePending = false
            if (loaded) {
                startShare()
                return
            }
            showToast()
            return
        }
        val item = viewModel.landscapeItem.value ?: return
        viewModel.onVisible()
        val info = item.info ?: return
        coverViewModel.updateLandscapeInfo(info)
    }

    /**
     * onManifestReady continues the share once loadLandscapeInfo reports.
     */
    private fun requestShareAfterLoad() {
        sharePending = true
        viewModel.loadLandscapeInfo()
    }

    /**
     * Callbacks are set again on each share, since the controller is reset in onDestroyView; the
     * share intent is started with request code 11.
     */
    private fun startShare() {
        logInfo(LOG_TAG, "startShare")
        sharePending = false
        myLandscapeCoverShareController.onFailure = { message: String? ->
            showToast(message)
        }
        myLandscapeCoverShareController.onLoadingChanged = { isLoading: Boolean ->
            progressView.setVisibleOrGone(isLoading)
        }
        myLandscapeCoverShareController.onIntentReady = { intent: Intent ->
            startActivityForResult(intent, 11)
        }
        val item = viewModel.landscapeItem.value ?: return
        myLandscapeCoverShareController.share(item)
    }

    /**
     * Not cancelable, so only hideProgress or another visibility change hides it.
     */
    private fun showPleaseWait() {
        val message = LocalizedStrings.translate("Please wait...")
        progressView.setText(message)
        progressView.setCancelable(false)
        progressView.setVisibleOrGone(true)
    }

    /**
     * Finds the title of the chosen item for the property summary; an unknown id gives a null
     * summary.
     */
    internal fun onBindingChange(landscapeId: String?) {
        val item = viewModel.geoViewModel.items.firstOrNull { it.id == landscapeId }
        bindingProperty.setSummary(item?.title)
    }

    /**
     * Local and content landscapes are shared as files at once. Remote ones may first need the
     * cover and the manifest, so the share is marked pending, the progress overlay is shown, and a
     * loading callback resumes it.
     */
    private fun onShareClick() {
        logInfo(LOG_TAG, "onShareClick")
        if (sharePending) error("Check failed.")
        val isLoading = sharePending
        if (isLoading) {
            return
        }
        val item = viewModel.landscapeItem.value
        item ?: error("Required value was null.")
        // Shares as a file; the progress overlay stays until the file task reports, and no intent
        // means nothing is started.
        if (LandscapeInfo.isContentUrl(item.landscapeId) || LandscapeInfo.isLocal(item.landscapeId)) {
            progressView.setVisibleOrGone(true)
            val task = ShareController.createFileTask(landscapeInfo)
            task.onFinishSignal.addListener { _ ->
                progressView.setVisibleOrGone(false)
                val intent = task.shareIntent ?: return@addListener
                startActivityForResult(intent, 11)
            }
            task.start()
            return
        }
        // Three cases: the cover is still loading and will report; it is not ready, so a load
        // starts; or it is ready but the manifest is missing. Each case sets the share pending,
        // and only when none applies does the share start here.
        val isLoading2 = coverViewModel.loading().value
        val isLoaded = coverViewModel.coverReady().value
        logInfo(LOG_TAG, "onShareClick: isLoading=$isLoading2 isLoaded=$isLoaded")
        if (coverViewModel.loading().value) {
            sharePending = true
        } else if (!coverViewModel.coverReady().value) {
            sharePending = true
            coverViewModel.load()
        } else {
            val info = (item.info ?: error("Required value was null."))
            if (!info.hasManifest) {
                sharePending = true
                requestShareAfterLoad()
            }
        }
        if (sharePending) {
            progressView.setVisibleOrGone(true)
            return
        }
        startShare()
    }

    /**
     * The header setup: the title, toolbar, cover, switches, login buttons, comment observers and
     * geo property are wired in this order. The landscape item must be present, or everything
     * after storing headerView is skipped.
     */
    private fun onHeaderViewBound(view: View) {
        logInfo(LOG_TAG, "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        headerView = view
        val item = viewModel.landscapeItem.value ?: return
        // INVISIBLE rather than GONE keeps the comments section's space when comments are off.
        shareView.setVisibleOrInvisible(item.hasComments() && Features.isCommentsEnabled())
        setupToolbar()
        setupCover(view)
        updateTitleText(viewModel.getTitle())
        updateLandscapePropertiesSection(viewModel.landscapeItem.value)
        viewModel.onVisible()
        // logout
        logoutButton.setText(LocalizedStrings.translate("Logout"))
        logoutButton.setOnClickListener { onLogoutClick(it) }

        // login
        loginButton.setText(LocalizedStrings.translate("Login"))
        loginButton.setOnClickListener { onLoginClick(it) }
        // hide buttons
        loginButton.setVisibleOrInvisible(false)
        logoutButton.setVisibleOrGone(false)
        // Scrolls by the section's top so the comments section starts at the list's top; with
        // shareView.top at 800, offset -800 moves the header 800 px up.
        if (shouldScrollToComments()) {
            shareView.doOnGlobalLayout {
                (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, -shareView.top)
            }
        }

        commentsViewModel.onNameSelected = { initialValue: String ->
            showNameDialog(initialValue)
        }
        // has() checks keep a second header bind, for example after rotation, from adding the same
        // observer twice.
        if (!commentsViewModel.loggedIn.has(loggedInObserver)) {
            commentsViewModel.loggedIn.observe(loggedInObserver)
        }
        commentsViewModel.onReplyPosted = { index: Int, replyItem: CommentNode -> onReplyClick(index, replyItem) }

        if (!commentsViewModel.busy.has(loadingObserver)) {
            commentsViewModel.busy.observe(loadingObserver)
        }
        if (!commentsViewModel.comments.has(commentsListObserver)) {
            commentsViewModel.comments.observe(commentsListObserver)
        }
        // The listener receives the signing-in state, which setLogoutEnabled inverts.
        signInViewModel.setSignInStateListener { isSigningIn: Boolean -> setLogoutEnabled(isSigningIn) }

        // geo properties
        bindingProperty = view.findViewById(CardR.id.binding_property)
        // The binding property is set up only for geo locations.
        if (viewModel.isGeoLocation()) {
            bindPropertyView()
        }

        // Only remote or native landscapes get a server info view.
        addServerInfoView(view)
        if (item.hasComments() && Features.isCommentsEnabled()) {
            commentEditFragment.bindViews(shareView)
        }

        maybeSetupComments()

        // Called after the header and comments are wired so the view model can update the sections
        // that depend on them.
        viewModel.onCommentsLoaded()
    }

    /**
     * Cancelling and submitting both go back to the comments view model; the last argument is
     * passed unchanged to the dialog.
     */
    private fun showNameDialog(initialValue: String) {
        val dialog = TextInputDialog(requireActivity())
        dialog.onCancel = { commentsViewModel.cancelNameInput() }
        dialog.onSubmit = { name: String -> commentsViewModel.setUserName(name) }
        dialog.show(
            LocalizedStrings.translate("Enter your name"),
            LocalizedStrings.translate("Name"),
            initialValue,
            16
        )
    }

    /**
     * Scrolls the comment into place first, then opens the reply for it with a localized "Reply
     * to" title.
     */
    private fun onReplyClick(index: Int, item: CommentNode) {
        val replyTo = LocalizedStrings.format("Reply to {0}", item.commenter.name)
        scrollToCommentThen(index) { startReply(item, replyTo, index) }
    }

    /**
     * The layout listener is set before the reply opens, so the layout change it causes moves the
     * comment back to the bottom.
     */
    private fun startReply(item: CommentNode, replyTo: String, index: Int) {
        recyclerView.doOnGlobalLayout { onReplyLayout(index) }
        replyFragment.showReply(item, replyTo)
    }

    private fun onReplyLayout(index: Int) {
        val view = recyclerView
        val height = recyclerView.height
        logInfo(LOG_TAG, "onGlobalLayout: $view $height")
        scrollItemToBottom(index)
    }

    /**
     * In landscape the button takes 60% of the width left beside the thumbnail: a 1000 px window
     * with a 300 px thumbnail gives (1000 - 300) * 0.6 = 420 px. In portrait its width is left as
     * it is.
     */
    private fun setButtonWidth(button: View) {
        if (isPortrait()) {
            return
        }
        val width = requireActivity().window.decorView.width - thumbnailSize
        val layoutParams = button.layoutParams
        layoutParams.width = (width * 0.6f).toInt()
        button.layoutParams = layoutParams
    }

    /**
     * Inflates the info view against the fragment's root for layout params, puts it in the
     * header's container, and hands it to the server info child fragment.
     */
    private fun addServerInfoView(view: View) {
        if (!viewModel.isRemoteOrNative()) return
        val inflater = view.layoutInflater
        val layoutId = CardR.layout.server_info_view
        val infoView = inflater.inflate(layoutId, this.view as ViewGroup, false) as ViewGroup
        val serverInfoContainer = view.findViewById<ViewGroup>(CardR.id.server_info_container)
        serverInfoContainer.addView(infoView)
        val serverInfoFragment = serverInfoFragment
        serverInfoFragment.bindView(infoView)
    }

    /**
     * Shows or hides the comments header and unlock section together; the texts and the button are
     * filled only when shown.
     */
    private fun setCommentsVisible(isVisible: Boolean) {
        // comments
        val header = headerView ?: return
        header.findViewById<View>(CardR.id.comments_header).setVisibleOrGone(isVisible)
        header.findViewById<ViewGroup>(CardR.id.unlock_comments_section).visibility =
            if (isVisible) View.VISIBLE else View.GONE
        if (!isVisible) return
        val text = LocalizedStrings.formatLandscapeUnlockDays(3)

        (header.findViewById<TextView>(CardR.id.unlock_comments_text)).setText(text)

        (header.findViewById<MaterialButton>(CardR.id.unlock_comments_button)).apply {
            setText(LocalizedStrings.getWatchAdLabel())
            setIcon(ContextCompat.getDrawable(requireContext(), OsR.drawable.unlock_button_icon))
            setOnClickListener { onRewardedClick(it) }
            setButtonWidth(this)
        }
    }

    /**
     * Fills the geo binding row from the geo view model; a tap sets show to true, which opens the
     * dialog through onBindingDialogShowChange.
     */
    private fun bindPropertyView() {
        val sz = resources.getDimensionPixelSize(OsR.dimen.default_padding)
        bindingProperty.setTopBottomPadding(sz)
        bindingProperty.setTitle(viewModel.geoViewModel.title)

        bindingProperty.setVisibleOrGone(viewModel.isGeoLocation())

        val item = viewModel.geoViewModel.findSelectedItem()
        bindingProperty.setSummary(item.title)
        bindingProperty.setOnClickListener { v: View ->
            onPropertyClick(v)
        }
    }

    private fun onPropertyClick(v: View) {
        viewModel.geoViewModel.show.value = true
    }

    /**
     * @param index index of the chosen action
     */
    private fun onSurpriseIndexSelected(index: Int) {
        viewModel.selectItem(index)
    }

    /**
     * Replaces any earlier CoverFragment, adds a new one for the current item, inflates the cover
     * view into the header's container, and hands that view to the fragment.
     */
    private fun addCoverFragment(view: ViewGroup) {
        childFragmentManager.removeFragmentByTag("CoverFragment")
        // The old cover's removal runs now, so its clear() comes before the new cover sets its callbacks.
        childFragmentManager.executePendingTransactions()
        val landscapeItem = viewModel.landscapeItem.value ?: return
        val coverFragment = CoverFragment.newInstance(landscapeItem)
        childFragmentManager.beginTransaction().add(coverFragment, "CoverFragment").commitNow()
        val inflater = view.layoutInflater
        val layoutId = CardR.layout.cover_view
        val coverView = inflater.inflate(layoutId, view, false)
        val cover = view.findViewById<ViewGroup>(CardR.id.cover_container)
        cover.addView(coverView)
        view.setOnClickListener { onCoverClick() }
        // Called directly with the inflated view, because the fragment was added without a
        // container and has no view of its own.
        coverFragment.onViewCreated(coverView)
        // setupCover removed these listeners before this call, so each is registered once.
        coverViewModel.loading().add(coverLoadingObserver)
        coverViewModel.coverReady().add(coverLoadedObserver)
    }

    private fun onCoverClick() {
        viewModel.onOpenPressed()
    }

    /**
     * Detaches the cover listeners and disposes the thumbnail loader before building the cover for
     * the current orientation.
     */
    private fun setupCover(view: View) {
        coverViewModel.loading().remove(coverLoadingObserver)
        coverViewModel.coverReady().remove(coverLoadedObserver)
        thumbnailView?.dispose()
        if (isPortrait()) {
            addCoverFragment(view as ViewGroup)
            return
        }
        updateCoverImage()
    }

    private fun onRewardedClick(view: View) = showRewardedAd()

    private fun onLoginClick(view: View) {
        signInViewModel.startSignIn()
    }

    private fun onLogoutClick(view: View) {
        commentsViewModel.logout()
    }

    /**
     * Exactly one of the two buttons is shown for a given login state.
     */
    private fun onLoginStateChanged(isLoggedIn: Boolean) {
        this.logoutButton.setVisibleOrGone(isLoggedIn)
        this.loginButton.setVisibleOrGone(!isLoggedIn)
    }

    /**
     * Shows the login button once comments arrive if sign-in is supported and the user is not
     * logged in, then removes the placeholder rows.
     */
    private fun onCommentsLoaded() {
        if (CoreConfig.isSignInSupported) {
            if (!commentsViewModel.loggedIn.value) {
                this.loginButton.setVisibleOrInvisible(true)
            }
        }
        placeholderAdapter.setItemCount(0)
    }

    private fun onSecondaryClick(it: View) {
        viewModel.onPurchasePressed()
    }

    /**
     * Hidden when the flag is disabled; when enabled it gets its text, icon and click handler.
     */
    private fun updateSecondaryButton(item: Flag) {
        val headerView = headerView ?: return
        val button = headerView.findViewById<MaterialButton>(CardR.id.secondary_button) ?: return
        button.setVisibleOrGone(item.enabled)
        if (item.enabled) {
            button.setText(item.text)
            button.setIcon(ContextCompat.getDrawable(requireContext(), OsR.drawable.secondary_button_icon))
            button.setOnClickListener { onSecondaryClick(it) }
            return
        }
    }

    /**
     * Same pattern as the secondary button, but any icon is removed.
     */
    private fun updateActionButton(item: Flag) {
        val headerView = headerView ?: return
        val button = headerView.findViewById<MaterialButton>(CardR.id.action_button) ?: return
        button.setVisibleOrGone(item.enabled)
        if (item.enabled) {
            button.icon = null
            button.setText(item.text)
            button.setOnClickListener { onActionClick(it) }
            return
        }
    }

    private fun onActionClick(it: View) {
        viewModel.onPrimaryPressed()
    }

    /**
     * Footer visibility also feeds updateFooterVisibility, which decides the options group's
     * visibility.
     */
    private fun onFooterVisibilityChanged(isVisible: Boolean) {
        val footerView = footerView
        if (footerView != null) {
            val visibility = if (isVisible) View.VISIBLE else View.GONE
            footerView.visibility = visibility
        }
        updateFooterVisibility()
    }

    /**
     * Placeholder visibility also feeds updateFooterVisibility.
     */
    private fun onPlaceholderVisibilityChanged(isVisible: Boolean) {
        val placeholderView = placeholderView
        if (placeholderView != null) {
            val visibility = if (isVisible) View.VISIBLE else View.GONE
            placeholderView.visibility = visibility
        }
        updateFooterVisibility()
    }

    /**
     * The options group is visible when the placeholder is visible, or else when the footer is
     * visible, and gone otherwise; for example, a hidden placeholder and a visible footer keep it
     * visible.
     */
    private fun updateFooterVisibility() {
        val view = optionsGroup
        if (view != null) {
            val placeholderView = placeholderView
            val visibility =
                if (placeholderView == null || placeholderView.visibility != View.VISIBLE) {
                    val footerView = footerView
                    if (footerView != null && footerView.visibility == View.VISIBLE) View.VISIBLE
                    else View.GONE
                } else View.VISIBLE
            view.visibility = visibility
        }
    }

    /**
     * Without bundle params nothing starts; the title is parsed as the URI and the position is
     * used as the request code.
     */
    private fun startSkyEraser(request: PageState) {
        val params = request.bundle?.toMap()?.let { BundleUtils2.toBundle(it) } ?: return
        val context = requireContext()
        val uri = Uri.parse(request.title)
        val intent = SkyEraserLauncher.createIntent(context, uri, params)
        startActivityForResult(intent, request.position)
    }

    private fun showMessageToast(notice: Notice) {
        val text = notice.message
        // The boolean is turned into an int duration, and Toast reads 0 as LENGTH_SHORT and 1 as
        // LENGTH_LONG.
        val duration = BooleanUtil.toInt(notice.isImportant)
        val toast = Toast.makeText(requireActivity(), text, duration)
        toast.show()
    }

    /**
     * The fragment arguments go into the result first, so params with the same keys replace them;
     * then the activity finishes with the status.
     */
    private fun finishWithResult(status: Int, params: Bundle?, data: Uri?) {
        logInfo(LOG_TAG, "finishWithCode: code=$status")
        val activity = requireActivity()
        val intent = Intent()
        val arguments = arguments
        if (arguments != null) {
            intent.putExtras(arguments)
        }
        intent.putExtras(params)
        if (data != null) {
            intent.data = data
        }
        activity.setResult(status, intent)
        activity.finish()
    }

    /**
     * If the given value is not null, shows a toast.
     * Otherwise translates a generic error message and shows it.
     */
    private fun showToast(message: String? = null) {
        val text = message ?: LocalizedStrings.translate("Error")
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * A null bitmap leaves the current image as it is.
     */
    private fun setCoverBitmap(imageView: ImageView, bitmap: Bitmap?) {
        if (bitmap == null) return
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setImageBitmap(bitmap)
    }

    /**
     * The title is hidden when the text is null or empty; a tap on it cancels any sign-in request.
     */
    private fun updateTitleText(titleText: String?) {
        titleView?.apply {
            setVisibleOrGone(!(titleText == null || titleText.isEmpty()))
        }
        titleView?.text = titleText
        titleView?.setOnClickListener {
            signInViewModel.cancelRequest()
        }
    }

    /**
     * TV opens the store screen for unlimited; other devices open the subscription screen with the
     * given arguments.
     */
    private fun showUnlockScreen() {
        logInfo(LOG_TAG, "showUnlockScreen")
        if (DeviceInfo.isTv()) {
            SubscriptionNavigator.openUnlimitedStore(requireActivity())
            return
        }
        SubscriptionNavigator.openSubscription(requireActivity(), 1, -1)
    }

    /**
     * A 100 px dimension gives a 150 px thumbnail.
     */
    private fun computeThumbnailSize(): Int {
        return (resources.getDimensionPixelSize(yo.landcape.ui.mp.DimenIds.thumbnailSize) * 1.5f).toInt()
    }

    /**
     * Phones decide by the orientation of the application context's configuration, not the
     * fragment's own resources.
     */
    private fun isPortrait(): Boolean {
        // tablets and TVs always use the portrait card layout
        if (!DeviceInfo.isTablet() && !DeviceInfo.isTv()) {
            return RsSystemContext.getInstance().context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }
        return true
    }

    /**
     * Tags used to add child fragments and find them again, argument keys and menu ids.
     */
    companion object {
        private const val LOG_TAG = "LandscapeOrganizer::LandscapeCardFragment"
        private const val TAG_COMMENT_EDIT_FRAGMENT = "CommentEditFragment"
        private const val TAG_COMMENTS_FRAGMENT = "CommentsFragment"
        private const val TAG_REPLY_FRAGMENT = "ReplyFragment"
        private const val TAG_SERVER_INFO_FRAGMENT = "ServerInfoFragment"
        private const val ARG_COMMENT_HEX = "commentHex"

        /**
         * Scroll the card to the comments when it opens
         */
        private const val ARG_SCROLL_TO_COMMENTS = "scrollToComments"
        /**
         * Menu ids handled locally in onOptionsItemSelected rather than passed to the view model.
         */
        private const val MENU_ID_SURPRISE = 2
        private const val MENU_ID_SHARE = 16
    }
}
