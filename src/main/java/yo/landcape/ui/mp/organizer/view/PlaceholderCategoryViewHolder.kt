package yo.landcape.ui.mp.organizer.view

import android.view.View
import android.view.ViewGroup

/**
 * A category row that is still loading (view type 4): a row of empty cells of the item size.
 */
class PlaceholderCategoryViewHolder(itemView: View, size: Int) : RowViewHolder(itemView, size) {
    companion object FACTORY {
        /**
         * One empty cell of the given size, also used as a placeholder tile in a category's list.
         */
        fun createView(size: Int, parent: ViewGroup): View = RowViewHolder.inflateRow(size, parent)
    }
}
