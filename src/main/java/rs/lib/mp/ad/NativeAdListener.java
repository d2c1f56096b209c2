/*
 * Listener that receives the NativeAd2 when a native ad load succeeds.
 */
package rs.lib.mp.ad;

public interface NativeAdListener {
    void onNativeAdLoaded(NativeAd2 nativeAd2);
}
