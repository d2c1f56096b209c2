// Stand-in for Yandex Mobile Ads (not the library).
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
