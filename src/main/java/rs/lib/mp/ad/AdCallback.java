/*
 * Abstract callbacks for an ad's load success, load failure, closing and granted reward.
 */
package rs.lib.mp.ad;

public abstract class AdCallback {
    public abstract void onAdClosed();

    public abstract void onAdFailedToLoad(int errorCode);

    public abstract void onAdLoaded();

    public abstract void onAdReward(AdData adData);
}
