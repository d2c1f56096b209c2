package yo.landcape.ui.mp.organizer.view

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * A row of the organizer's category list. Its view type is the adapter's view type of the row
 * (4 placeholder, 5 random, 6 banner, 7 create landscape, 1 and 2 category rows).
 */
abstract class OrganizerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun getViewType(): Int
}
