/*
 * Shows an already-loaded interstitial ad on a given Activity, and throws if the ad was never
 * loaded.
 */
package yo.lib.ad

import android.app.Activity
import rs.core.severe
import rs.lib.ad.InterstitialAdShower
import yo.lib.mp.model.ad.InterstitialOwner

class AndroidInterstitialOwner(id: String) : InterstitialOwner(id) {
    fun showOnActivity(activity: Activity) {
        if (!this.wasLoaded) throw IllegalStateException("interstitial is null, InterstitialOwner disposed")
        // An ad that is not ready is only reported through severe, and showAd is still called
        // after it.
        if (!interstitial.isReady) {
            severe("Interstitial is not loaded yet")
        }
        (interstitial as InterstitialAdShower).showAd(activity)

    }
}
