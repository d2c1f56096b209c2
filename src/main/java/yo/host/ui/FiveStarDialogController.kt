/*
 * Shows a five-star rating bar in a dialog; on Ok, a rating at or above minStars opens the store's
 * rate page and a lower one gets a thank-you toast. The threshold is read when Ok is pressed, so
 * setMinStars takes effect even while the dialog is open.
 */
package yo.host.ui

import android.widget.RatingBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import rs.core.locale.LocalizedStrings
import yo.activity.MainFragment
import yo.lib.mp.model.YoModelHelper

/**
 * Asks for a rating first; only a rating of at least minStars goes on to the store's rate page,
 * a lower one is thanked.
 */
class FiveStarDialogController(private val fragment: MainFragment) {
    private var minStars = 5
    private var dialog: AlertDialog? = null

    fun setMinStars(value: Int) {
        minStars = value
    }

    fun open() {
        val activity = fragment.requireActivity()
        val ratingBar = RatingBar(activity)
        ratingBar.numStars = 5
        // Whole-star steps: with minStars 4, a rating of 4.0 opens the store and 3.0 shows the
        // toast.
        ratingBar.stepSize = 1f
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(LocalizedStrings.translate("Rate YoWindow"))
        builder.setView(ratingBar)
        builder.setPositiveButton(LocalizedStrings.translate("Ok")) { _, _ ->
            if (ratingBar.rating >= minStars) {
                YoModelHelper.openStoreRatePage(activity)
            } else {
                Toast.makeText(activity, LocalizedStrings.translate("Thank you!"), Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton(LocalizedStrings.translate("Cancel"), null)
        // Only the last opened dialog is kept, and that is the one dispose dismisses.
        dialog = builder.show()
    }

    fun dispose() {
        dialog?.dismiss()
        dialog = null
    }
}
