/*
 * Binds a ReportItem's icon, title and highlight onto a row whose root is a ViewGroup with a
 * WeatherTypeView as its first child. Clicks go to the listener the adapter stored when the holder
 * was created.
 */
package yo.weather.ui.mp.report

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.weather.ui.mp.view.WeatherTypeView

class ReportViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var onClickListener: ((ReportItem) -> Unit)? = null

    /**
     * Looked up on every access, and throws if the root is not a ViewGroup or child 0 is not a
     * WeatherTypeView.
     */
    private val typeView: WeatherTypeView
        get() {
            check(itemView is ViewGroup)
            val child = (itemView as ViewGroup).getChildAt(0) as WeatherTypeView
            return child
        }

    fun bind(item: ReportItem) {
        typeView.iconResId = item.iconResId
        typeView.text = item.title
        itemView.setOnClickListener { onItemClicked(item, it) }
        typeView.setHighLighted(item.isHighlighted)
        // Runs after setHighLighted so the highlighted icon replaces the normal one, and -1 means
        // there is no alternative icon.
        if (item.isHighlighted && item.highlightedIconResId != -1) {
            typeView.iconResId = item.highlightedIconResId
        }
    }

    fun setOnClickListener(l: ((ReportItem) -> Unit)?) {
        onClickListener = l
    }

    private fun onItemClicked(
        item: ReportItem,
        view: View
    ) {
        onClickListener?.invoke(item)
    }
}
