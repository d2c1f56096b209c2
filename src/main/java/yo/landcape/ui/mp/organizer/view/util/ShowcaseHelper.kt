package yo.landcape.ui.mp.organizer.view.util

import android.app.Activity
import android.view.View
import rs.core.locale.LocalizedStrings
import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/**
 * The showcase that points at the organizer's create-landscape row.
 */
object ShowcaseHelper {
    /**
     * A showcase over target, not yet shown; onDismissed runs when it is dismissed.
     */
    @JvmStatic
    fun create(activity: Activity, target: View, onDismissed: () -> Unit): MaterialShowcaseView {
        val showcase = MaterialShowcaseView(activity)
        showcase.setTarget(target)
        showcase.setContentText(LocalizedStrings.translate("Create landscape from your photo"))
        showcase.setListener(object : IShowcaseListener {
            override fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView) {}

            override fun onShowcaseDismissed(showcaseView: MaterialShowcaseView) {
                onDismissed()
            }
        })
        return showcase
    }
}
