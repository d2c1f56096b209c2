package yo.landcape.ui.mp.organizer.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem

abstract class ItemViewHolder(itemView: View): LandscapeItemViewHolder(itemView) {
    /**
     * A tile, not a row: unlike BaseViewHolder it has no view type.
     */
    abstract override fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeItem)
}
