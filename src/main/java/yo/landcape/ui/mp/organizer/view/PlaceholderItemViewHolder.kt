package yo.landcape.ui.mp.organizer.view

import android.view.View

import yo.host.ui.landscape.view.LandscapeItemCallbacks

/**
 * A placeholder tile of a category's list: it draws nothing of the item.
 */
class PlaceholderItemViewHolder(itemView: View, callbacks: LandscapeItemCallbacks) : ModelItemViewHolder(itemView, callbacks)
