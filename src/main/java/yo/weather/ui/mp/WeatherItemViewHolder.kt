/*
 * Binds a list row's title and optional subtitle from an IdentifiedListItem. bind throws
 * IllegalStateException for any other ListItem. Subclasses can override bindItem and reuse the two
 * protected view lookups.
 */
package yo.weather.ui.mp

import android.view.View
import android.widget.TextView
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.weather.ui.mp.viewmodel.IdentifiedListItem
import yo.weather.ui.mp.viewmodel.ListItem

abstract class WeatherItemViewHolder(view: View) : ItemViewHolder(view) {
    override fun bind(
        position: Int,
        item: ListItem,
    ) {
        check(item is IdentifiedListItem)
        bindItem(position, item)
    }

    open fun bindItem(
        position: Int,
        item: IdentifiedListItem,
    ) {
        val titleView = getTitleView()
        titleView.text = item.name

        val summaryText = item.value
        // A null or empty value hides the subtitle with GONE so the row collapses; the text is
        // still reset to empty, so a recycled row never shows the previous item's value.
        val hasText = summaryText?.isNotEmpty() == true
        val summaryView = getSubtitleView()
        summaryView.setVisibleOrGone(hasText)
        summaryView.text = summaryText.orEmpty()
    }

    protected fun getSubtitleView(): TextView = itemView.requireViewById<TextView>(WeatherDimenIds.footerHeight)

    protected fun getTitleView(): TextView = itemView.requireViewById<TextView>(WeatherDimenIds.sunsetLabel)
}
