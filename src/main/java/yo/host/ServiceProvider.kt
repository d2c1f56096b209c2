/*
 * Factory for the platform service implementations. Each create method returns a new instance on
 * every call, backed by Firebase, Google Play, Google sign-in or Google Maps classes. The one
 * exception is geolocation, which can use the plain Android monitor instead. Callers receive the
 * shared interfaces, such as EventTracker, MetricsSink, Preferences and MapFactory, rather than
 * these concrete types.
 */
package yo.host

import android.app.Activity
import android.content.Context
import rs.core.location.LocationMonitor
import rs.core.service.EventTracker
import rs.core.service.MetricsSink
import rs.core.service.Preferences
import rs.lib.ActivityCallback
import rs.lib.android.geolocation.AndroidLocationMonitor
import rs.lib.android.map.MapFactory
import rs.lib.appupdate.AppUpdateManager2
import rs.lib.mp.map.MpMap
import yo.comments.GoogleSignInProvider
import yo.host.geolocation.GoogleLocationMonitor
import yo.host.map.YoGoogleMap
import yo.host.remoteconfig.RemoteConfigProvider
import yo.host.review.ReviewFlow
import yo.host.appupdate.AppUpdateController

class ServiceProvider {
    fun createAnalyticsService(): EventTracker {
        return FirebaseAnalyticsService()
    }

    fun createReviewService(): ActivityCallback {
        return ReviewFlow()
    }

    fun createAppUpdateService(): AppUpdateManager2 {
        return AppUpdateController()
    }

    fun createCrashlyticsService(): MetricsSink {
        return CrashlyticsService()
    }

    fun createGeolocationService(context: Context, id: String): LocationMonitor {
        // Only the exact id "pure_android" selects AndroidLocationMonitor. Any other id, including
        // an unknown one, gets GoogleLocationMonitor.
        if (id == "pure_android") {
            return AndroidLocationMonitor(context)
        }
        return GoogleLocationMonitor(context)
    }

    fun createMapFactory(): MapFactory {
        return GoogleMapFactory()
    }

    fun createRemoteConfigService(): Preferences {
        return RemoteConfigProvider()
    }

    fun createCommentsService(activity: Activity): GoogleSignInProvider = GoogleSignInProvider(activity)

    /**
     * Adapts YoGoogleMap to MapFactory, with one new map for each createMap call.
     */
    private class GoogleMapFactory : MapFactory {
        override fun createMap(activity: Activity): MpMap {
            return YoGoogleMap(activity)
        }
    }
}
