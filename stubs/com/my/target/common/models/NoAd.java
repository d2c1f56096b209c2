// Stand-in for myTarget (not the library): the one loading error it reports, as no ad is served.
// Not part of the library's API.
package com.my.target.common.models;

import android.os.Handler;
import android.os.Looper;

public final class NoAd implements IAdLoadingError {
    public static final NoAd INSTANCE = new NoAd();

    private NoAd() {
    }

    @Override
    public int getCode() {
        return 1;
    }

    @Override
    public String getMessage() {
        return "No ad: this build serves no ads";
    }

    /** Runs the report on the main thread after the load call returns, as a network answer would. */
    public static void report(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }
}
