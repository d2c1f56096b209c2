/*
 * Binds the error footer row: it hides the progress view, labels the retry button with the
 * translated "Retry" and shows the message only when one is set.
 */
package yo.landcape.ui.mp.card.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import rs.core.locale.LocalizedStrings
import rs.lib.android.extensions.view.setVisibleOrGone
import yo.landcape.ui.mp.ViewIds

/**
 * The adapter sets the message and listener again at each bind, so a recycled holder shows the
 * current ones.
 */
class FooterErrorViewHolder(
    itemView: View,
    var errorMessage: String?,
    var listener: OnRetryListener?
) : FooterViewHolder(itemView) {

    override fun bind() {
        val progressView = itemView.findViewById<View>(ViewIds.progress)
        progressView.setVisibleOrGone(false)

        itemView.findViewById<Button>(ViewIds.retry_button).run {
            text = LocalizedStrings.translate("Retry")
            // The listener is read at click time, so a listener swapped in by a later bind still
            // takes effect.
            setOnClickListener { listener?.onRetry() }
        }

        itemView.findViewById<TextView>(ViewIds.error_message)!!.also {
            // With a null message the view is hidden, and any old text stays but is not seen.
            it.setVisibleOrGone(errorMessage != null)
            errorMessage?.let { message -> it.text = message }
        }
    }

    interface OnRetryListener {
        fun onRetry()
    }
}
