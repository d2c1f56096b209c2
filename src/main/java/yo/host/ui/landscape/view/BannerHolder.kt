/*
 * Wraps a row view as a list holder for a native banner, and keeps the banner view controller it
 * is given at construction.
 */
package yo.host.ui.landscape.view

import android.view.View
import yo.landcape.ui.mp.organizer.view.BaseViewHolder
import yo.lib.ad.NativeBannerViewController

open class BannerHolder(itemView: View, private val bannerViewController: NativeBannerViewController) :
    BaseViewHolder(itemView) {

    fun clear() {
    }

    /**
     * Always view type 6.
     */
    override fun getViewType(): Int = 6
}
