package yo.lib.mp.model

import android.app.Activity
import android.content.Intent
import android.net.Uri

object YoModelHelper {
    /**
     * Opens the store page where the user rates the app.
     */
    fun openStoreRatePage(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getProductRatePageUrl())))
    }
}
