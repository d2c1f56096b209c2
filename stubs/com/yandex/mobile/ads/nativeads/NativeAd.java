// Stand-in for Yandex Mobile Ads (not the library): no ad is served, so none is ever made.
package com.yandex.mobile.ads.nativeads;

public interface NativeAd {
    void setNativeAdEventListener(NativeAdEventListener listener);

    NativeAdAssets getAdAssets();

    void bindNativeAd(NativeAdViewBinder binder) throws NativeAdException;
}
