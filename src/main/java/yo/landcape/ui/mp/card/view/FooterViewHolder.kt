/*
 * Base for footer rows; the adapter calls bind() on every bind.
 */
package yo.landcape.ui.mp.card.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind()
}
