/*
 * Extends the shared NativeAd2 with Android native-ad fields: text, an icon that gives a Drawable,
 * a rating, AdChoices placement and untyped extras.
 */
package rs.lib.ad;

import android.graphics.drawable.Drawable;

public interface NativeAd2 extends rs.lib.mp.ad.NativeAd2 {

    String getAdvertiser2();
    String getHeadline2();
    NativeAdIcon getIcon();

    interface NativeAdIcon {
        Drawable getDrawable();
    }

    Double getStarRating2();
    String getStore();
    String getPrice();
    String getBody();
    String getCallToAction();
    int getAdChoicesPlacement();
    Object getExtras();
}
