package yo.tv.landscapes

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.ViewModelProvider
import rs.core.locale.LocalizedStrings
import rs.core.util.ParamsBundle
import rs.lib.AppLog
import rs.lib.android.util.BundleUtils
import rs.lib.android.util.BundleUtils2
import rs.lib.android.util.DimenUtil
import rs.lib.mp.pixi.PixiSize
import yo.app.R
import yo.host.HostApp
import yo.host.ui.landscape.ViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.view.ItemActions
import yo.landcape.ui.mp.organizer.dialog.UnlockDialogBuilder
import yo.landcape.ui.mp.organizer.viewmodel.CategoryChangeEvent
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeOrganizerViewModel
import yo.landcape.ui.mp.organizer.viewmodel.ScrollRequest
import yo.landcape.ui.mp.organizer.viewmodel.UnlockDialogState
import yo.landcape.ui.mp.util.thumbnails.ImageViewThumbnailLoader
import yo.lib.viewmodel.android.applyIntent
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.ActivityResult
import yo.viewmodel.Flag
import yo.viewmodel.ScreenState

class LandscapeBrowseFragment : BrowseSupportFragment() {
    private val rowPresenter = ListRowPresenter()
    private val itemCallbacks: ItemActions by lazy { createItemCallbacks() }

    private lateinit var thumbnailLoader: ImageViewThumbnailLoader
    private lateinit var viewModel: LandscapeOrganizerViewModel

    private var unlockDialog: AlertDialog? = null

    private fun createRowAdapter(): ArrayObjectAdapter {
        return ArrayObjectAdapter(rowPresenter)
    }

    private fun createItemCallbacks(): ItemActions {
        return BrowseItemListener(this)
    }

    private fun launchCardActivity(screenState: ScreenState) {
        // Only position 16 opens the card screen. The same value is used as the request code, so
        // its result arrives in onActivityResult with requestCode 16.
        if (screenState.position != 16) {
            return
        }

        val intent = Intent(context, LandscapeCardActivity::class.java)
        val cardBundleDto = screenState.bundle ?: return
        // A null at any step of the bundle conversion skips the launch without any message.
        val bundle = BundleUtils2.toBundle(cardBundleDto.toMap() ?: return ) ?: return
        intent.putExtras(bundle)
        startActivityForResult(intent, screenState.position)
    }

    private fun scrollToCategory(state: CategoryChangeEvent) {
        // Silent category changes update state but never scroll.
        if (state.silent) return
        val categoryRows = viewModel.getCategoriesFlow().value ?: return
        var verticalPosition = -1
        for ((i, row) in categoryRows.withIndex()) {
            if (row.categoryId == state.categoryId) {
                verticalPosition = i
                break
            }
        }
        // A category id that is not in the list leaves -1, and nothing scrolls.
        if (verticalPosition < 0) return

        setSelectedPosition(verticalPosition, true)
    }

    private fun onScrollRequested(state: CategoryChangeEvent) {
        scrollToCategory(state)
    }

    private fun onCategoriesLoaded() {
        AppLog.logTagged("LandscapeOrganizerBrowseFragment", "onCategoriesLoaded")
        loadCategories()
    }

    private fun onLoadingChanged(state: Flag) {
        if (state.enabled) {
            progressBarManager.show()
        } else {
            progressBarManager.hide()
        }
    }

    private fun onUnlockStateChanged(state: UnlockDialogState) {
        updateUnlockDialog(state)
    }

    private fun onCardClicked(screenState: ScreenState) {
        launchCardActivity(screenState)
    }

    private fun onScrollStateChanged(state: ScrollRequest) {
        reportScrollState(state)
    }

    private fun reportScrollState(s: ScrollRequest) {
        val categoryRows = viewModel.getCategoriesFlow().value ?: return
        var verticalPosition = -1
        for ((i, row) in categoryRows.withIndex()) {
            if (row.categoryId == s.categoryId) {
                verticalPosition = i
                break
            }
        }
        // Unlike scrollToCategory, a category id that is not found is not filtered here. The -1 is
        // logged and, when immediate is set, passed to setSelectedPosition as is.
        AppLog.logTagged("LandscapeOrganizerBrowseFragment", "onScrollStateChange: vertical=$verticalPosition horizontal=${s.itemIndex}")
        if (s.immediate) setSelectedPosition(verticalPosition)
    }

    private fun updateUnlockDialog(state: UnlockDialogState?) {
        // A null state is ignored. A disabled state dismisses and forgets any open dialog.
        if (state == null) return
        if (state.isVisible) {
            showUnlockDialog(state)
        } else if (unlockDialog != null) {
            unlockDialog!!.dismiss()
            unlockDialog = null
        }
    }

    private fun populateRows(categories: List<CategoryViewItem>) {
        AppLog.logTagged("LandscapeOrganizerBrowseFragment", "populateItems: categories=${categories.size}")
        // Each call starts from a new ArrayObjectAdapter, so the rows are rebuilt from categories
        // rather than appended.
        adapter = createRowAdapter()
        val gridRowAdapter = checkNotNull(adapter) as ArrayObjectAdapter
        for (category in categories) {
            val presenter = LandscapeCardPresenter(itemCallbacks)
            val listRowAdapter = ArrayObjectAdapter(presenter)
            val landscapeCount = category.items.size
            for (i in 0 until landscapeCount) {
                val landscapeItem = category.items[i]
                // The position is the index within this category, not across all rows. It is what
                // ItemActions callbacks receive.
                listRowAdapter.add(LandscapeCardItem(i, category, landscapeItem))
            }
            val headerItem = HeaderItem(LocalizedStrings.translate(category.title))
            gridRowAdapter.add(ListRow(headerItem, listRowAdapter))
        }
    }

    private fun loadCategories() {
        val categories = viewModel.getCategoriesFlow().value ?: return
        populateRows(categories)
    }

    class CardPresenterSelector : PresenterSelector() {
        override fun getPresenter(o: Any): Presenter {
            // Every row header uses CategoryPresenter, whatever the row item is.
            return CategoryPresenter()
        }
    }

    @Override
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        AppLog.logTagged("LandscapeOrganizerBrowseFragment", "onCreate")

        // When the host is not ready, viewModel and thumbnailLoader stay uninitialized. Anything
        // that reads them afterwards throws UninitializedPropertyAccessException.
        if (!HostApp.readinessProvider.isActive) return

        val activity = requireActivity()
        title = LocalizedStrings.translate("Landscapes")

        setHeaderPresenterSelector(CardPresenterSelector())

        // A square size of 200 dp rounded to pixels. For example, density 2.0 gives 400 x 400.
        val thumbnailSize = DimenUtil.dpToPxRounded(activity, 200)
        thumbnailLoader = ImageViewThumbnailLoader(activity).apply {
            placeholderResId = R.drawable.tv_landscape_thumb_placeholder
            transformEnabled = false
            this.thumbnailSize = PixiSize(thumbnailSize.toFloat(), thumbnailSize.toFloat())
            // When the loader's dispose trigger fires, the view model is told that thumbnail
            // loading has finished.
            disposeTrigger.add { refreshLandscapes() }
        }

        // Obtained with the same owner activity, factory and class as in
        // TvLandscapeOrganizerActivity.observeResult.
        viewModel = ViewModelProvider(requireActivity(), ViewModelFactory.getInstance()).get(LandscapeOrganizerViewModel::class.java)
        viewModel.onCategoryStateChanged = { onScrollRequested(it) }
        viewModel.onCategoriesLoaded = { onCategoriesLoaded() }
        viewModel.onProgressStateChanged = { onLoadingChanged(it) }
        viewModel.setOnUnlockDialogState { onUnlockStateChanged(it) }
        viewModel.onOpenActivity = { onCardClicked(it) }
        viewModel.onScrollToItem = { onScrollStateChanged(it) }

        // This bundle is the saved state, not the fragment arguments. On first creation the params
        // are therefore an empty ParamsBundle.
        val params = if (bundle != null) ParamsBundle(BundleUtils.toMap(bundle)) else ParamsBundle()
        val organizerParams = LandscapeOrganizerViewModel.parseParams(params)
        viewModel.start(organizerParams, params)
    }

    @Override
    override fun onStart() {
        super.onStart()
        AppLog.logTagged("LandscapeOrganizerBrowseFragment", "onStart")
    }

    @Override
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activityResult = ActivityResult(requestCode, toResultCode(resultCode))
        activityResult.applyIntent(data)
        viewModel.onActivityResult(activityResult)
    }

    // Converts Android activity result codes to the view model's result codes
    private fun toResultCode(code: Int): Int {
        return when (code) {
            // For example, RESULT_OK (-1) becomes 10 and RESULT_CANCELED (0) becomes 11.
            // RESULT_FIRST_USER (1) passes through as 1.
            Activity.RESULT_OK -> 10
            Activity.RESULT_CANCELED -> 11
            else -> code
        }
    }

    private fun showUnlockDialog(state: UnlockDialogState?) {
        val activity = this.requireActivity()
        val builder = UnlockDialogBuilder(activity)
        // On unlock only the reference is dropped. The dialog is not dismissed here.
        builder.unlockEvent.add { this.clearUnlockDialog() }
        // The state must not be null, or the cast throws.
        val dialog = builder.buildForLandscape((state as UnlockDialogState).landscapeId)
        dialog.show()
        unlockDialog = dialog
    }

    private fun clearUnlockDialog() {
        unlockDialog = null
    }

    private fun refreshLandscapes() {
        viewModel.onThumbnailLoadingFinished()
    }

    class BrowseItemListener(private val fragment: LandscapeBrowseFragment)
        : ItemActions {

        override fun canSelectItem(position: Int, item: LandscapeItem): Boolean {
            // Cards are never selectable. Clicks still reach onItemSelected through the presenter.
            return false
        }

        override fun onItemSelected(position: Int, item: LandscapeItem) {
            fragment.viewModel.onItemClick(position, item)
        }

        override fun onItemRemoved(item:LandscapeItem) {
            fragment.viewModel.onDeleteItem(item)
        }

        override fun loadThumbnail(position: Int, item: LandscapeItem, thumbnail: ImageView) {
            fragment.thumbnailLoader.loadInto(position, item, thumbnail)
        }
    }
}
