/*
 * Builds LandscapeItemView cards for a leanback row and binds a LandscapeCardItem to each one.
 * Thumbnail loading and click handling are not done here. They are handed to the ItemActions given
 * in the constructor, together with the card's position within its category.
 */
package yo.tv.landscapes

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.squareup.picasso.Picasso
import yo.app.R
import yo.host.ui.landscape.view.ItemActions
import yo.tv.landscapes.view.LandscapeItemView

class LandscapeCardPresenter(private val viewHolderModel: ItemActions) : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
        // A null parent throws IllegalStateException, because the card view needs a context.
        val context = parent?.context ?: error("Required value was null.")

        val cardView = LandscapeItemView(context)
        return Presenter.ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        checkNotNull(item)
        checkNotNull(viewHolder)
        val landscapeCardItem = item as LandscapeCardItem
        val landscapeView = viewHolder.view as LandscapeItemView
        landscapeView.bindItem(landscapeCardItem)
        val thumbnail = landscapeCardItem.landscapeItem.thumbnailUrl
        // The thumbnail loads only when the category allows thumbnails and the URL is neither null
        // nor empty. Otherwise any earlier item's load is dropped and the placeholder is shown.
        if (landscapeCardItem.categoryItem.loadThumbnails && !TextUtils.isEmpty(thumbnail)) {
            viewHolderModel.loadThumbnail(landscapeCardItem.position, landscapeCardItem.landscapeItem, landscapeView.image)
        } else {
            // Cancelling any pending Picasso request first keeps a recycled view from later
            // receiving an image meant for its previous item.
            Picasso.get().cancelRequest(landscapeView.image)
            landscapeView.image.setImageResource(R.drawable.tv_landscape_thumb_placeholder)
        }

        // The listener is replaced on each bind, so a recycled view always reports the item it
        // currently shows.
        viewHolder.view.setOnClickListener {
            onCardClicked(landscapeCardItem, it)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
    }

    private fun onCardClicked(item: LandscapeCardItem, view: View) {
        viewHolderModel.onItemSelected(item.position, item.landscapeItem)
    }
}
