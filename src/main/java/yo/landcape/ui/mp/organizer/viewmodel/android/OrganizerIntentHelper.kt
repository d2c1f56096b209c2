package yo.landcape.ui.mp.organizer.viewmodel.android

import android.content.Intent
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * Packs the organizer's result into the extras of the intent that its activity returns; the
 * opener reads the chosen landscape under the same key it passed in ("selectedLandscapeId").
 */
object OrganizerIntentHelper {
    fun putResultExtras(result: LandscapeOrganizerResult, intent: Intent) {
        intent.putExtra("selectedLandscapeId", result.selectedLandscapeId)
    }
}
