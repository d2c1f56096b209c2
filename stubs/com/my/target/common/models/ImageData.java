// Stand-in for myTarget (not the library): an ad's image. No ad is served, so none is made, and
// there is no image cache for the limit to bound.
package com.my.target.common.models;

import android.graphics.Bitmap;

public abstract class ImageData {
    public static void setCacheLimit(int bytes) {
    }

    public abstract Bitmap getBitmap();
}
