package yo.tv.landscapes

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.U
import yo.host.ui.landscape.view.ItemActions
import yo.tv.landscapes.view.LandscapeCardView

class LandscapeCardPresenter(private val viewHolderModel: ItemActions) : U() {

    @Override
    override fun e(parent: ViewGroup?): U.a {
        val context = parent?.context ?: error("Required value was null.")

        val cardView = LandscapeCardView(context)
        return U.a(cardView)
    }

    @Override
    override fun c(viewHolder: U.a?, item: Any?) {
        checkNotNull(item)
        checkNotNull(viewHolder)
        // Only LandscapeCardItem is accepted. Other items throw ClassCastException.
        val landscapeCardItem = item as LandscapeCardItem
        val landscapeView = viewHolder.a_4 as LandscapeCardView
        landscapeView.bindItem(landscapeCardItem)
        val thumbnail = landscapeCardItem.landscapeItem.thumbnailUrl
        // The thumbnail loads only when the category allows thumbnails and the URL is neither null
        // nor empty. Otherwise the image is left as bindItem set it.
        if (landscapeCardItem.categoryItem.thumbnailsEnabled && !TextUtils.isEmpty(thumbnail)) {
            viewHolderModel.loadThumbnail(landscapeCardItem.position, landscapeCardItem.landscapeItem, landscapeView.image)
        }

        // The listener is set again on every bind, so a recycled view always reports the item it
        // currently shows.
        viewHolder.a_4.setOnClickListener {
            onCardClicked(landscapeCardItem, it)
        }
    }

    @Override
    override fun f(viewHolder: U.a?) {
    }

    private fun onCardClicked(item: LandscapeCardItem, view: View) {
        // The position is the card's index within its own category row.
        viewHolderModel.onItemSelected(item.position, item.landscapeItem)
    }
}
