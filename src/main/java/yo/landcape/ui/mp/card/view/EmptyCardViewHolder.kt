/*
 * Holds an empty card view whose bind call changes nothing.
 */
package yo.landcape.ui.mp.card.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyCardViewHolder(
        itemView: View
) : RecyclerView.ViewHolder(itemView) {

    fun bind() {

    }

}
