/*
 * Abstract holder that leaves binding a category item at a given position to its subclasses.
 */
package yo.landcape.ui.mp.organizer.view

import android.view.View

import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem

abstract class CategoryViewHolder(itemView: View): CategoryBindingViewHolder(itemView) {
    abstract override fun bind(position: Int, categoryViewItem: CategoryViewItem)
}
