/*
 * Supplies exactly one progress card, whose view and holder are inflated once and returned from
 * every onCreateViewHolder call. The holder is marked non-recyclable, and its content is inflated
 * only on the first bind. resetBinding clears that flag and rebinds row 0 so inflateContent runs
 * again, and recycling clears the holder's listener.
 */
package yo.landcape.ui.mp.card.view

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import rs.lib.android.extensions.view.getLayoutInflater
import yo.landcape.ui.mp.StringIds

/**
 * Adapter holding a single, non-recyclable card view holder.
 */
class ProgressViewAdapter(
    private val viewHolderCallback: LandscapeCardViewHolder.InflateListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var progressView: View? = null
    private var viewHolder: LandscapeCardViewHolder? = null
    /**
     * Set by the first bind so that later binds do not inflate the content a second time.
     */
    private var bound: Boolean = false

    override fun getItemCount(): Int = 1

    fun bindProgressViewHolder(holder: LandscapeCardViewHolder, position: Int) {
        if (!bound) {
            bound = true
            holder.inflateContent()
        }
    }

    fun resetBinding() {
        bound = false
        notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeCardViewHolder {
        // The view and holder are created lazily and cached, so later calls return the same
        // instance.
        if (progressView == null) {
            val inflater = parent.getLayoutInflater()
            progressView = inflater.inflate(StringIds.progress_card, parent, false)
            viewHolder = LandscapeCardViewHolder(checkNotNull(progressView), viewHolderCallback).apply {
                // RecyclerView never puts a non-recyclable holder into its shared pool.
                setIsRecyclable(false)
            }
        }
        return checkNotNull(viewHolder)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cardViewHolder = holder as LandscapeCardViewHolder
        bindProgressViewHolder(cardViewHolder, position)
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val cardViewHolder = holder as LandscapeCardViewHolder
        recycleViewHolder(cardViewHolder)
    }

    fun recycleViewHolder(holder: LandscapeCardViewHolder) {
        // Drops the listener so that a detached card no longer calls back.
        holder.setListener(null)
        super.onViewRecycled(holder)
    }
}
