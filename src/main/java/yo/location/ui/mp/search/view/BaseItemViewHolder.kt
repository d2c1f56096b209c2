/*
 * Base for the search list holders, giving the swipe callback a drag flag and holding per-row
 * swipe, highlight and elevation state.
 */
package yo.location.ui.mp.search.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import yo.location.ui.mp.search.SearchItem

abstract class BaseItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    abstract val isDraggable: Boolean
    var swipeable = false
    var highlighted = false

    abstract fun setElevated(elevated: Boolean)

    abstract fun bind(i: Int, item: SearchItem)
}
