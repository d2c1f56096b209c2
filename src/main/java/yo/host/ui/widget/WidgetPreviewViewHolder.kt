/*
 * Binds one WidgetPreviewItem into a row by inflating the item's preview layout into the preview
 * container and setting the title. A click on the preview container goes through dispatchClick to
 * the listener that the adapter set on this holder.
 */
package yo.host.ui.widget

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import rs.lib.android.extensions.view.getLayoutInflater
import yo.app.R

class WidgetPreviewViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    private var onItemClickListener: ((WidgetPreviewItem) -> Unit)? = null

    private val previewContainer: ViewGroup get() = itemView.findViewById(R.id.preview)
    private val titleView get() = itemView.findViewById<TextView>(R.id.title)

    fun bind(item: WidgetPreviewItem) {
        // Clearing first keeps a rebind from stacking a second preview inside the container.
        previewContainer.removeAllViews()
        previewContainer.addView(itemView.getLayoutInflater().inflate(item.layoutResId, previewContainer, false))
        titleView.text = item.title
        previewContainer.isClickable = true
        previewContainer.setOnClickListener { v -> dispatchClick(this, item, v) }
    }

    fun setOnItemClickListener(listener: ((WidgetPreviewItem) -> Unit)?) {
        onItemClickListener = listener
    }

    companion object {
        private fun dispatchClick(holder: WidgetPreviewViewHolder, item: WidgetPreviewItem, view: View) {
            // The listener is read when the click happens, so a null listener makes the tap do
            // nothing.
            holder.onItemClickListener?.invoke(item)
        }
    }
}
