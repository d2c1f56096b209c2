package yo.host.ad

import rs.lib.ad.AdFactory

/**
 * Builds the ad networks the app carries: myTarget, which is also the primary network, and Yandex,
 * which replaces it where the Russian network is used.
 */
class AdProviderFactory {
    fun createAdvertising(network: String): AdFactory = when (network) {
        "myTarget" -> MyTargetAdProvider()
        "yandex" -> YandexAdProvider()
        else -> error("Unknown ad network $network")
    }

    fun createPrimaryAdvertising(): AdFactory = createAdvertising("myTarget")
}
