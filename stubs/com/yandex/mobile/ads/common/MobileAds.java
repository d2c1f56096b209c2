// Stand-in for Yandex Mobile Ads (not the library). There is nothing to set up, since no ad is
// served: initialization completes at once.
package com.yandex.mobile.ads.common;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        listener.onInitializationCompleted();
    }
}
