package yo.host.ad

import rs.lib.ad.AdFactory

/**
 * Builds the ad networks the app carries: myTarget, Yandex, which replaces the primary network where
 * the Russian network is used, and the primary network, AdMob, whose units are the AdMob ids the app
 * passes (the interstitial owner asks it alone).
 */
class AdProviderFactory {
    fun createAdvertising(network: String): AdFactory = when (network) {
        "myTarget" -> MyTargetAdProvider()
        "yandex" -> YandexAdProvider()
        else -> error("Unknown ad network $network")
    }

    fun createPrimaryAdvertising(): AdFactory = AdmobAdProvider()
}
