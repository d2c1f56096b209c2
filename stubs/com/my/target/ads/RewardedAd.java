// Stand-in for myTarget (not the library): a rewarded ad. No ad is served: every load reports
// "no ad", so nothing is ever shown or rewarded.
package com.my.target.ads;

import android.content.Context;

import com.my.target.common.models.IAdLoadingError;
import com.my.target.common.models.NoAd;

public final class RewardedAd {
    private RewardedAdListener listener;

    public RewardedAd(int slotId, Context context) {
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        NoAd.report(() -> {
            if (listener != null) {
                listener.onNoAd(NoAd.INSTANCE, this);
            }
        });
    }

    /** Nothing was loaded, so there is nothing to show. */
    public void show() {
    }

    public interface RewardedAdListener {
        void onLoad(RewardedAd ad);

        void onNoAd(IAdLoadingError error, RewardedAd ad);

        void onClick(RewardedAd ad);

        void onDismiss(RewardedAd ad);

        void onDisplay(RewardedAd ad);

        void onReward(Reward reward, RewardedAd ad);
    }
}
