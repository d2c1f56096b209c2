// Stand-in for Google Mobile Ads' NativeAd (not the library): no served artifact holds it, and no
// ad is served in this build, so nothing ever makes one.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
