/*
 * Shows a vertical list of landscape categories, each holding a horizontal row of square
 * thumbnails, fed by NewLandscapeViewModel. onCreateView first sizes the thumbnails from the grid
 * column width. It then subscribes to landscapesLiveData and calls loadShowcase. Each delivered
 * category list hides the progress bar and rebinds the outer adapter. All horizontal rows share
 * one RecycledViewPool and one thumbnail loader. A tap on a thumbnail turns thumbnailsEnabled off
 * before handing the landscape to the view model, and onDestroyView disposes the loader with that
 * flag and unsubscribes the observer.
 */
package yo.activity.guide

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import rs.core.event.ObjectEventListener
import rs.core.logInfo
import rs.lib.AppLog
import rs.lib.mp.pixi.PixiSize
import yo.app.R
import yo.landcape.ui.mp.DrawableIds
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.landcape.ui.mp.util.GridLayoutHelper
import yo.landcape.ui.mp.util.thumbnails.ImageViewThumbnailLoader

/**
 * Set on every bind before any load, so a recycled cell never keeps the previous landscape's image
 * while the new one arrives.
 */
private val placeholderRes = DrawableIds.thumbnailPlaceholder

class NewLandscapeFragment: Fragment() {

  /**
   * Shared by every horizontal row so landscape cells scrolled out of one category can be reused
   * by another, since all rows inflate the same item layout.
   */
  private val recycledViewPool = RecyclerView.RecycledViewPool()
  private lateinit var viewModel: NewLandscapeViewModel
  private lateinit var categories: RecyclerView
  private lateinit var progressBar: View
  private lateinit var adapter: CategoriesAdapter
  private lateinit var landscapeThumbnailLoader: ImageViewThumbnailLoader
  /**
   * Side length in pixels of each square thumbnail cell, set once in onCreateView and read both by
   * the loader and by LandscapesAdapter when it sizes new cells.
   */
  private var thumbnailSize = 0
  /**
   * Cleared by a thumbnail tap and passed to the loader's dispose in onDestroyView.
   */
  private var thumbnailsEnabled = true

  /**
   * Unchecked cast: the landscapesLiveData payload must be a List<CategoryViewItem>.
   */
  private val categoriesObserver = ObjectEventListener { value: Any? ->
    updateCategories(value as List<CategoryViewItem>)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val context = requireActivity()
    val root = inflater.inflate(R.layout.new_landscapes_fragment, container, false)

    // Copied into a local before apply, because inside apply the name thumbnailSize resolves to
    // the loader's own property rather than this field.
    thumbnailSize = GridLayoutHelper.calculateColumnWidth(context)
    val thumbSizePx = thumbnailSize
    landscapeThumbnailLoader = ImageViewThumbnailLoader(context).apply { thumbnailSize = PixiSize(thumbSizePx.toFloat(), thumbSizePx.toFloat()) }

    progressBar = root.findViewById(R.id.progress_bar)
    categories = root.findViewById(R.id.categories)

    categories.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    viewModel = ViewModelProvider(this)[NewLandscapeViewModel::class.java]
    // Registered before loadShowcase(), so a result delivered during that call still reaches
    // updateCategories.
    viewModel.landscapesLiveData.add(categoriesObserver)
    // Starts empty. Rows appear only once landscapesLiveData changes.
    adapter = CategoriesAdapter(listOf())
    categories.adapter = adapter
    viewModel.loadShowcase()
    return root
  }

  override fun onDestroyView() {
    logInfo("NewLandscapeFragment", "onDestroyView")
    landscapeThumbnailLoader.dispose(thumbnailsEnabled)
    viewModel.landscapesLiveData.remove(categoriesObserver)
    super.onDestroyView()
  }

  override fun onStart() {
    super.onStart()
    AppLog.logTagged("NewLandscapeFragment", "onStart")
  }

  private fun updateCategories(categories: List<CategoryViewItem>) {
    showCategories(categories)
  }

  private fun showCategories(categories: List<CategoryViewItem>) {
    setLoading(false)
    adapter.setItems(categories)
    // setItems does not notify, so this full refresh is what makes the new rows appear.
    adapter.notifyDataSetChanged()
  }

  private fun setLoading(isLoading: Boolean) {
    // The spinner and the list are never visible at the same time.
    progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    categories.visibility = if (isLoading) View.GONE else View.VISIBLE
  }

  private inner class CategoriesAdapter(
    private var items: List<CategoryViewItem>,
  ) : RecyclerView.Adapter<CategoryViewHolder>() {

    fun setItems(items: List<CategoryViewItem>) {
      this.items = items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
      val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      val itemView = inflater.inflate(R.layout.new_landscapes_category_view_item, parent, false)
      return CategoryViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
      holder.bind(position, items[position])
    }

    override fun getItemCount(): Int {
      return items.size
    }
  }

  private inner class CategoryViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    private val titleView: TextView = itemView.findViewById(R.id.title)
    private val landscapesList: RecyclerView = itemView.findViewById(R.id.list)

    init {
      landscapesList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
      landscapesList.setRecycledViewPool(recycledViewPool)
      landscapesList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
          super.onScrollStateChanged(recyclerView, newState)
          // keep the vertical list still while a row is scrolling
          categories.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE)
        }
      })
    }

    fun bind(position: Int, category: CategoryViewItem) {
      titleView.text = category.title
      // A recycled holder keeps its inner adapter, so only its item list is swapped; a new adapter
      // is created only the first time this holder is bound.
      var adapter = landscapesList.adapter
      if (adapter == null) {
        landscapesList.adapter = LandscapesAdapter(category.items)
      } else {
        adapter = adapter as LandscapesAdapter
        adapter.updateItems((category.items))
      }
    }
  }

  private inner class LandscapesAdapter(
    private var items: List<LandscapeItem>,
  ) : RecyclerView.Adapter<LandscapeViewHolder>() {

    fun updateItems(items: List<LandscapeItem>) {
      this.items = items
      this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeViewHolder {
      val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      val itemView = inflater.inflate(R.layout.new_landscapes_landscape_view_item, parent, false)
      val params = itemView.layoutParams
      // Converting the Int to Float and back yields the same whole number, e.g. 240 stays 240, so
      // each cell is a thumbnailSize square matching the loader's size.
      params.width = thumbnailSize.toFloat().roundToInt()
      params.height = thumbnailSize.toFloat().roundToInt()
      return LandscapeViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: LandscapeViewHolder, position: Int) {
      holder.bind(position, items[position])
    }

    override fun getItemCount(): Int {
      return items.size
    }
  }

  private inner class LandscapeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    private val thumbnailView: ImageView = itemView.findViewById(R.id.thumbnail)

    fun bind(position: Int, landscape: LandscapeItem) {

      val thumbnail = landscape.thumbnailUrl
      // Reset before the possible load so a recycled view doesn't show the last landscape; with an
      // empty or null URL the placeholder stays.
      thumbnailView.setImageResource(placeholderRes)
      if (!TextUtils.isEmpty(thumbnail)) {
        landscapeThumbnailLoader.loadInto(placeholderRes, landscape, thumbnailView)
      }
      itemView.setOnClickListener{ view -> onLandscapeClick(this@NewLandscapeFragment, landscape, view) }
    }

    private fun onLandscapeClick(fragment: NewLandscapeFragment, landscape: LandscapeItem, view: View) {
      // Cleared before selectLandscape so the later loader disposal in onDestroyView already sees
      // the flag off.
      fragment.thumbnailsEnabled = false
      fragment.viewModel.selectLandscape(landscape)
    }
  }
}
