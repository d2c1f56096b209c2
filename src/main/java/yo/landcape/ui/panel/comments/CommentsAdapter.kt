/*
 * Shows comment items with stable row IDs, each taken from its comment's hash code.
 */
package yo.landcape.ui.panel.comments

import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import yo.comments.CommentsAdapterItem

class CommentsAdapter : GroupAdapter<GroupieViewHolder>() {
    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // Throws if an item is not a CommentsAdapterItem.
        val item = getItem(position) as CommentsAdapterItem
        return item.comment.hashCode().toLong()
    }
}
