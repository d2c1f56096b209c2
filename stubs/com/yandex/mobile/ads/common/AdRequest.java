// Stand-in for Yandex Mobile Ads (not the library). No ad is served, so a request's targeting is
// not kept.
package com.yandex.mobile.ads.common;

import android.location.Location;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
