// Stand-in for Yandex Mobile Ads (not the library): an image asset of a native ad.
package com.yandex.mobile.ads.nativeads;

import android.graphics.Bitmap;

public interface NativeAdImage {
    Bitmap getBitmap();
}
