/*
 * Fills a landscape thumbnail tile from a LandscapeItem and sends its clicks to an ItemActions
 * model. bind first loads the thumbnail, either as a bare placeholder or through the model. It
 * then hides every badge icon and turns on the ones that follow from the lock, reward, purchase
 * and animation flags. After that it sets the title, the selection and activation state, the click
 * handlers, the pin and favorite badges and the formatted value. Every visibility is set again on
 * each bind because the holder is reused for other items.
 */
package yo.host.ui.landscape.view

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import rs.core.App
import rs.core.system.DeviceInfo
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.landcape.ui.mp.DrawableIds
import yo.landcape.ui.mp.ViewIds
import yo.landcape.ui.mp.organizer.view.ItemViewHolder
import yo.landcape.ui.mp.organizer.viewmodel.CategoryViewItem
import yo.landcape.ui.mp.organizer.viewmodel.LandscapeItem
import yo.os.resources.DimenIds

open class PhotoItemHolder(itemView: View, private val model: ItemActions) : ItemViewHolder(itemView) {
    /**
     * Child views are looked up once at construction. valueText is searched inside
     * statusContainer, so it is a different view from the title inside titleContainer even though
     * both use the same id.
     */
    private val titleContainer = itemView.findViewById<View>(ViewIds.titleContainer)
    private val titleView: TextView = titleContainer.findViewById(ViewIds.title)
    private val primaryIcon: ImageView = titleContainer.findViewById(ViewIds.primaryIcon)
    private val secondaryIcon: ImageView = itemView.findViewById(ViewIds.secondaryIcon)
    private val thumbnail: ImageView = itemView.findViewById(ViewIds.thumbnail)
    private val lockIcon: ImageView = itemView.findViewById(ViewIds.lockIcon)
    private val newIcon: ImageView = itemView.findViewById(ViewIds.newIcon)
    private val adIcon: ImageView = itemView.findViewById(ViewIds.adIcon)
    private val overlay: ViewGroup = itemView.findViewById(ViewIds.overlay)
    private val pinnedBadge = itemView.findViewById<View>(ViewIds.pinnedBadge)
    private val favoriteBadge = itemView.findViewById<View>(ViewIds.favoriteBadge)
    private val statusContainer = itemView.findViewById<View>(ViewIds.statusContainer)
    private val propertiesContainer = itemView.findViewById<View>(ViewIds.properties)
    private val valueText: TextView = statusContainer.findViewById(ViewIds.title)
    /**
     * This image goes into the lock icon for lockable items that are not yet opened. It stays null
     * until the owner sets it.
     */
    var imageDrawable: Drawable? = null

    override fun bind(position: Int, categoryViewItem: CategoryViewItem, item: LandscapeItem) {
        model.onItemRemoved(item)

        setVisibleOrGone(propertiesContainer, item.isSelected)
        val filePath = item.thumbnailUrl
        if (!categoryViewItem.loadThumbnails || TextUtils.isEmpty(filePath)) {
            // Loads a missing file so that only the placeholder is shown
            Picasso.get().load("file:///sdcard/nofileatall.jpg").placeholder(DrawableIds.thumbnailPlaceholder).into(thumbnail)
        } else {
            model.loadThumbnail(position, item, thumbnail)
        }
        // All icons start gone so that nothing from an earlier item carries over.
        setVisibleOrGone(secondaryIcon, false)
        setVisibleOrGone(primaryIcon, false)
        setVisibleOrGone(lockIcon, false)
        setVisibleOrGone(newIcon, false)
        setVisibleOrGone(adIcon, false)

        // For a lockable item: not opened shows the lock, plus the new icon if rewarded; opened
        // and rewarded shows the ad icon.
        if (item.isLockable) {
            val rewarded = item.isRewarded
            val opened = item.isOpened
            lockIcon.visibility = if (opened) View.GONE else View.VISIBLE
            if (!opened) {
                lockIcon.setImageDrawable(imageDrawable)
            }
            setVisibleOrGone(newIcon, rewarded && !opened)
            setVisibleOrGone(adIcon, rewarded && opened)
        } else {
            // For an item that is not lockable: rewarded only shows the ad icon, purchased only
            // shows the lock, both show the new icon, and neither shows none.
            val rewarded = item.isRewarded
            val purchased = item.isPurchased
            setVisibleOrGone(adIcon, rewarded && !purchased)
            setVisibleOrGone(lockIcon, !rewarded && purchased)
            setVisibleOrGone(newIcon, rewarded && purchased)
        }

        val showTitle = item.hasTitle && !item.isPurchased
        setVisibleOrGone(titleContainer, showTitle)
        if (showTitle && !item.isPurchased) {
            val title = item.title
            titleView.visibility = if (!TextUtils.isEmpty(title)) View.VISIBLE else View.GONE
            titleView.text = title
            val height = itemView.context.resources.getDimensionPixelSize(DimenIds.titlePadding)
            // Animated titles get zero left padding and show primaryIcon beside them. Other titles
            // get titlePadding on the left.
            val animationPadding = if (item.isAnimated) 0 else height
            setVisibleOrGone(primaryIcon, item.isAnimated)
            titleView.setPadding(animationPadding, titleView.paddingTop, titleView.paddingRight, titleView.paddingBottom)
        } else {
            // When there is no title, an animated item hides the ad, new and lock icons and shows
            // secondaryIcon instead.
            if (item.isAnimated) {
                // animated
                setVisibleOrGone(adIcon, false)
                setVisibleOrGone(newIcon, false)
                setVisibleOrGone(lockIcon, false)
                setVisibleOrGone(secondaryIcon, item.isAnimated)
            }
        }

        // Old listeners are cleared before the new ones are set below.
        itemView.setOnLongClickListener(null)
        itemView.onFocusChangeListener = null
        itemView.setOnClickListener(null)
        itemView.isSelected = item.isSelected
        // On TV the selected tile also takes focus.
        if (DeviceInfo.isTv() && item.isSelected) {
            itemView.isSelected = true
            itemView.requestFocus()
        }

        itemView.isActivated = item.isActive
        // layoutPosition is read when the click happens; it is not captured from the position
        // passed to bind.
        itemView.setOnLongClickListener { model.canSelectItem(layoutPosition, item) }
        itemView.setOnClickListener { model.onItemSelected(layoutPosition, item) }

        thumbnail.clipToOutline = true
        val showOverlay = item.isPinned || item.isFavorite
        setVisibleOrGone(overlay, showOverlay)
        setVisibleOrGone(pinnedBadge, item.isPinned)
        setVisibleOrGone(favoriteBadge, item.isFavorite)
        setVisibleOrGone(statusContainer, item.value != null)
        item.value?.let {
            valueText.text = App.formatValue(it.toLong())
        }
    }
}
