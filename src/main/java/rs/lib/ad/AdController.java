/*
 * Declares an ad that is loaded first and then shown. loadAd reports success or an int error
 * through AdLoadCallback, and isAdReady reports readiness. showAd reports open, close or an int
 * show error through FullScreenAdCallback.
 */
package rs.lib.ad;

import android.app.Activity;

import rs.lib.mp.ad.AdRequest2;

public interface AdController {
    boolean isAdReady();

    void loadAd(AdRequest2 adRequest, AdLoadCallback callback);

    void showAd(Activity activity, FullScreenAdCallback callback);

    abstract class FullScreenAdCallback {
        public abstract void onAdOpened();
        public abstract void onAdClosed();
        public abstract void onFailedToShow(int adError);
    }

    abstract class AdLoadCallback {
        public abstract void onAdLoaded();
        public abstract void onAdFailedToLoad(int adError);
    }
}
