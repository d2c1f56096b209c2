/*
 * A RecyclerView footer with at most one row, whose view type is the ordinal of the current
 * ViewStatus. DEFAULT shows no row, PROGRESS shows a placeholder card, and ERROR shows a message
 * with a retry button. setState triggers a full rebind, and at that point each error holder is
 * refreshed from the adapter's current message and listener.
 */
package yo.landcape.ui.mp.card.view

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import rs.core.d
import rs.lib.android.extensions.view.getLayoutInflater
import yo.os.resources.StringIds
import yo.viewmodel.ViewStatus

class FooterViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var state: ViewStatus = ViewStatus.DEFAULT
    private var retryListener: FooterErrorViewHolder.OnRetryListener? = null
    private var errorMessage: String? = null

    fun setState(value: ViewStatus) {
        this.state = value
        // A full refresh is used because a state change can flip the count between 0 and 1 and can
        // change the row's view type.
        notifyDataSetChanged()
    }

    /**
     * This does not notify. Set the message before setState(ERROR) so the holder bound then
     * picks it up.
     */
    fun setErrorMessage(message: String?) {
        errorMessage = message
    }

    override fun getItemViewType(position: Int): Int {
        // The ordinal is decoded back with ViewStatus.fromOrdinal in onCreateViewHolder.
        return state.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        d(TAG, "onCreateViewHolder: state=${viewType}")
        // Statuses other than PROGRESS and ERROR throw; DEFAULT yields no rows, so it is never
        // requested.
        return when(ViewStatus.fromOrdinal(viewType)) {
            ViewStatus.PROGRESS -> {
                val view = parent.getLayoutInflater().inflate(StringIds.footer_progress, parent, false)
                PlaceholderCardViewHolder(view)
            }
            ViewStatus.ERROR -> {
                val view = parent.getLayoutInflater().inflate(StringIds.footer_error, parent, false)
                FooterErrorViewHolder(view, errorMessage, retryListener)
            }
            else -> throw IllegalArgumentException("Not implemented")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders are reused across binds, so the message and listener are copied in again before
        // bind().
        if (holder is FooterErrorViewHolder) {
            holder.errorMessage = errorMessage
            holder.listener = retryListener
        }
        (holder as FooterViewHolder).bind()
    }

    override fun getItemCount(): Int {
        return if (state == ViewStatus.DEFAULT) 0 else 1
    }

    /**
     * With a single row, the id is always 0.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    fun setRetryListener(listener: FooterErrorViewHolder.OnRetryListener?) {
        retryListener = listener
    }

    companion object {
        private const val TAG = "FooterViewAdapter"
    }
}
