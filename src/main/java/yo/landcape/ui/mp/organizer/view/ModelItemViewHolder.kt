/*
 * Item holder that does not touch its views on bind; each bind tells the model, through
 * onItemRemoved, that the bound item was removed.
 */
package yo.landcape.ui.mp.organizer.view

import android.view.View

import yo.host.ui.landscape.view.ItemActions
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem

open class ModelItemViewHolder(itemView: View, private val model: ItemActions): ItemViewHolder(itemView) {

    override fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeItem) {
        model.onItemRemoved(item)
    }

}
