package yo.host.ui.landscape.view

import android.view.View
import yo.landcape.ui.mp.organizer.view.BaseViewHolder
import yo.lib.ad.NativeBannerViewController

class BannerHolder(itemView: View, private val bannerViewController: NativeBannerViewController) :
    BaseViewHolder(itemView) {

    fun clear() {
    }

    /**
     * Always takes six grid spans.
     */
    override fun getSpanCount(): Int = 6
}
