/*
 * A RewardedAdLoader2 that also shows the rewarded ad on an Activity and reports through an
 * AdCallback.
 */
package rs.lib.ad;

import android.app.Activity;

import rs.lib.mp.ad.AdCallback;
import rs.lib.mp.ad.RewardedAdLoader2;

public interface RewardedAdShower extends RewardedAdLoader2 {
    void showRewardedAd(Activity activity, AdCallback adCallback);
}
