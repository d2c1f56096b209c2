// Stand-in for Yandex Mobile Ads (not the library): a native ad could not be bound to its views.
package com.yandex.mobile.ads.nativeads;

public class NativeAdException extends Exception {
    public NativeAdException(String message) {
        super(message);
    }
}
