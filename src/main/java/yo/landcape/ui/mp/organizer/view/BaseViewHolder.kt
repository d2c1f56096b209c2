package yo.landcape.ui.mp.organizer.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    /**
     * Each holder reports its own span count; RowViewHolder always returns 4.
     */
    abstract fun getSpanCount(): Int
}
