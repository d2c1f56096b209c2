// Stand-in for Yandex Mobile Ads (not the library): the reward a watched ad grants.
package com.yandex.mobile.ads.rewarded;

public interface Reward {
    int getAmount();

    String getType();
}
