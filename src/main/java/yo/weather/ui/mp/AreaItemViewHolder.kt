/*
 * Binds a station row in a selectable list. The row shows a subtitle built from region, country
 * and distance, an optional detail title with a flag, a radio button for the selection, a badge
 * and a status icon. Taps on the row and on the radio button both send the holder's adapter
 * position to clickListener, so the owner decides what a selection means.
 */
package yo.weather.ui.mp

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import rs.core.unit.formatAspectValue
import rs.lib.android.extensions.view.loadDrawable
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.lib.mp.model.YoModel
import yo.lib.widget.WidgetIcons
import yo.weather.ui.mp.viewmodel.ListItem
import yo.weather.ui.mp.viewmodel.StationItem

class AreaItemViewHolder(itemView: View) : WeatherItemViewHolder(itemView) {
    private val textBuffer = SpannableStringBuilder()
    var clickListener: ((Int) -> Unit)? = null

    companion object {
        /**
         * Builds the subtitle into the given builder and returns that builder. The region comes
         * first, then the country after a space, then the distance after " - ", and each part is
         * skipped when absent. For region "Paris" and country "France" the text is "Paris France"
         * (length 12), and a favorite makes only the range 6 to 12, the country, bold. A NaN
         * distance adds nothing; any other distance is multiplied by 1000 before formatting.
         */
        fun format(stringBuilder: SpannableStringBuilder, item: StationItem): CharSequence {
            stringBuilder.clear()
            val region = item.value
            if (region != null) {
                stringBuilder.append(region)
            }

            val countryName = item.country
            if (countryName != null) {
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" ")
                }

                stringBuilder.append(countryName)
                if (item.favorite) {
                    stringBuilder.setSpan(
                        StyleSpan(Typeface.BOLD),
                        stringBuilder.length - countryName.length,
                        stringBuilder.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            if (!item.distance.isNaN()) {
                val value = formatAspectValue("distance", item.distance * 1000, true)
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" - ")
                }

                stringBuilder.append(value)
            }

            return stringBuilder
        }
    }

    override fun bind(position: Int, item: ListItem) {
        super.bind(position, item)
        // The cast throws if this holder is bound to a ListItem that is not a StationItem.
        val y1 = item as StationItem
        updateTextBuffer(y1)

        val z1 = textBuffer.isNotEmpty()
        val subtitleView = getSubtitleView()
        subtitleView.setVisibleOrGone(z1)
        if (z1) {
            subtitleView.text = textBuffer
        }

        val z2 = (y1.detail?.title?.isNotBlank() ?: false)
        // The divider shows only when there is no detail. The title and flag need a non-blank
        // detail title, though their text and icon are set whenever a detail exists.
        divider.setVisibleOrGone(y1.detail == null)
        titleView2.setVisibleOrGone(z2)
        flagView.setVisibleOrGone(z2)
        y1.detail?.let {
            titleView2.text = it.title
            // The flag resource id is WidgetIcons.defaultIconId plus the detail's iconRes, so
            // iconRes acts as an offset.
            flagView.setImageResource(WidgetIcons.defaultIconId + it.iconRes)
        }

        radioButton.isChecked = item.isSelected

        // Listeners are set again on every bind and read the position only when they fire, so a
        // recycled holder reports its current position.
        radioButton.setOnTouchListener { v, event -> onTouch(v, event) }
        itemView.setOnClickListener { onClick(it) }
        val z3 = y1.isAerisLocation && !YoModel.licenseManager.isUnlimited
        badgeView.setVisibleOrGone(z3)

        val color = getTintColor(!y1.available)

        val drawable = itemView.loadDrawable(color)
        iconView.setImageDrawable(drawable)
    }

    private fun updateTextBuffer(item: StationItem) {
        textBuffer.clear()
        format(textBuffer, item)
    }

    // Consumes the touch so that the radio button reports the click through the listener only
    private fun onTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            clickListener?.invoke(bindingAdapterPosition)
        }
        return true
    }

    private fun onClick(view: View) {
        clickListener?.invoke(bindingAdapterPosition)
    }

    /**
     * Each of these getters calls findViewById on every access instead of caching the view.
     */
    private val iconView: ImageView
        get() = itemView.findViewById(R.id.icon_view)

    private val badgeView: View
        get() = itemView.findViewById(R.id.badge_view)

    private val divider: View
        get() = itemView.findViewById(R.id.divider)

    private val radioButton: RadioButton
        get() = itemView.findViewById(R.id.button)

    private val titleView2: TextView
        get() = itemView.findViewById(R.id.title_2)

    private val flagView: ImageView
        get() = itemView.findViewById(R.id.flag_view)

    private fun getTintColor(widgetUnavailable: Boolean): Int {
        return if (widgetUnavailable) {
            yo.os.resources.R.drawable.ruler_red
        } else {
            yo.os.resources.R.drawable.ruler_yellow
        }
    }
}
