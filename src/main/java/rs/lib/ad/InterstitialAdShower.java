/*
 * A NativeAdLoader2 that can also show its ad over a given Activity.
 */
package rs.lib.ad;

import android.app.Activity;

import rs.lib.mp.ad.NativeAdLoader2;

public interface InterstitialAdShower extends NativeAdLoader2 {

    void showAd(Activity activity);
}
