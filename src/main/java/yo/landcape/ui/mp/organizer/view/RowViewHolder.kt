/*
 * Row holder that fills its container with five square cells when it is built, each sized to the
 * given size. Its view type is fixed at 4.
 */
package yo.landcape.ui.mp.organizer.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlin.math.roundToInt

import yo.landcape.ui.mp.StringIds
import yo.landcape.ui.mp.ViewIds

open class RowViewHolder(itemView: View, size: Int): BaseViewHolder(itemView) {

    /**
     * Must exist in itemView; otherwise construction fails, since the field is non-null.
     */
    private val container: ViewGroup = itemView.findViewById(ViewIds.row_container)

    override fun getViewType(): Int {
        return 4
    }

    companion object RowFactory {
        fun inflateRow(size: Int, parent: ViewGroup): View {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val row = inflater.inflate(StringIds.row_cell, parent, false)
            val imageView = row.findViewById<View>(ViewIds.cell_frame)
            val layoutParams = imageView.layoutParams
            layoutParams.width = size.toFloat().roundToInt()
            layoutParams.height = size.toFloat().roundToInt()
            // The row takes the frame's own layout params, so the whole cell is size by size; for
            // example, size 120 gives 120 by 120.
            row.layoutParams = layoutParams
            return row
        }
    }

    /**
     * Runs after container is set, because that property is declared above this block.
     */
    init {
        for (index in 0 until 5) {
            // itemView must be a ViewGroup or the cast throws; it serves only as the inflate
            // parent, and the cell is added to container.
            val row = RowFactory.inflateRow(size, itemView as ViewGroup)
            container.addView(row)
        }
    }
}
