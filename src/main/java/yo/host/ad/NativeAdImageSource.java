/*
 * Adapts a Google Mobile Ads native-ad image to the NativeAd2.NativeAdIcon interface, returning
 * its drawable, or null when no image was given.
 */
package yo.host.ad;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.nativead.NativeAd;

import rs.lib.ad.NativeAd2;

public final class NativeAdImageSource implements NativeAd2.NativeAdIcon {
    private final NativeAd.Image image;

    public NativeAdImageSource(NativeAd.Image image) {

        this.image = image;
    }

    @Override
    public Drawable getDrawable() {
        return image != null ? image.getDrawable() : null;
    }
}
