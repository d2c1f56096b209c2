package yo.lib.mp.model.ad

import rs.lib.mp.ad.AdController
import rs.lib.mp.ad.AdProvider
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig

/**
 * The app's advertising state: the consent controller, the networks and the ad owners the host
 * sets up, and which network serves.
 */
class AdModel {
    var consentController: AdController? = null
    var myTargetAdvertising: AdProvider? = null
    var yandexAdvertising: AdProvider? = null
    var rewardedVideoOwner: RewardedVideoOwner? = null
    var interstitialOwner: InterstitialOwner? = null
    var nativeSplashOwner: NativeSplashAdOwner? = null

    /**
     * The Russian network serves instead of the primary one.
     */
    var toUseRussianNetwork = false
        private set

    /**
     * The user has answered the consent request.
     */
    val canRequestAds: Boolean
        get() {
            val c = consentController ?: return false
            return c.isReady() && !c.isFailed()
        }

    val personizedAdsAllowed: Boolean
        get() = canRequestAds

    /**
     * Users estimated to be in Russia get the Russian network when remote config says so.
     */
    fun initToUseRussianNetwork() {
        toUseRussianNetwork = YoModel.licenseManager.isRussiaAccountEstimation &&
            YoModel.haveRemoteConfig && YoModel.remoteConfig.getBoolean(YoRemoteConfig.RU_ADS)
    }

    /**
     * The unit id of an ad on the given network: the network's own id from remote config when the
     * ad is a rewarded video or the native popup, else the AdMob id itself.
     */
    fun resolveUnitId(providerId: String, admobUnitId: String): String {
        if (providerId != "yandex" || !YoModel.haveRemoteConfig) return admobUnitId
        val key = when (admobUnitId) {
            rewardedVideoOwner?.id -> YoRemoteConfig.YANDEX_REWARDED_VIDEO_ID
            nativeSplashOwner?.id -> YoRemoteConfig.YANDEX_NATIVE_POPUP_ID
            else -> return admobUnitId
        }
        return YoModel.remoteConfig.getString(key) ?: admobUnitId
    }

    /**
     * The networks to try for a banner, first the serving one.
     */
    fun composeAdProviderQueue(): Array<AdProvider> {
        val result = ArrayList<AdProvider>()
        YoAdvertisingAccess.getAdvertising()?.let { result.add(it) }
        YoAdvertisingAccess.INSTANCE.getPrimaryAdvertising()?.let { if (!result.contains(it)) result.add(it) }
        return result.toTypedArray()
    }
}
