/*
 * Wraps a container view whose content is rebuilt on demand: inflateContent clears it, picks a
 * portrait or landscape card layout from the current device state and attaches the result. It then
 * hands the new view to the listener so the owner can fill it, and setListener can swap that
 * listener at any time.
 */
package yo.landcape.ui.mp.card.view

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import rs.core.system.DeviceInfo
import rs.lib.RsSystemContext
import rs.lib.android.extensions.view.getLayoutInflater
import yo.landcape.ui.mp.StringIds

class LandscapeCardViewHolder(itemView: View,
                              private var listener: InflateListener?
) : RecyclerView.ViewHolder(itemView) {

    private val context = RsSystemContext.requireInstance().appContext

    /**
     * Debug mode and TVs always get the portrait layout, whatever the actual orientation.
     */
    private val isPortraitMode: Boolean
        get() = DeviceInfo.isDebugMode() || DeviceInfo.isTv() || context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    interface InflateListener {
        fun onInflated(view: View)
    }

    fun inflateContent() {
        val inflateContainer = itemView as ViewGroup
        // Clearing first keeps repeated calls, such as after a rotation, from stacking two card
        // layouts in the container.
        inflateContainer.removeAllViews()
        val layoutId = if (isPortraitMode) StringIds.landscapeCardPortrait else StringIds.landscapeCardLandscape
        val layoutInflater = inflateContainer.getLayoutInflater()

        // With attachToRoot set to true, inflate returns the container itself, not the inflated
        // layout root, so the listener receives the container.
        val contentView = layoutInflater.inflate(layoutId, inflateContainer, true)
        listener?.onInflated(contentView)
    }

    fun setListener(value: InflateListener?) {
        listener = value
    }
}
