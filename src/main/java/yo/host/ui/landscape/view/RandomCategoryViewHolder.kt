package yo.host.ui.landscape.view

import android.view.View

/**
 * The organizer's random landscape row (view type 5).
 */
class RandomCategoryViewHolder(itemView: View, callback: ItemClickListener) : RandomLandscapeHolder(itemView, callback)
