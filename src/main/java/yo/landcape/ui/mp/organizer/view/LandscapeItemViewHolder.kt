/*
 * Bind contract for landscape tiles: a subclass draws one LandscapeItem together with the category
 * row holding it.
 */
package yo.landcape.ui.mp.organizer.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem

/**
 * A landscape tile of a category's horizontal list.
 */
abstract class LandscapeItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Gets the row as well as the item, so a tile can read category flags such as sourceType.
     */
    abstract fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeItem)
}
