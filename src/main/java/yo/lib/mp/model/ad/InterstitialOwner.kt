/*
 * Wraps one interstitial ad unit, looked up by id from the primary advertising, and reports load
 * completion and closing through two signals. The loader is created lazily on first access and
 * wired to adListener; wasLoaded records that load() has been called, so isLoaded, isLoading and
 * dispose do not create the loader before that. load() builds a request, optionally with the
 * selected location's coordinates, and a closed ad starts the next load.
 */
package yo.lib.mp.model.ad

import rs.core.CoreConfig
import rs.core.event.FunctionSignal
import rs.core.location.LocationFix
import rs.core.log
import rs.core.severe
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdLoadEvent
import rs.lib.mp.ad.AdRequest2
import rs.lib.mp.ad.NativeAdLoader2
import yo.core.location.LocationInfos
import yo.lib.mp.model.YoModel

open class InterstitialOwner(private val id: String) {
    private var isDisposing = false
    protected var wasLoaded = false
    var onLoadFinish = FunctionSignal<Any?>()
    var onClosed = FunctionSignal<Any?>()

    protected val interstitial: NativeAdLoader2 by lazy<NativeAdLoader2> {
        // Throws IllegalStateException on first access if there is no primary advertising.
        val adAdvertising = checkNotNull(YoAdvertisingAccess.INSTANCE.getPrimaryAdvertising())
        val nativeAdLoader2: NativeAdLoader2 = adAdvertising.getNativeAdLoader(id)
        nativeAdLoader2.setListener(adListener)
        nativeAdLoader2
    }

    fun dispose() {
        isDisposing = true
        if (wasLoaded) {
            interstitial.setListener(null)
        }
    }

    fun isLoaded(): Boolean {
        return wasLoaded && interstitial.isReady()
    }

    fun isLoading(): Boolean {
        return wasLoaded && interstitial.isLoading
    }

    fun load() {
        wasLoaded = true
        if (isDisposing) return
        val builder = checkNotNull(YoAdvertisingAccess.INSTANCE.getPrimaryAdvertising()).configBuilder
        // Rejects a second request while an ad is ready or still loading.
        if (isLoaded()) throw IllegalStateException("Already loaded")
        if (isLoading()) throw IllegalStateException("Loading is in progress")
        val model = YoModel
        val adSetLocation = model.remoteConfig.getBoolean("ad_set_location")
        val locationManager = model.locationManager
        val locationId = locationManager.resolveId(locationManager.selectedId)
        val info = LocationInfos.find(locationId)
        val geoLocation = info?.coordinates
        if (geoLocation != null) {
            // Coordinates are attached only when the remote config flag is on and the selected
            // location has known coordinates, with a fixed accuracy of 1000 metres.
            if (adSetLocation) {
                val location = LocationFix()
                location.setLatitude(geoLocation.latitude)
                location.setLongitude(geoLocation.longitude)
                location.setAccuracy(LOCATION_ACCURACY_IN_METERS)
                builder.setLocation(location)
            }
        }
        if (!YoModel.ad.personizedAdsAllowed) {
            // Without permission for personalized ads, the builder is reset before the request is
            // built.
            builder.reset()
        }
        val request: AdRequest2 = builder.build()
        interstitial.requestAd(request)
    }

    private val adListener: AdListener2 = object : AdListener2() {
        override fun onAdClosed() {
            isReady = false
            onClosed.fire(null)
            // Closing an ad starts the next request right away.
            load()
        }

        override fun onAdFailedToLoad(code: Int, internalMessage: String) {
            severe("Admob.interstitial.onAdFailedToLoad()")
            val event = AdLoadEvent()
            event.errorCode = code
            // Failure and success both fire onLoadFinish with null, so listeners have to call
            // isLoaded() to tell the two apart.
            onLoadFinish.fire(null)
        }

        override fun onAdImpression() {
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            log(CoreConfig.logLevel, "Admob.interstitial.onAdLoaded()")
            // A success that arrives after dispose fires nothing.
            if (isDisposing) return
            onLoadFinish.fire(null)
        }
    }

    private var isReady = false

    companion object {
        private const val LOCATION_ACCURACY_IN_METERS: Float = 1000f
    }
}
