/*
 * Base holder for list rows, bound with a position and a ListItem. create wraps a lambda so that a
 * row can be bound without its own subclass, and the lambda receives the holder's itemView on each
 * bind.
 */
package yo.weather.ui.mp

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import yo.weather.ui.mp.viewmodel.ListItem

abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(position: Int, item: ListItem)

    companion object {
        fun create(itemView: View, onBind: (Int, ListItem, View)-> Unit): ItemViewHolder {
            return BoundItemViewHolder(itemView, onBind)
        }

        private class BoundItemViewHolder(
            itemView: View,
            private val onBind: (Int, ListItem, View) -> Unit
        ) : ItemViewHolder(itemView) {

            override fun bind(position: Int, item: ListItem) {
                onBind.invoke(position, item, itemView)
            }
        }
    }
}
