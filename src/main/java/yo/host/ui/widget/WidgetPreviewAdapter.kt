/*
 * Maps a fixed list of WidgetPreviewItem to RecyclerView rows, with one listener stored here and
 * copied into each holder.
 */
package yo.host.ui.widget

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import rs.lib.android.extensions.view.getLayoutInflater
import yo.app.R

class WidgetPreviewAdapter(private val items: List<WidgetPreviewItem>) : RecyclerView.Adapter<WidgetPreviewViewHolder>() {
    private var onItemClickListener: ((WidgetPreviewItem) -> Unit)? = null

    /**
     * Returning the position gives every row its own view type, so a holder is reused only for the
     * same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetPreviewViewHolder {
        val holder = WidgetPreviewViewHolder(parent.getLayoutInflater().inflate(R.layout.widget_preview_list_item, parent, false))
        // Copied at creation, so a listener set later reaches only holders created after that.
        holder.setOnItemClickListener(onItemClickListener)
        return holder
    }

    fun setOnItemClickListener(listener: ((WidgetPreviewItem) -> Unit)?) {
        onItemClickListener = listener
    }

    override fun onBindViewHolder(holder: WidgetPreviewViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
