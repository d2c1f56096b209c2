package rs.lib.ad;

import android.app.Activity;

import rs.lib.mp.ad.InterstitialAdLoader;

public interface InterstitialAdShower extends InterstitialAdLoader {

    /**
     * Adds showing to the loader; the ad is shown over the given activity.
     */
    void showAd(Activity activity);
}
