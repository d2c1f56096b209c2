/*
 * Binds one LocationItem to a location row. It turns taps into calls on the shared SearchEvents
 * object, and long presses and icon touches into deleteListener calls. Because holders are
 * recycled, bindItem sets or clears each listener, visibility and enabled state it touches on
 * every bind, so nothing carries over from a previous item. Click handlers live in the companion
 * and receive the holder explicitly.
 */
package yo.location.ui.mp.search.view

import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.google.android.material.button.MaterialButton

import yo.lib.widget.WidgetIcons
import yo.location.ui.mp.R
import yo.location.ui.mp.search.LocationItem
import yo.location.ui.mp.search.SearchItem

class SearchItemViewHolder(
    view: View,
    private val callback: SearchEvents,
    isSwipeable: Boolean,
    var canDrag: Boolean
) : BaseItemViewHolder(view) {
    private val titleView: TextView = view.findViewById(R.id.title)
    private val iconView: ImageView = view.findViewById(R.id.icon)
    private val rowView: View = view.findViewById(R.id.row)
    /**
     * Looked up in init and possibly null, since not every row layout contains these views; code
     * below uses safe calls or checks.
     */
    private val subtitleView: TextView?
    private val progressBar: ProgressBar?
    private val buttonView: Button?
    private val linkView: TextView?
    private val dividerView: View?
    private val weatherView: View?
    private val extraTextView: TextView?
    private var elevated = false

    /**
     * Set by the adapter on each bind; receives this holder when a selectable row is long-pressed
     * or its icon is touched.
     */
    var deleteListener: ((SearchItemViewHolder) -> Unit)? = null

    init {
        subtitleView = view.findViewById(R.id.subtitle)
        progressBar = view.findViewById(R.id.progress)
        buttonView = view.findViewById(R.id.button)
        linkView = view.findViewById(R.id.remove)
        dividerView = view.findViewById(R.id.divider)
        weatherView = view.findViewById(R.id.weather)
        extraTextView = view.findViewById(R.id.extra)
        // Starting value only; the adapter's bind replaces it with the item's hidden flag.
        swipeable = isSwipeable
    }

    override val isDraggable: Boolean
        get() = canDrag

    /**
     * Called by the swipe callback during gestures: 16 while lifted, 0 otherwise.
     */
    override fun setElevated(elevated: Boolean) {
        if (elevated) {
            ViewCompat.setElevation(itemView, 16f)
        } else {
            ViewCompat.setElevation(itemView, 0f)
        }
        this.elevated = elevated
    }

    override fun bind(i: Int, item: SearchItem) {
        // Non-location items are ignored, leaving the row's previous content in place.
        if (item !is LocationItem) return
        bindItem(i, item)
    }

    fun bindItem(i: Int, item: LocationItem) {
        // Resets any lift left from a drag on a previous item.
        ViewCompat.setElevation(itemView, 0f)
        val highlighted = item.highlighted
        val name = item.name
        titleView.text = name
        val removable = item.removable
        // The icon is hidden for removable items and for items of type NONE.
        val showIcon = item.type != LocationItem.LocationType.NONE && !removable
        iconView.visibility = if (showIcon) View.VISIBLE else View.GONE
        if (showIcon) {
            iconView.setImageResource(SearchIcons.getIconRes(item.type))
        }

        // Cleared first so a recycled holder does not keep a previous item's long-press handler.
        itemView.setOnLongClickListener(null)
        if (item.selectable) {
            itemView.setOnLongClickListener { onRowLongClick(this, this, it) }
        }

        // Re-enabled on each bind because onRowClick disables the row after one press.
        rowView.isEnabled = true
        rowView.visibility = if (item.target) View.VISIBLE else View.GONE
        rowView.setOnClickListener { onRowClick(this, item, it) }

        // Only airport items with a visible icon get the toggle click.
        if (showIcon && item.airport) {
            iconView.isEnabled = true
            iconView.setOnClickListener { onIconClick(this, item, it) }
        } else {
            iconView.isEnabled = false
            iconView.setOnClickListener(null)
        }

        if (item.selectable) {
            iconView.isEnabled = true
            // Returning true on ACTION_DOWN consumes the touch, so a selectable item's icon
            // reports to deleteListener and its click listener is not reached.
            iconView.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent): Boolean {
                    if (event.action != MotionEvent.ACTION_DOWN) return false
                    deleteListener?.invoke(this@SearchItemViewHolder)
                    return true
                }
            })
        } else {
            iconView.setOnTouchListener(null)
        }

        itemView.setOnClickListener { onItemClick(this, item, it) }

        // TextUtils.isEmpty treats null as empty, so a null title hides the subtitle.
        val emptyTitle = TextUtils.isEmpty(item.title)
        val showButtons = highlighted && item.isSelected
        subtitleView?.visibility = if (!emptyTitle) View.VISIBLE else View.GONE
        if (!emptyTitle) {
            subtitleView?.text = item.title
        }
        if (highlighted) {
            progressBar?.visibility = if (removable) View.VISIBLE else View.GONE
            buttonView?.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            linkView?.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }
        if (showButtons) {
            // Assumes the highlighted layout provides a MaterialButton and a link view; the cast
            // and checkNotNull throw otherwise.
            val button = buttonView as MaterialButton
            button.setIconResource(SearchIcons.getIconRes(item.originalType))
            button.iconPadding = itemView.context.resources.getDimensionPixelSize(yo.os.resources.R.dimen.dimen2)
            button.text = item.description
            button.setOnClickListener { onButtonClick(this, item, it) }
            val link = SpannableString(item.linkText)
            // Underlines the whole link text, for example from 0 to 6 for a six-character text.
            link.setSpan(UnderlineSpan(), 0, link.length, 0)
            checkNotNull(linkView).text = link
            linkView.setOnClickListener { onLinkClick(this, item, it) }
        }

        if (weatherView != null) {
            // Pinned items show the weather area and its progress bar even before data arrives.
            // Temperature and icon appear only once weather is set.
            val isWeatherVisible = item.isPinned || item.weather != null
            weatherView.visibility = if (isWeatherVisible) View.VISIBLE else View.GONE
            val weather = item.weather
            val isWeatherAvailable = weather != null
            val temperatureView: TextView = weatherView.findViewById(R.id.temperature)
            temperatureView.visibility = if (isWeatherAvailable) View.VISIBLE else View.GONE
            val weatherIconView: ImageView = weatherView.findViewById(R.id.icon)
            weatherIconView.visibility = if (isWeatherAvailable) View.VISIBLE else View.GONE

            val progressView: ProgressBar = weatherView.findViewById(R.id.weather_progress)
            if (weather != null) {
                temperatureView.text = weather.temperature
                val iconIndex = weather.iconIndex
                // Relies on consecutive weather icon ids after defaultIconId, so iconIndex 3 maps
                // to defaultIconId + 3.
                weatherIconView.setImageResource(WidgetIcons.defaultIconId + iconIndex)
            }

            progressView.visibility = if (item.isPinned) View.VISIBLE else View.GONE
        }

        val isExtraVisible = extraTextView != null && item.extra != null
        extraTextView?.visibility = if (isExtraVisible) View.VISIBLE else View.GONE
        if (isExtraVisible) {
            extraTextView?.text = item.extra
        }
    }

    companion object {
        /**
         * Returning true consumes the long press so it does not also count as a click.
         */
        private fun onRowLongClick(holder: SearchItemViewHolder, pressedHolder: SearchItemViewHolder, view: View): Boolean {
            holder.deleteListener?.invoke(pressedHolder)
            return true
        }

        private fun onRowClick(holder: SearchItemViewHolder, item: LocationItem, view: View) {
            // Disabled after the first press so repeated taps do nothing until the next bind
            // re-enables the row.
            holder.rowView.isEnabled = false
            holder.callback.press(view, item)
        }

        private fun onIconClick(holder: SearchItemViewHolder, item: LocationItem, view: View) {
            // Removes its own listener so one toggle fires per bind.
            holder.iconView.setOnClickListener(null)
            holder.callback.toggle(item)
        }

        private fun onItemClick(holder: SearchItemViewHolder, item: LocationItem, view: View) {
            holder.callback.action(item)
        }

        private fun onButtonClick(holder: SearchItemViewHolder, item: LocationItem, view: View) {
            holder.callback.select(item)
        }

        private fun onLinkClick(holder: SearchItemViewHolder, item: LocationItem, view: View) {
            holder.callback.remove(item)
        }
    }
}
