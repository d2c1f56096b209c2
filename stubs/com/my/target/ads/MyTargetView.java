// Stand-in for myTarget (not the library): a banner view. No ad is served: the view stays empty and
// every load reports "no ad" to the listener.
package com.my.target.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.my.target.common.models.IAdLoadingError;
import com.my.target.common.models.NoAd;

public class MyTargetView extends FrameLayout {
    private MyTargetViewListener listener;

    public MyTargetView(Context context) {
        super(context);
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setSlotId(int slotId) {
    }

    public void load() {
        NoAd.report(() -> {
            if (listener != null) {
                listener.onNoAd(NoAd.INSTANCE, this);
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);

        void onNoAd(IAdLoadingError error, MyTargetView view);

        void onShow(MyTargetView view);

        void onClick(MyTargetView view);
    }

    /** Banner sizes. No ad is served, so every size comes out as the standard 320x50 banner. */
    public static final class AdSize {
        public static final AdSize ADSIZE_320x50 = new AdSize();

        private AdSize() {
        }

        public static AdSize getAdSizeForCurrentOrientation(Context context) {
            return ADSIZE_320x50;
        }
    }
}
