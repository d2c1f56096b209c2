package yo.landcape.ui.mp.organizer.view

import android.view.View

import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem

/**
 * A row of the organizer's category list that binds the category it shows.
 */
abstract class CategoryBindingViewHolder(itemView: View) : BaseViewHolder(itemView) {
    abstract fun bind(position: Int, categoryViewItem: CategoryViewItem)
}
