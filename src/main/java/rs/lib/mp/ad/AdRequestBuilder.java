/*
 * Fluent builder: attach general and native listeners, then build an AdLoader2.
 */
package rs.lib.mp.ad;

public interface AdRequestBuilder {
    AdLoader2 build();

    AdRequestBuilder withListener(AdListener2 adListener2);

    AdRequestBuilder withNativeListener(NativeAdListener nativeAdListener);
}
