/*
 * Drives drag and swipe for the search list. It enables each gesture per holder from
 * BaseItemViewHolder state and lifts the row while it is held. Positions are reported to
 * onMoveListener and onSwipedListener; a null listener drops those reports.
 */
package yo.location.ui.mp.search.view

import android.graphics.Canvas

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Item touch callback that reports moves, swipes and the end of a drag to its listeners.
 */
class SwipeTouchCallback : ItemTouchHelper.SimpleCallback(
    ItemTouchHelper.UP or ItemTouchHelper.DOWN,
    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    private var onClearListener: (() -> Unit)? = null
    var onSwipedListener: ((Int) -> Unit)? = null
    var onMoveListener: ((Int, Int) -> Unit)? = null

    /**
     * A long press never starts a drag here; in the holders, long press calls deleteListener
     * instead.
     */
    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        var res = 0
        // Each enabled gesture adds its flag set and the sets are ORed, so a row can be both;
        // other holders get 0 and cannot be moved or swiped.
        if (viewHolder is BaseItemViewHolder) {
            if (viewHolder.isDraggable) {
                res = ItemTouchHelper.Callback.makeMovementFlags(2, ItemTouchHelper.UP or ItemTouchHelper.DOWN)
            }
            if (viewHolder.swipeable) {
                res = res or ItemTouchHelper.Callback.makeMovementFlags(1, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
            }
        }
        return res
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // A non-draggable target refuses the swap, and the listener is not told.
        if (target is BaseItemViewHolder && !target.isDraggable) {
            return false
        }
        val from = viewHolder.layoutPosition
        val to = target.layoutPosition
        onMoveListener?.invoke(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwipedListener?.invoke(viewHolder.layoutPosition)
    }

    /**
     * Elevation follows isCurrentlyActive, so the row drops as soon as it is released, even while
     * it still animates back.
     */
    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
               dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        (viewHolder as BaseItemViewHolder).setElevated(isCurrentlyActive)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    /**
     * Resets elevation after any gesture ends, before the base class restores the view.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is BaseItemViewHolder) {
            viewHolder.setElevated(false)
        }
        super.clearView(recyclerView, viewHolder)

        onClearListener?.invoke()
    }
}
