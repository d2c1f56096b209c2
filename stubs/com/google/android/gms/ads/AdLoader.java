// Stand-in for Google Mobile Ads' AdLoader of native ads (see AdView): no ad is served, every load
// reports "no fill" to the listener.
package com.google.android.gms.ads;

import android.content.Context;

public class AdLoader {
    private final AdListener listener;
    private boolean loading;

    private AdLoader(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        LoadAdError.reportNoFill(error -> {
            loading = false;
            listener.onAdFailedToLoad(error);
        });
    }

    public static class Builder {
        private AdListener listener = new AdListener() {};

        public Builder(Context context, String adUnitId) {
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(listener);
        }
    }
}
