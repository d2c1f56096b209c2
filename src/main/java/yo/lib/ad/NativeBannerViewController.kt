/*
 * Shows native ad banners in views registered under string keys, keeping per-key maps of views,
 * loaders and loaded ads. bindView stores a view and either renders an ad already held for its key
 * or calls start, which shows the remove-ads placeholder and, when ads may be requested, calls
 * loadAd. loadAd builds a loader whose listener hands a loaded ad to onNativeAdLoaded2, which
 * stores it and renders it into the view's ad container unless the key was stopped in the
 * meantime. updateVisibility switches each view between the ad container and the remove-ads
 * container. stop, stopAll, pause and dispose destroy held ads and mark keys stopped, so late
 * loads are discarded.
 */
package yo.lib.ad

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import rs.core.AppContext
import rs.core.CoreConfig
import rs.core.locale.LocalizedStrings
import rs.core.location.LocationFix
import rs.core.logInfo
import rs.lib.AppLog
import rs.lib.ad.AdFactory
import rs.lib.ad.NativeAd2
import rs.lib.ad.NativeAdView2
import rs.lib.mp.ad.AdListener2
import rs.lib.mp.ad.AdLoader2
import rs.lib.mp.ad.NativeAdListener
import yo.core.location.LocationInfos
import yo.core.location.LocationManager2
import yo.lib.LandscapeIntents
import yo.lib.mp.model.YoModel
import yo.os.resources.LayoutIds

/**
 * With personalized set to false, loadAd calls reset() on the request config builder, just as it
 * does when the model disallows personalized ads.
 */
class NativeBannerViewController(private val personalized: Boolean) {
    private var logging: Boolean = false
    /**
     * Cleared by any start call. It is checked only in the failure listener; stoppedKeys is what
     * decides whether a loaded ad is kept.
     */
    private var stopped: Boolean = false
    /**
     * Keys whose stop ran after their last start. An ad arriving for such a key is destroyed
     * instead of shown.
     */
    private val stoppedKeys = HashSet<String>()
    /**
     * Used only as the tag for log lines.
     */
    private var adKey : String = ""
    /**
     * All three maps share the keys given to bindView, and a key holds at most one loader and one
     * ad at a time.
     */
    private val views = HashMap<String, View>()
    private val loaders = HashMap<String, AdLoader2>()
    private val ads = HashMap<String, NativeAd2>()


    /**
     * A single listener instance, reattached to the remove-ads container on every visibility
     * update.
     */
    private val noAdsClickListener =
        View.OnClickListener { view: View -> onNoAdsClick(view) }

    private fun onNoAdsClick(view: View) {
        log("onNoAdsClick")
        // When isTemporaryUnlimitedRu is set, updateRemoveAdsText labels the container
        // "Advertising" and a click does nothing. Otherwise a click opens the full-version offer
        // screen.
        if (!YoModel.licenseManager.isTemporaryUnlimitedRu) {
            val context = view.context

            val intent =
                LandscapeIntents.createFullVersionOfferIntent(context, 0, false, false)
            view.context.startActivity(intent)
        }
    }

    private fun onNativeAdLoaded2(key: String, nativeAd: rs.lib.mp.ad.NativeAd2) {
        if (CoreConfig.logAds) logInfo("Admob.onUnifiedNativeAdLoaded()")
        log("onNativeAdLoaded: $key, stopped=$stopped")
        // Any ad already held for this key is destroyed and dropped before it is replaced, even when stopped,
        // so the replaced ad is always released.
        ads.remove(key)?.destroy()

        // A load that finishes after stop(key) is thrown away, and the view is refreshed so the
        // remove-ads container stays shown.
        if (stoppedKeys.contains(key)) {
            nativeAd.destroy()
            updateVisibility(key)
            return;
        }

        nativeAd as NativeAd2
        ads[key] = nativeAd

        renderAd(key)
    }


    private fun log(message: String) {
        if (logging) AppLog.logFormattedIfEnabled("NativeBannerViewController(${adKey})", message)
    }


    private fun loadAd(key: String) {
        // Callers must check canRequestAds first, as start does; otherwise this throws
        // IllegalStateException.
        check(YoModel.ad.canRequestAds)
        log("loadAd: $key")
        val loader = loaders[key]
        // At most one request per key is in flight: a second call while loading returns without a
        // new request. A finished loader is replaced by the new one below.
        if (loader != null && loader.isLoading) {
            return
        }

        // Throws if bindView was never called for this key.
        val view = views[key] ?: throw IllegalStateException("Required value was null.")
        val advertising = advertising
        // The native listener routes the loaded ad to onNativeAdLoaded2 with the key captured
        // here, so each ad lands in its own slot even when several keys load at once.
        val builder = advertising.createNativeAdLoader(AppContext.instance, key)
            .withNativeListener(object : NativeAdListener {
                override fun onNativeAdLoaded(nativeAd: rs.lib.mp.ad.NativeAd2) {
                    this@NativeBannerViewController.onNativeAdLoaded2(key, nativeAd)
                }
            })
            .withListener(object : AdListener2() {
                override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
                    AppLog.logSevere("Admob.native.onAdFailedToLoad(), errorCode=$errorCode")
                    this@NativeBannerViewController.log("onAdFailedToLoad: $key")
                    if (stopped) {
                        return
                    }
                }

                override fun onAdClosed() {
                }

                override fun onAdClicked() {
                    this@NativeBannerViewController.log("onAdClicked: $key")
                }
            })
        val config = this.advertising.configBuilder
        // Location is set only when the remote config flag ad_set_location is on and the selected
        // location has info. checkNotNull then requires that info to carry coordinates.
        val setLocation: Boolean = YoModel.remoteConfig.getBoolean("ad_set_location")
        val infos = LocationInfos.get(locationManager.resolveId(locationManager.selectedId))
        if (infos != null && setLocation) {
            val position = checkNotNull(infos.coordinates)
            val location = rs.core.location.LocationFix()
            location.setLatitude(position.latitude)
            location.setLongitude(position.longitude)
            location.setAccuracy(1000.0f)
            config.setLocation(location)
        }
        // Either a model-level ban on personalized ads or personalized=false resets the config
        // builder before the request is built.
        if (!YoModel.ad.personizedAdsAllowed) {
            config.reset()
        }
        if (!this.personalized) {
            config.reset()
        }

        val adLoader = builder.build()
        adLoader.requestAd(config.build())
        // Stored after the request, so the isLoading check above sees it on the next loadAd for
        // this key.
        loaders[key] = adLoader;
    }


    private val advertising: AdFactory
        get() = AdvertisingAccess.getAdvertising()

    private val locationManager: LocationManager2
        get() = YoModel.locationManager


    /**
     * Fills the ad view's parts from the ad and hides the parts the ad has no data for, then hands
     * the ad to adView.populateAd.
     */
    private fun populateAdView(adView: NativeAdView2, nativeAd: NativeAd2) {
        adView.storeView.text = nativeAd.advertiser2

        val bodyView: TextView = adView.bodyView
        val body = nativeAd.body
        // Shorter bodies get larger text: a 30-character body gives 18dp, 60 characters give 14dp
        // and 100 give 12dp. A null body gives 12dp and empty text.
        var textSize = 12f
        if (body != null) {
            textSize = if (body.length <= 40) {
                18f
            } else if (body.length <= 80) {
                14f
            } else {
                12f
            }
        }
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
        bodyView.text = body ?: ""
        val ctaText = nativeAd.callToAction
        logInfo("ctaText=\"$ctaText\"")

        val ctaView = adView.callToActionView

        // Only an empty call-to-action text is replaced, by the translated "Open".
        val s = if (ctaText == "") LocalizedStrings.translate("Open") else ctaText
        ctaView.text = s
        val icon = nativeAd.icon
        val drawable = icon?.drawable
        // A missing icon is made INVISIBLE rather than GONE, so it keeps its space in the layout.
        if (drawable == null) {
            adView.iconView.visibility = View.INVISIBLE
        } else {
            adView.iconView.setImageDrawable(drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        val price = nativeAd.price
        if (price == null) {
            val priceView = adView.priceView
            priceView?.visibility = View.GONE
        } else {
            val priceView = adView.priceView
            priceView?.visibility = View.VISIBLE
            val priceTextView = adView.priceView
            priceTextView?.text = nativeAd.price
        }

        val starRating = nativeAd.starRating2
        // A rating of 0 is treated like a missing one and hides the rating bar.
        if (starRating == null || starRating.toDouble() == 0.0) {
            adView.starRatingView.visibility = View.GONE
        } else {
            adView.starRatingView.setRating(starRating.toFloat())
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.adChoicesPlacement == 0) {
            val advertiserView = adView.advertiserView
            advertiserView?.visibility = View.GONE
        } else {
            val advertiserView = adView.advertiserView
            advertiserView?.text = nativeAd.adChoicesPlacement.toString()
            val advertiserViewVisible = adView.advertiserView
            advertiserViewVisible?.visibility = View.VISIBLE
        }

        adView.populateAd(nativeAd)
    }

    /**
     * Builds a new ad view on each render, so rendering again after bindView replaces the earlier
     * view in the container.
     */
    private fun inflateAdView(adGroup: ViewGroup, nativeAd: NativeAd2) {
        val context = adGroup.context
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val adView = advertising.createAdView(inflater)

        if (adView.headlineView != null) {
            // When the layout has a headline view, it reads the store name followed by " Ad", or
            // just "Ad" when there is no store.
            val headline: String = if (nativeAd.store != null) nativeAd.store + " Ad" else "Ad"
            adView.headlineView?.text = headline
        }

        populateAdView(adView, nativeAd)

        // Clearing first leaves exactly one ad view in the container. -1, -1 is MATCH_PARENT for
        // both width and height.
        adGroup.removeAllViews()
        adGroup.addView(
            adView.view, -1, -1
        )
    }

    /**
     * Called both after a fresh load and from bindView on a key that already holds an ad. With no
     * ad, it only refreshes visibility.
     */
    private fun renderAd(key: String) {
        log("renderAd: $key")
        val view = (views[key] ?: throw IllegalStateException("Required value was null."))
        val adGroup = view.findViewById<View>(LayoutIds.adContainer) as ViewGroup

        val nativeAd = this.ads[key]
        if (nativeAd != null) {
            inflateAdView(adGroup, nativeAd)
        }

        updateVisibility(key)
    }

    private fun updateVisibility(key: String) {
        // Visibility depends only on whether an ad is held for the key. A key without a bound view
        // is ignored.
        val hasAd = ads[key] != null

        val view = views[key] ?: return
        log("update: $key")

        val removeAdsContainer = (view.findViewById<View>(LayoutIds.removeAdsContainer) as ViewGroup)
        // The two containers are exclusive: exactly one of them is VISIBLE.
        removeAdsContainer.visibility =if ((hasAd)) View.GONE else  View.VISIBLE
        removeAdsContainer.setOnClickListener(noAdsClickListener)
        if (!hasAd) {
            updateRemoveAdsText(key)
        }

        val adContainer = view.findViewById<View>(LayoutIds.adContainer) as ViewGroup
        adContainer.visibility = if (hasAd) View.VISIBLE else View.GONE
    }


    /**
     * Each lookup returns quietly when the view, the container or the text view is missing, so
     * layouts without a label still work.
     */
    private fun updateRemoveAdsText(key: String) {
        val view = views[key] ?: return
        val removeAdsContainer = view.findViewById<View>(LayoutIds.removeAdsContainer) ?: return
        val adsText = removeAdsContainer.findViewById<TextView>(LayoutIds.removeAdsText)
        if (adsText == null) {
            return
        }
        adsText.text = LocalizedStrings.translate("Remove ads")
        // This second assignment overrides the first for the isTemporaryUnlimitedRu case.
        if (YoModel.licenseManager.isTemporaryUnlimitedRu) {
            adsText.text = LocalizedStrings.translate("Advertising")
        }
    }

    /**
     * Re-binding a key that holds an ad renders it into the new view without a new request;
     * otherwise a load starts.
     */
    fun bindView(key: String, view: View) {
        log("bindView: $key, $view")
        views[key] = view
        if (!ads.containsKey(key)) {
            start(key)
        } else {
            renderAd(key)
        }
    }


    /**
     * stopAll must run before the maps are cleared, because stop looks up each key's view and ad
     * in them.
     */
    fun dispose() {
        log("dispose")
        stopAll()
        views.clear()
        loaders.clear()
        ads.clear()
    }

    fun setLogging(value: Boolean) {
        logging = value
    }

    fun setAdKey(key: String) {
        this.adKey = key
    }


    /**
     * Undoes stop(key), so later loads for this key are shown again.
     */
    fun start(key: String) {
        log("start: $key")
        stopped = false
        stoppedKeys.remove(key)
        updateVisibility(key)
        // No request is made when the advertising id is "yandex"; the placeholder shown by
        // updateVisibility then stays.
        if (YoModel.ad.canRequestAds && this.advertising.id != "yandex") loadAd(key)
    }

    fun stop(key: String) {
        log("stop: $key")
        // The ad's views are removed and the ad destroyed before the key leaves the map, so the
        // following updateVisibility shows the placeholder.
        val adAt = ads[key]
        if (adAt != null) {
            // A held ad requires a bound view; without one, this throws.
            val view = views[key] ?: throw IllegalStateException("Required value was null.")
            val adGroup = view.findViewById<View>(LayoutIds.adContainer) as ViewGroup
            adGroup.removeAllViews()
            adAt.destroy()
            ads.remove(key)
        }
        updateVisibility(key)
        // stopped is one flag shared by all keys. Late loads are dropped only for stopped keys.
        stopped = true
        stoppedKeys.add(key)
    }


    /**
     * The screen goes out of sight: every shown ad is dropped, as stopAll() does; binding a view
     * again loads a new one.
     */
    fun pause() = stopAll()

    fun stopAll() {
        // Iterates a copy of the bound keys, so each bound key is stopped once.
        val keys: List<String> = ArrayList(views.keys)
        log("stopAll: ${keys.size}")
        for (key in keys) {
            stop(key)
        }
        // Set again so the flag is true even when no views are bound.
        stopped = true
    }

    companion object
}
