package yo.landcape.ui.mp.organizer.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(itemView: View): OrganizerViewHolder(itemView) {
    /**
     * Each holder reports its own view type; RowViewHolder always returns 4.
     */
    abstract override fun getViewType(): Int
}
