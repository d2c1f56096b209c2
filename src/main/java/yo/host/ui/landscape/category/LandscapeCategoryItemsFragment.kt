/*
 * Shows the landscapes of one category as a grid and connects the grid to a
 * LandscapeCategoryViewModel. onCreate builds the action-mode controller. onCreateContentView then
 * sets up the toolbar, the RecyclerView and the thumbnail loader, and subscribes to the view
 * model's signals. onViewCreated starts the view model with the fragment arguments, so these three
 * steps must run in this order. Events from the view model drive the UI: they toggle the progress
 * bar, replace the item list, refresh or remove single cells, and launch activities. Results from
 * those activities come back through onActivityResult as a ScreenState.
 */
package yo.host.ui.landscape.category

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rs.core.android.AndroidAssert
import rs.core.d
import rs.core.event.EventListeners
import rs.core.event.ObjectEventListener
import rs.core.locale.LocaleManager
import rs.core.system.DeviceInfo
import rs.core.util.ParamsBundle
import rs.lib.android.extensions.view.setVisibleOrGone
import rs.lib.android.util.BundleUtils2
import rs.lib.android.util.BundleUtils
import rs.lib.mp.pixi.PixiSize
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.host.ui.landscape.util.LandscapeUtil
import yo.host.ui.landscape.view.ItemActions
import yo.host.ui.landscape.view.PhotoItemHolder
import yo.app.R as LandscapeUiR
import yo.landcape.ui.mp.category.LandscapeCategoryViewModel
import yo.landcape.ui.mp.organizer.view.ActionModeController
import yo.landcape.ui.mp.organizer.view.BackClickListener
import yo.landcape.ui.mp.organizer.view.OrganizerView
import yo.landcape.ui.mp.organizer.viewmodel.ActionModeState
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItemChange
import yo.landcape.ui.mp.organizer.viewmodel.util.deleteItemFiles
import yo.landcape.ui.mp.util.GridLayoutHelper
import yo.landcape.ui.mp.util.thumbnails.ImageViewThumbnailLoader
import yo.landcape.ui.mp.util.thumbnails.LandscapeThumbnailLoader
import yo.lib.AppServices
import yo.lib.util.stream.ShareIntentHelper
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.ui.YoFragment
import yo.viewmodel.ScreenState
import yo.viewmodel.ActionItemViewModel
import yo.viewmodel.PageState

class LandscapeCategoryItemsFragment : YoFragment() {
    init {
        logTag = "LandscapeOrganizer::LandscapeCategoryItemsFragment"
    }

    private lateinit var list: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var viewModel: LandscapeCategoryViewModel
    private lateinit var thumbnailLoader: ImageViewThumbnailLoader
    /**
     * Created in onCreate, which runs before onCreateContentView attaches its listener; touching
     * this lateinit earlier would throw.
     */
    private lateinit var myActionModelStatUiController: ActionModeController
    /**
     * Nullable because findViewById may find no toolbar; in that case the apply block never runs.
     */
    private var toolbar: Toolbar? = null
    /**
     * Computed once on first access, in onCreateContentView, and not recomputed when the view is
     * rebuilt later.
     */
    private val columnCount by lazy { computeColumnCount() }

    private fun computeColumnCount(): Int {
        return GridLayoutHelper.calculateColumnCount(requireContext())
    }

    /**
     * Not cached: each view holder creation calls this twice. It throws ClassCastException if the
     * host activity is not an AppCompatActivity.
     */
    private fun computeThumbnailSize(): Int {
        return GridLayoutHelper.calculateColumnWidth(requireActivity() as AppCompatActivity)
    }

    private fun onActionModelChanged(state: ActionModeState) {
        myActionModelStatUiController.onActionModeStateChanged(state)
    }

    /**
     * A null change fails checkNotNull. If both flags are set, the update branch wins, so the
     * item's files are not deleted. On removal, the files are deleted before the adapter is told
     * the position is gone.
     */
    private fun onItemStateChange(change: LandscapeItemChange?) {
        val e = checkNotNull(change)
        d("LandscapeOrganizer::LandscapeCategoryItemsFragment", "onItemStateChange: ${e.position}, updated=${e.updated}, removed=${e.removed}")
        if (e.updated) {
            list.adapter?.notifyItemChanged(e.position)
        } else if (e.removed) {
            deleteItemFiles(e.item)
            list.adapter?.notifyItemRemoved(e.position)
        }
    }

    /**
     * The event index is an adapter position; rebinding that one cell lets its holder show the
     * finished thumbnail.
     */
    private fun onThumbnailReady(value: LandscapeThumbnailLoader.ThumbnailReadyEvent) {
        list.adapter?.notifyItemChanged(value.index)
    }

    /**
     * state.position serves both as the request kind and as the request code, so onActivityResult
     * receives the same number back: 1 opens the landscape card and 2 opens a share chooser.
     */
    private fun handleActivityRequest(state: PageState) {
        when (state.position) {
            // landscape card
            1 -> {
                val intent = if (DeviceInfo.isDebugMode())
                    Intent(requireActivity(), LandscapeCardDialogActivity::class.java)
                else Intent(requireActivity(), LandscapeCardActivity::class.java)

                // The request bundle must be non-null; it is converted to a map and then to an
                // Android Bundle so it can travel as intent extras.
                val bundle = checkNotNull(state.bundle)
                val args = BundleUtils2.toBundle(bundle.toMap())
                intent.putExtras(args)
                startActivityForResult(intent, state.position)
            }
            // share landscape
            2 -> {
                val args = checkNotNull(state.bundle)
                // A missing landscapeId becomes the default given here; an id unknown to
                // LandscapeInfoCollection makes checkNotNull throw.
                val landscapeId = args.getString("landscapeId", "")
                val landscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
                val context = requireContext()

                val shareBundle = ShareIntentHelper.createLandscapeStreamBundle(
                        context,
                        landscapeInfo,
                        AppServices.fileProviderAuthority
                )

                val intent = ShareIntentHelper.createShareChooser(shareBundle)
                startActivityForResult(intent, state.position)
            }

            else -> AndroidAssert.reportException(Exception("Unknown request code"))
        }
    }

    /**
     * Returns quietly for a null or disabled request. The request title becomes the dialog
     * message, and only the Yes button reaches the view model.
     */
    private fun showConfirmDialog(request: ActionItemViewModel?) {
        if (request == null || !request.enabled) {
            return
        }
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(request.title)
        builder.setPositiveButton(LocaleManager.translate("Yes"), this::onConfirmYes)
        builder.setNegativeButton(LocaleManager.translate("No"), this::onConfirmNo)
        val dialog: Dialog = builder.create()
        dialog.setOnCancelListener { dialog1: DialogInterface -> onConfirmCancel(dialog1) }
        dialog.show()
    }

    private fun onConfirmCancel(dialog1: DialogInterface) {
    }

    private fun onConfirmYes(dialog: DialogInterface?, id: Int) {
        viewModel.onPause()
    }

    private fun onConfirmNo(dialog: DialogInterface?, id: Int) {
    }

    /**
     * Replaces the whole list and redraws every cell, then replays the grid's layout animation.
     * The cast relies on the adapter installed in onCreateContentView.
     */
    private fun showItems(items: List<LandscapeItem>) {
        setTitleText(viewModel.categoryId)
        val adapter = list.adapter as ItemAdapter
        adapter.items = items
        adapter.notifyDataSetChanged()
        list.scheduleLayoutAnimation()
    }

    /**
     * Runs before onViewCreated, which needs viewModel to be assigned here.
     */
    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_category_items_fragment, container, false)
        val activity = checkNotNull(getActivity() as AppCompatActivity?)

        // set up the toolbar
        toolbar = view.findViewById<Toolbar>(R.id.toolbar)?.apply {
            this.setNavigationOnClickListener(BackClickListener(activity))
            this.setNavigationIcon(R.drawable.ic_arrow_back_v)
            this.menu?.clear()
            val title = LocaleManager.translate("Landscapes")
            this.setTitle(title)
        }

        progress = view.findViewById(R.id.progress)

        // set up the recycler view
        list = view.findViewById(R.id.list)
        // With a zero change duration, the frequent notifyItemChanged calls from thumbnails and
        // state changes rebind without a cross-fade.
        list.itemAnimator?.changeDuration = 0L
        list.visibility = View.VISIBLE

        val itemAdapter = ItemAdapter(listOf()) // needed to initialize, we pass empty list because it will be updated later when we get data
        list.adapter = itemAdapter
        val columnWidth = GridLayoutHelper.calculateColumnWidth(activity)
        // For example, if columnCount is 3, items fill rows of three cells and scroll vertically.
        list.layoutManager = GridLayoutManager(activity, columnCount, RecyclerView.VERTICAL, false)

        // Get a new or existing ViewModel from the ViewModelProvider.
        viewModel = ViewModelProvider(this).get(LandscapeCategoryViewModel::class.java)
        viewModel.getLoadingState().addListener(object : ObjectEventListener<Boolean> {
            override fun onEvent(event: Boolean) {
                setLoading(event)
            }

            private fun setLoading(isLoading: Boolean) {
                progress.setVisibleOrGone(isLoading)
            }
        })
        // The items signal must never deliver null; checkNotNull throws if it does.
        viewModel.itemsState.addListener(object : ObjectEventListener<List<LandscapeItem>?> {
            override fun onEvent(event: List<LandscapeItem>?) {
                onItems(event)
            }

            private fun onItems(items: List<LandscapeItem>?) {
                showItems(checkNotNull(items))
            }
        })

        viewModel.stateSignal.addListener(EventListeners.fromLambda { this.onItemStateChange(it) })
        viewModel.actionSignal.addListener(EventListeners.fromLambda { this.onActionModelChanged(it) })
        viewModel.requestSignal.addListener(EventListeners.fromLambda { this.handleActivityRequest(it) })
        // The payload is cast to ActionItemViewModel?; a null payload reaches showConfirmDialog,
        // which ignores it.
        viewModel.landscapeSignal.subscribe { this.showConfirmDialog(it as ActionItemViewModel?) }

        // refresh is forwarded to viewModel.onResume and the integer from showMessage to
        // scrollToPosition; onDestroyContent detaches this listener.
        myActionModelStatUiController.setListener(object : OrganizerView {
            override fun refresh() {
                viewModel.onResume()
            }

            override fun showMessage(message: Int) {
                viewModel.scrollToPosition(message)
            }
        })

        this.thumbnailLoader = ImageViewThumbnailLoader(requireActivity())
        val thumbnailSize = computeThumbnailSize()
        // Thumbnails are requested as squares whose side is the computed column width.
        this.thumbnailLoader.thumbnailSize = PixiSize(thumbnailSize.toFloat(), thumbnailSize.toFloat())
        this.thumbnailLoader.eventQueue.addListener(EventListeners.fromLambda { this.onThumbnailReady(it) })
        return view
    }

    /**
     * The controller listener is cleared and the loader disposed before the base teardown runs.
     */
    override fun onDestroyContent() {
        myActionModelStatUiController.clearListener()
        this.thumbnailLoader.dispose(false)
        super.onDestroyContent()
    }

    /**
     * The result code goes through LandscapeUtil.mapOrientation before reaching the view model.
     * When the result has no extras, an empty ParamsBundle is attached, so state.bundle is always
     * set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // state we got from activity
        val state = ScreenState(
                requestCode,
                LandscapeUtil.mapOrientation(resultCode)
        )
        val args = data?.extras
        val responseBundle = if (args != null)
            ParamsBundle(BundleUtils.toMap(args))
        else ParamsBundle()
        state.bundle = responseBundle

        viewModel.onActivityResult(state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity() as AppCompatActivity
        myActionModelStatUiController = ActionModeController(activity)
    }

    /**
     * The view model releases its resources while the view still exists, before the base class
     * tears it down.
     */
    override fun onDestroyView() {
        viewModel.releaseResources()
        super.onDestroyView()
    }

    /**
     * requireArguments throws if the fragment was created without arguments; the whole argument
     * map is passed to startWithArgs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = requireArguments()
        val args = BundleUtils.toMap(bundle)
        viewModel.startWithArgs(ParamsBundle(args))
    }

    /**
     * Back is reported as handled while the view model has the selection locked.
     */
    override fun isBackHandled(): Boolean {
        return viewModel.isSelectionLocked()
    }

    /**
     * items is replaced by showItems; until the first list arrives it holds the empty list given
     * at construction.
     */
    inner class ItemAdapter(var items: List<LandscapeItem>) : RecyclerView.Adapter<PhotoItemHolder>() {
        /**
         * One lazily created callbacks object is shared by all holders; each call carries its own
         * position and item.
         */
        private val itemCallbacks by lazy { ItemCallbacks() }

        inner class ItemCallbacks : ItemActions {
            override fun onItemSelected(position: Int, item: LandscapeItem) {
                viewModel.onItemClick(position, item)
            }

            override fun canSelectItem(i: Int, item: LandscapeItem): Boolean {
                return viewModel.onItemStartDrag(i, item)
            }

            override fun onItemRemoved(item: LandscapeItem) {
                viewModel.onItemSelected(item)
            }

            override fun loadThumbnail(position: Int, item: LandscapeItem, imageView: ImageView) {
                thumbnailLoader.loadInto(position, item, imageView)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The thumbnail view is sized to the column width in both directions, so every cell is
         * square and matches the size the loader produces.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoItemHolder {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val itemView = inflater.inflate(LandscapeUiR.layout.landscape_item_view, parent, false)

            val imageView = itemView.findViewById<View>(LandscapeUiR.id.thumbnail)
            val layoutParams = imageView.layoutParams
            layoutParams.width = computeThumbnailSize()
            layoutParams.height = computeThumbnailSize()

            return PhotoItemHolder(itemView, itemCallbacks)
        }

        override fun onBindViewHolder(holder: PhotoItemHolder, position: Int) {
            // Each cell is bound with its position, the view model's category item and the item at
            // that position in the current list.
            holder.bind(position, this@LandscapeCategoryItemsFragment.viewModel.categoryViewItem, items[position])
        }
    }
}
