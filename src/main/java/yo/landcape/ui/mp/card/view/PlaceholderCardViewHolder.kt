/*
 * Card holder whose bind override leaves its view unchanged.
 */
package yo.landcape.ui.mp.card.view

import android.view.View

class PlaceholderCardViewHolder(
        itemView: View
): FooterViewHolder(itemView) {

    override fun bind() {

    }

}
