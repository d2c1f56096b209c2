// Stand-in for Yandex Mobile Ads (not the library): no ad is served, so none is ever made.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

public interface RewardedAd {
    void setAdEventListener(RewardedAdEventListener listener);

    void show(Activity activity);
}
