/*
 * Ad request exposing an untyped payload object that loaders receive through requestAd.
 */
package rs.lib.mp.ad;

public interface AdRequest2 {
    Object getPayload();
}
