/*
 * Feeds a fixed list of ReportItem values into a RecyclerView, creating one ReportViewHolder per
 * row and binding each item by position. Set the click listener before holders are created:
 * onCreateViewHolder copies the current listener into each new holder, so later changes do not
 * reach holders that already exist.
 */
package yo.weather.ui.mp.report

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import rs.lib.android.extensions.view.getLayoutInflater
import yo.weather.ui.mp.WeatherLayoutIds

class ReportAdapter(
    private val items: List<ReportItem>
) : RecyclerView.Adapter<ReportViewHolder>() {

    private var onItemClickListener: ((ReportItem) -> Unit)? = null

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ReportViewHolder {
        val view = parent.getLayoutInflater()
            .inflate(WeatherLayoutIds.layoutFooter, parent, false)
        val result = ReportViewHolder(view)
        result.setOnClickListener(onItemClickListener)
        return result
    }

    fun setOnItemClickListener(l: ((ReportItem) -> Unit)?) {
        onItemClickListener = l
    }
}
