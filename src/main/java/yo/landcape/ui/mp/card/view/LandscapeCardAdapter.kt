/*
 * Feeds a RecyclerView a settable number of identical empty cards, each inflated from the same
 * layout and bound through an empty bind.
 */
package yo.landcape.ui.mp.card.view

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import rs.lib.android.extensions.view.getLayoutInflater
import yo.landcape.ui.mp.StringIds

class LandscapeCardAdapter : RecyclerView.Adapter<EmptyCardViewHolder>() {

    /**
     * Starts at one, so a single empty card shows before setItemCount is called.
     */
    private var itemCount: Int = 1


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyCardViewHolder {
        val itemView = parent.getLayoutInflater().inflate(StringIds.emptyCard, parent, false)
        return EmptyCardViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: EmptyCardViewHolder, position: Int) {
        bindCardHolder(holder, position)
    }

    /**
     * Ids equal positions, so position 3 gets id 3 and an id follows the slot, not any data.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemCount(): Int = itemCount

    fun setItemCount(value: Int) {
        itemCount = value
        // Every row is redrawn, since no per-item change is tracked.
        notifyDataSetChanged()
    }

    fun bindCardHolder(personCardViewHolder: EmptyCardViewHolder, position: Int) {
        personCardViewHolder.bind()
    }

}
