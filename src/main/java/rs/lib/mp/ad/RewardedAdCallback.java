/*
 * Abstract callbacks reporting whether a rewarded ad loaded or failed with a code.
 */
package rs.lib.mp.ad;

public abstract class RewardedAdCallback {
    public abstract void onRewardedAdFailedToLoad(int errorCode);

    public abstract void onRewardedAdLoaded();
}
