package rs.lib.ad

/** The Android names of the ad kinds. */
typealias IAndroidAdvertising = AdFactory
typealias IAndroidNativeAd = NativeAd2
typealias IAndroidInterstitial = InterstitialAdShower
typealias IAndroidRewardedAd = RewardedAdShower
typealias RewardedAd2 = AdController
