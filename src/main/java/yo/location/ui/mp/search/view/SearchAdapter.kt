/*
 * Maps the provider's items to RecyclerView rows. getItemViewType picks one of four types, and
 * onCreateViewHolder inflates either an ad banner or a location layout for that type. bindHolder
 * then wires each holder to its item. Items are read from the provider on every call, so the
 * provider's list must match what the adapter last reported. Bound banner holders are remembered
 * by position so disposeAllAds can stop them.
 */
package yo.location.ui.mp.search.view

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import yo.lib.ad.NativeBannerViewController
import yo.location.ui.mp.R
import yo.location.ui.mp.search.LocationItem
import yo.location.ui.mp.search.LocationKey
import yo.location.ui.mp.search.SearchItem

class SearchAdapter(
    private val myCallback: SearchEvents,
    private val myNativeBannerViewController: NativeBannerViewController,
    private val myItemProvider: ItemsProvider
) :
    RecyclerView.Adapter<BaseItemViewHolder>() {

    /**
     * Banner holders keyed by adapter position; a later bind at the same position replaces the
     * entry.
     */
    private val boundAdHolders = SparseArray<BaseItemViewHolder>()
    var bindListener: ((SearchItemViewHolder) -> Unit)? = null

    private fun forEachAdHolder(action: (BannerItemViewHolder) -> Unit) {
        val n = boundAdHolders.size()
        for (i in 0 until n) {
            val holder = boundAdHolders.get(boundAdHolders.keyAt(i)) as BannerItemViewHolder? ?: continue
            action(holder)
        }
    }

    private fun disposeAd(item: BannerItemViewHolder) {
        item.stopBanner()
    }

    fun disposeAllAds() {
        forEachAdHolder { disposeAd(it) }
        // Clearing after stopping means each recorded banner is stopped once per call; a later
        // bind registers it again.
        boundAdHolders.clear()
    }

    override fun getItemCount(): Int {
        return myItemProvider.items.size
    }

    override fun getItemViewType(i: Int): Int {
        val item = myItemProvider.items[i]
        // Highlighted wins over suggestion, so a highlighted suggestion gets
        // ITEM_TYPE_HIGHLIGHTED. Any item that is neither LocationItem nor LocationKey throws.
        return when (item) {
            is LocationItem -> when {
                item.highlighted -> ITEM_TYPE_HIGHLIGHTED
                item.isSuggestion -> ITEM_TYPE_HINT
                else -> ITEM_TYPE_REGULAR
            }
            is LocationKey -> ITEM_TYPE_AD
            else -> throw IllegalArgumentException("Unknown item type $item")
        }
    }

    fun bindHolder(holder: BaseItemViewHolder, i: Int) {
        if (holder is SearchItemViewHolder) {
            holder.deleteListener = bindListener
            val item = myItemProvider.items[i] as SearchItem
            // These overwrite the defaults from onCreateViewHolder on every bind, so the item's
            // own selectable and hidden flags decide drag and swipe.
            holder.canDrag = item.selectable
            holder.swipeable = item.hidden
        }
        holder.bind(i, myItemProvider.items[i] as SearchItem)
        if (holder is BannerItemViewHolder) {
            boundAdHolders.put(i, holder)
        }
    }

    /**
     * Here i is the view type returned by getItemViewType, not a position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): BaseItemViewHolder {
        val itemAd = i == ITEM_TYPE_AD
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (itemAd) {
            val view = inflater.inflate(R.layout.banner_item, parent, false)
            return BannerItemViewHolder(view, myNativeBannerViewController)
        }
        // Only regular rows start draggable and swipeable; hint and highlighted rows start with
        // neither, and only highlighted rows use the selected layout.
        val draggable = i == ITEM_TYPE_REGULAR
        val swipeable = i == ITEM_TYPE_REGULAR

        val layoutResId = when (i) {
            ITEM_TYPE_HIGHLIGHTED -> R.layout.search_list_item_selected
            else -> R.layout.search_list_item
        }
        val view = inflater.inflate(layoutResId, parent, false)
        return SearchItemViewHolder(view, myCallback, swipeable, draggable)
    }

    override fun onBindViewHolder(holder: BaseItemViewHolder, i: Int) {
        bindHolder(holder, i)
    }

    companion object {
        const val ITEM_TYPE_HIGHLIGHTED = 0
        const val ITEM_TYPE_REGULAR = 1
        const val ITEM_TYPE_HINT = 2
        const val ITEM_TYPE_AD = 3
    }
}
