/*
 * Requests a rewarded ad with a callback for the outcome, and reports readiness.
 */
package rs.lib.mp.ad;

public interface RewardedAdLoader2 {
    boolean isReady();

    void requestAd(AdRequest2 adRequest2, RewardedAdCallback rewardedAdCallback);
}
