/*
 * Reports analytics events about where an incoming intent came from and about a snapshot of the
 * user's settings. trackExternalLinkVisit gets the referrer through getReferrerUri and sends one
 * event for web referrers or for the Google search app. trackAppSettings reads location, weather
 * provider, landscape, sound and alarm settings from the host's models and sends one event per
 * setting. The class holds no state of its own.
 */
package yo.activity

import android.content.Intent
import android.net.ParseException
import android.net.Uri
import com.google.android.gms.appindexing.AndroidAppUri
import rs.core.android.matchesId
import rs.core.service.Analytics
import rs.core.service.CrashReporter
import yo.core.AppBuild
import yo.core.location.LocationInfos
import yo.core.options.GeneralOptions
import yo.core.options.PrefsStore
import yo.core.weather.WeatherManager
import yo.host.HostApp
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.SoundOptions
import yo.host.model.options.AlarmClockOptions

/**
 * Tracks external link visits and reports app settings to analytics.
 */
class ExternalLinkTracker {

    /**
     * The class has no state to clear, so this does nothing.
     */
    fun reset() {
    }

    /**
     * Check intent referrer for external links and log analytics.
     */
    fun trackExternalLinkVisit(intent: Intent) {
        val referrer = getReferrerUri(intent)
        if (referrer == null) return
        // Schemes other than http, https and android-app send nothing.
        when (referrer.scheme) {
            "https", "http" -> {
                val eventData = HashMap<String, String>()
                eventData.put("source", "web")
                Analytics.sendEvent("external_link_visit", eventData)
            }
            "android-app" -> {
                try {
                    // Parsing can throw IllegalArgumentException or IllegalStateException for a
                    // malformed referrer. Both are recorded with the referrer string attached
                    // instead of propagating. Only the Google search app produces an event; the
                    // crawler and every other package are passed over.
                    val ref = AndroidAppUri.newAndroidAppUri(referrer)
                    val packageName = ref.getPackageName()
                    if ("com.google.android.googlequicksearchbox" == packageName) {
                        val eventData = HashMap<String, String>()
                        eventData.put("source", "Google app")
                        Analytics.sendEvent("external_link_visit", eventData)
                    } else if ("com.google.appcrawler" == packageName) {
                        // nothing is reported for the app crawler
                    }
                } catch (e: IllegalArgumentException) {
                    CrashReporter.setString("url", referrer.toString())
                    CrashReporter.recordException(e)
                } catch (e: IllegalStateException) {
                    CrashReporter.setString("url", referrer.toString())
                    CrashReporter.recordException(e)
                }
            }
        }
    }

    /**
     * Extract referrer URI from the intent.
     */
    private fun getReferrerUri(intent: Intent): Uri? {
        // The parcelable EXTRA_REFERRER takes precedence, and the REFERRER_NAME string is read
        // only when it is absent. If neither yields a URI, the method returns null.
        val referrerUri = intent.getParcelableExtra<Uri>("android.intent.extra.REFERRER")
        if (referrerUri != null) return referrerUri
        val referrerName = intent.getStringExtra("android.intent.extra.REFERRER_NAME")
        if (referrerName != null) {
            try {
                return Uri.parse(referrerName)
            } catch (e: ParseException) {
                // ignore
            }
        }
        return null
    }

    /**
     * Track some app settings statistics.
     */
    fun trackAppSettings() {
        val model = HostApp.model
        val option = model.locationManager
        val isAllowed = option.isGeoLocationEnabled
        var eventDetails = HashMap<String, String>()
        eventDetails.put("value", isAllowed.toString())
        Analytics.sendEvent("geo_location", eventDetails)

        val info = LocationInfos.get(option.homeId)
        val rawDefaultId = info.id
        // The same home location id is looked up once per request type, "current" and then
        // "forecast". A null provider id is sent as an empty string.
        var providerId = WeatherManager.findLocationProviderId(rawDefaultId, "current")
        eventDetails = HashMap<String, String>()
        eventDetails.put("providerId", providerId ?: "")
        Analytics.sendEvent("current_provider", eventDetails)
        providerId = WeatherManager.findLocationProviderId(rawDefaultId, "forecast")
        eventDetails = HashMap<String, String>()
        eventDetails.put("providerId", providerId ?: "")
        Analytics.sendEvent("forecast_provider", eventDetails)
        if (info.stationInfo != null) {
            Analytics.sendEvent("weather_station_selected", null)
        }

        eventDetails = HashMap<String, String>()
        eventDetails.put("value", GeneralOptions.isLandscapeWasSelected.toString())
        Analytics.sendEvent("was_landscape_selected", eventDetails)

        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId("#home")
        val hasAndroidSpecificPrefix = landscapeId.contains("landscape." + AppBuild.getAppId())
        val landscapeIdForAnalytics: String
        val isPictureLandscape: Boolean
        // A landscape counts as a picture when it is not in the native id list, is not "#random"
        // and fails the matchesId test. Picture ids are not sent as they are. An id containing
        // "landscape." plus the app id is reported under the prefixed picture label, and any other
        // picture id under "picture". Native ids and "#random" are sent unchanged.
        if (NativeLandscapeIds.IDS.indexOf(landscapeId) == -1 && "#random" != landscapeId && !matchesId(landscapeId, "")) {
            landscapeIdForAnalytics = if (hasAndroidSpecificPrefix) "picture_repkasoft" else "picture"
            isPictureLandscape = true
        } else {
            landscapeIdForAnalytics = landscapeId
            isPictureLandscape = false
        }
        val activitySessionCount = PrefsStore.activitySessionCount
        // This runs only from the 31st session on. A village2 landscape sends its own event in
        // addition to the general one. A prefixed picture landscape also sends the raw location
        // and landscape ids.
        if (activitySessionCount > 30) {
            eventDetails = HashMap<String, String>()
            eventDetails.put("id", landscapeIdForAnalytics)
            if (landscapeId == "com.yowindow.village2") {
                Analytics.sendEvent("village_landscapes_30_launches", eventDetails)
            }
            Analytics.sendEvent("landscapes_30_launches", eventDetails)
            if (isPictureLandscape && hasAndroidSpecificPrefix) {
                val customEventDetails = HashMap<String, String>()
                customEventDetails.put("locationId", rawDefaultId)
                customEventDetails.put("landscapeId", landscapeId)
                Analytics.sendEvent("repkasoft_landscapes_30_launches", customEventDetails)
            }
        }
        // The user property is set on every call, whatever the session count.
        Analytics.setUserProperty("landscape", landscapeIdForAnalytics)

        val isSoundOn = SoundOptions.volume > 0.0f
        eventDetails = HashMap<String, String>()
        eventDetails.put("on", isSoundOn.toString())
        Analytics.sendEvent("sound_on", eventDetails)

        val instances = AlarmClockOptions.alarms.alarms
        var isAnyAlarmEnabled = false

        // The loop stops at the first enabled alarm, and an empty alarm map leaves the flag false.
        // A null value for a listed key throws.
        for (key in instances.keys) {
            val alarm = instances.get(key)
                ?: throw IllegalStateException("Required value was null.")
            if (alarm.enabled) {
                isAnyAlarmEnabled = true
                break
            }
        }

        eventDetails = HashMap<String, String>()
        eventDetails.put("enabled", isAnyAlarmEnabled.toString())
        Analytics.sendEvent("alarm_clock_enabled", eventDetails)
    }
}
