/*
 * Loader that takes an AdRequest2 and reports whether a load is under way.
 */
package rs.lib.mp.ad;

public interface AdLoader2 {
    boolean isLoading();

    void requestAd(AdRequest2 adRequest2);
}
