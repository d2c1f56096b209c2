/*
 * Extends AdProvider with factory methods. Two build native ad views from a LayoutInflater, and
 * three build interstitial, rewarded or native-ad loaders from a Context.
 */
package rs.lib.ad;

import android.content.Context;
import android.view.LayoutInflater;

import rs.lib.mp.ad.AdProvider;

public interface AdFactory extends AdProvider {

    NativeAdView2 createAdView(LayoutInflater inflater);

    NativeAdView2 createNativeAdView(LayoutInflater inflater);

    NetworkAdBase createInterstitialAd(Context context);

    AdController createRewardedAd(Context context);

    AdController createNativeAdLoader(Context context);
}
