// Stand-in for Yandex Mobile Ads (not the library): the texts and images of a loaded native ad.
package com.yandex.mobile.ads.nativeads;

public interface NativeAdAssets {
    String getTitle();

    String getBody();

    String getCallToAction();

    String getDomain();

    String getPrice();

    Float getRating();

    String getSponsored();

    NativeAdImage getIcon();
}
