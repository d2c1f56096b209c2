package yo.landcape.ui.mp.organizer.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem

abstract class ItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    /**
     * Extends RecyclerView.ViewHolder directly, so unlike BaseViewHolder it has no getSpanCount.
     */
    abstract fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeItem)
}
