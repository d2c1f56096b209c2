/*
 * Compares the items of two CategoryViewItem snapshots so a RecyclerView can apply only the rows
 * that changed. An item keeps its identity when both id and landscapeId match. Its content is
 * unchanged when the items are equal by their own equals.
 */
package yo.host.ui.landscape

import androidx.recyclerview.widget.DiffUtil
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem

class LandscapeItemDiffCallback(
    private val oldList: CategoryViewItem,
    private val newList: CategoryViewItem
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.items.size
    }

    override fun getNewListSize(): Int {
        return newList.items.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Snapshots from different categories never match, so every old row is reported as removed
        // and every new row as inserted.
        if (oldList.categoryId != newList.categoryId) return false

        val oldItem = oldList.items[oldItemPosition]
        val newItem = newList.items[newItemPosition]

        return oldItem.id == newItem.id && oldItem.landscapeId == newItem.landscapeId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (oldList.categoryId != newList.categoryId) return false

        val oldItem = oldList.items[oldItemPosition]
        val newItem = newList.items[newItemPosition]

        return oldItem == newItem
    }
}
