/*
 * Builds implicit intents for two screens, each identified by an action string and carrying the
 * extras that screen reads. The offer intent adds a large- or normal-screen category from the
 * isLargeScreen resource, so it resolves to the variant for the device.
 */
package yo.lib

import android.content.Context
import android.content.Intent
import yo.os.resources.BoolIds

object LandscapeIntents {
    @JvmStatic
    fun createPickLandscapeIntent(resolvedLandscapeId: String): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE")
        intent.putExtra("resolvedLocationId", resolvedLandscapeId)
        // Always true here, so the picker opens in selection mode.
        intent.putExtra("extra_landscape_selection_mode", true)
        return intent
    }

    @JvmStatic
    fun createFullVersionOfferIntent(context: Context, pageIndex: Int, isSaleMode: Boolean, isReminder: Boolean): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER")
        if (context.resources.getBoolean(BoolIds.isLargeScreen)) {
            intent.addCategory("yo.lib.mp.ui.category.LARGE_SCREEN")
        } else {
            intent.addCategory("yo.lib.mp.ui.category.NORMAL_SCREEN")
        }
        intent.putExtra("pageIndex", pageIndex)
        intent.putExtra("saleMode", isSaleMode)
        intent.putExtra("reminder", isReminder)
        return intent
    }
}
