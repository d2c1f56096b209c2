/*
 * Turns any click into the activity's back press. The activity is held weakly, so once it is
 * collected, clicks do nothing.
 */
package yo.landcape.ui.mp.organizer.view

import android.app.Activity
import android.view.View

import java.lang.ref.WeakReference

open class BackClickListener(activity: Activity): View.OnClickListener {
    private val activityRef = WeakReference(activity)

    override fun onClick(view: View) {
        if (activityRef.get() != null) activityRef.get()?.onBackPressed()
    }
}
