/*
 * Native ad handle delivered to NativeAdListener; it exposes only destroy.
 */
package rs.lib.mp.ad;

public interface NativeAd2 {
    void destroy();
}
