/*
 * Holds the create-landscape row. It sets a translated title once at construction, and bind sends
 * the create, gallery and row clicks to the OrganizerView callback, then applies the callback's
 * model state.
 */
package yo.host.ui.landscape.view

import android.view.View
import android.widget.TextView
import java.lang.ref.WeakReference
import rs.core.locale.LocalizedStrings
import yo.landcape.ui.mp.ViewIds
import yo.landcape.ui.mp.organizer.view.BaseViewHolder
import yo.landcape.ui.mp.organizer.viewmodel.ViewState

open class CreateLandscapeHolder(itemView: View, private val callback: OrganizerView) : BaseViewHolder(itemView) {
    private val titleView: TextView get() = itemView.findViewById(ViewIds.title)
    private val createButton: View get() = itemView.findViewById(ViewIds.createButton)
    private val galleryButton: View get() = itemView.findViewById(ViewIds.galleryButton)

    override fun getViewType(): Int = 7

    var weakRef: WeakReference<Any?> = WeakReference(null)

    init {
        titleView.text = LocalizedStrings.translate("Create landscape from your photo")
    }

    /**
     * A state with enabled true binds the content view through the callback. A null state or
     * enabled false clears the selection instead.
     */
    private fun applyState(state: ViewState?) {
        if (state?.enabled == true) {
            val view = itemView.findViewById<View>(ViewIds.content)
            callback.bindView(view)
        } else {
            callback.clearSelection()
        }
    }

    fun bind() {
        createButton.setOnClickListener { callback.onShown() }
        galleryButton.setOnClickListener { callback.onHidden() }
        itemView.setOnClickListener { callback.reload() }
        applyState(callback.model)
    }
}
