/*
 * Extends the create-landscape row holder with setActivity, which stores a new WeakReference to
 * the given reference's current target in weakRef.
 */
package yo.host.ui.landscape.view

import android.view.View
import java.lang.ref.WeakReference

/**
 * The organizer's create-landscape row (view type 7).
 */
class CreateLandscapeViewHolder(itemView: View, callbacks: CreateLandscapeCallbacks) :
    CreateLandscapeHolder(itemView, callbacks) {

    fun setActivity(activity: WeakReference<out Any?>) {
        weakRef = WeakReference(activity.get())
    }
}
