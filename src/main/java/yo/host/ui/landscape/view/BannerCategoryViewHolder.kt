package yo.host.ui.landscape.view

import android.view.View
import yo.lib.ad.NativeBannerViewController

/**
 * The organizer's banner row (view type 6).
 */
class BannerCategoryViewHolder(itemView: View, bannerViewController: NativeBannerViewController) :
    BannerHolder(itemView, bannerViewController) {

    /**
     * Called when the list recycles the row.
     */
    fun recycle() {
        clear()
    }
}
