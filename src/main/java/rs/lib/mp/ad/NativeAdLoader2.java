/*
 * Native ad loader taking an AdListener2 and an AdRequest2, exposing loading and ready flags.
 */
package rs.lib.mp.ad;

public interface NativeAdLoader2 {
    boolean isLoading();

    boolean isReady();

    void requestAd(AdRequest2 adRequest2);

    void setListener(AdListener2 adListener2);
}
