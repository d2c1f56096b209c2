// Stand-in for myTarget (not the library): a native ad loader. No ad is served: every load reports
// "no ad" to the listener.
package com.my.target.nativeads;

import android.content.Context;
import android.view.View;

import com.my.target.common.models.IAdLoadingError;
import com.my.target.common.models.NoAd;
import com.my.target.nativeads.banners.NativePromoBanner;

public final class NativeAd {
    private NativeAdListener listener;

    public NativeAd(int slotId, Context context) {
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        NoAd.report(() -> {
            if (listener != null) {
                listener.onNoAd(NoAd.INSTANCE, this);
            }
        });
    }

    /** Nothing was loaded, so there is nothing to track on the view. */
    public void registerView(View view) {
    }

    public void unregisterView() {
    }

    public interface NativeAdListener {
        void onLoad(NativePromoBanner banner, NativeAd ad);

        void onNoAd(IAdLoadingError error, NativeAd ad);

        void onClick(NativeAd ad);

        void onShow(NativeAd ad);

        void onVideoPlay(NativeAd ad);

        void onVideoPause(NativeAd ad);

        void onVideoComplete(NativeAd ad);
    }
}
