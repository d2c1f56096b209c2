package yo.landcape.ui.mp.organizer.view.util

import android.app.Activity
import android.view.View
import rs.core.locale.LocalizedStrings
import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

object ShowcaseHelper {

    /**
     * A showcase over the "create landscape" target, not shown yet (the caller shows it). onDismiss
     * runs once the user dismisses it.
     */
    @JvmStatic
    fun create(activity: Activity, target: View, onDismiss: () -> Unit): MaterialShowcaseView {
        val view = MaterialShowcaseView(activity)
        view.setTarget(target)
        view.setContentText(LocalizedStrings.translate("Create landscape from your photo"))
        view.setListener(object : IShowcaseListener {
            override fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView) {}

            override fun onShowcaseDismissed(showcaseView: MaterialShowcaseView) {
                onDismiss()
            }
        })
        return view
    }
}
