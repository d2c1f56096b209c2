/*
 * Binds a native banner ad into a row of the search list. bind casts the item to LocationKey,
 * requires its bannerAdId, stores that id and hands it with the row view to the shared
 * NativeBannerViewController. stopBanner later stops the same id, so it must follow a bind. The
 * row counts as draggable only when bannerReady is true.
 */
package yo.location.ui.mp.search.view

import android.view.View

import rs.lib.AppLog

import yo.lib.ad.NativeBannerViewController
import yo.location.ui.mp.search.LocationKey
import yo.location.ui.mp.search.SearchItem

class BannerItemViewHolder(itemView: View, private val bannerViewController: NativeBannerViewController) : BaseItemViewHolder(itemView) {
    /**
     * Set by bindBanner; calling stopBanner before any bind throws because this lateinit is still
     * unset.
     */
    private lateinit var bannerAdId : String
    private var bannerReady = false
    init {
        highlighted = true
    }

    private fun log(s: String) {
        if (logEnabled) {
            AppLog.logFormattedIfEnabled("BannerItemViewHolder", "$this : $s")
        }
    }

    override fun bind(pos: Int, item: SearchItem) {
        bindBanner(pos, item as LocationKey)
    }

    override val isDraggable get() = bannerReady

    override fun setElevated(elevated: Boolean) {
        throw IllegalStateException("Not available")
    }

    fun bindBanner(pos: Int, item: LocationKey) {
        val bannerAdId = checkNotNull(item.bannerAdId)
        this.bannerAdId = bannerAdId
        bannerViewController.bindView(bannerAdId, itemView)
    }

    fun stopBanner() {
        log("stop")
        bannerViewController.stop(bannerAdId)
    }

    companion object {
        private var logEnabled = true
    }
}
