/*
 * Binds a provider row: an optional detail title with a flag, a radio button for the selected
 * state, and clicks that pass the holder's layout position to clickListener.
 */
package yo.weather.ui.mp

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import rs.core.service.CrashReporter
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.lib.widget.WidgetIcons
import yo.weather.ui.mp.viewmodel.IdentifiedListItem

class ProviderViewHolder(itemView: View) : WeatherItemViewHolder(itemView) {
    var clickListener: ((Int) -> Unit)? = null

    override fun bindItem(position: Int, item: IdentifiedListItem) {
        super.bindItem(position, item)
        val detail = item.detail

        // The title and flag appear only for a non-blank detail title; the divider appears only
        // when there is no detail at all.
        val z = (detail?.title?.isNotBlank() ?: false)
        divider.setVisibleOrGone(detail == null)
        titleView2.setVisibleOrGone(z)
        flagView.setVisibleOrGone(z)
        if (z && detail != null) {
            titleView2.setVisibleOrGone(z)
            titleView2.text = detail.title.orEmpty()
            // The flag id is WidgetIcons.defaultIconId offset by the detail's iconRes.
            flagView.setImageResource(WidgetIcons.defaultIconId + detail.iconRes)
        }

        // Setting isChecked after the listener is attached does not fire it, since only a click on
        // the button calls onRadioClick.
        radioButton.setOnClickListener { onRadioClick(item, it) }
        radioButton.isChecked = item.isSelected
        itemView.setOnClickListener { onItemClick(it) }
    }

    private fun onRadioClick(item: IdentifiedListItem, view: View) {
        // layoutPosition is -1 when the holder has no current layout position, and then the tap
        // only records an exception with the item's text.
        val position = layoutPosition
        // The holder has no layout position; report it instead of passing it on
        if (position == -1) {
            CrashReporter.setString("providerListItem", item.toString())
            CrashReporter.recordException(RuntimeException("Invalid position index"))
            return
        }

        clickListener?.invoke(position)
    }

    private fun onItemClick(view: View) {
        clickListener?.invoke(layoutPosition)
    }

    private val divider: View
        get() = itemView.findViewById(R.id.divider)

    private val radioButton: RadioButton
        get() = itemView.findViewById(R.id.button)

    private val titleView2: TextView
        get() = itemView.findViewById(R.id.title_2)

    private val flagView: ImageView
        get() = itemView.findViewById(R.id.flag_view)
}
