package yo.host.ui.landscape.view

import android.graphics.drawable.Drawable
import android.view.View
import yo.landcape.ui.mp.ViewIds
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem

/**
 * A landscape tile of the organizer. The selected tile shows its properties strip; a click on it
 * opens the landscape's card.
 */
class LandscapeViewHolder(itemView: View, private val callbacks: LandscapeItemCallbacks) :
    PhotoItemHolder(itemView, callbacks) {

    /**
     * Shown over a locked tile.
     */
    fun setOverlayDrawable(drawable: Drawable?) {
        imageDrawable = drawable
    }

    override fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeItem) {
        super.bind(position, categoryViewItem, item)
        itemView.findViewById<View>(ViewIds.properties).setOnClickListener { callbacks.onItemExtraClick(item) }
    }
}
