package rs.lib.mp.ad;

import rs.core.AppContext;
import rs.core.MpContext;

/**
 * One ad network; native and rewarded loaders are looked up by network ad id.
 */
public interface AdProvider {
    AdSize2 createInterstitialAd(AppContext context, int type);

    void enable();

    AdConfigBuilder getConfigBuilder();

    AdRequestBuilder createNativeAdLoader(AppContext context, String adNetworkAdId);

    AdSize2 getInterstitialAd();

    String getId();

    NativeAdLoader2 getNativeAdLoader(String adNetworkAdId);

    RewardedAdLoader2 getRewardedAdLoader(String adNetworkAdId);

    AdSize2 getRewardedAd();

    /** The banner size for a window [windowWidth] pixels wide; null when the network has none. */
    AdSize2 getAdaptiveSize(MpContext context, int windowWidth);
}
