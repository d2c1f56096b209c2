// Stand-in for Yandex Mobile Ads (not the library): which view of a NativeAdView shows which asset.
// No ad is served here, so nothing is ever bound through it and the views are not kept.
package com.yandex.mobile.ads.nativeads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class NativeAdViewBinder {
    private NativeAdViewBinder() {
    }

    public static final class Builder {
        public Builder(NativeAdView nativeAdView) {
        }

        public Builder setTitleView(TextView view) {
            return this;
        }

        public Builder setBodyView(TextView view) {
            return this;
        }

        public Builder setCallToActionView(TextView view) {
            return this;
        }

        public Builder setDomainView(TextView view) {
            return this;
        }

        public Builder setPriceView(TextView view) {
            return this;
        }

        public Builder setSponsoredView(TextView view) {
            return this;
        }

        public Builder setRatingView(View view) {
            return this;
        }

        public Builder setIconView(ImageView view) {
            return this;
        }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder();
        }
    }
}
