/*
 * Sends analytics events and user properties to Firebase Analytics. Screen views are sent as
 * ordinary "screen_view" events through trackEvent.
 */
package yo.host

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.LinkedHashMap
import rs.core.service.EventTracker
import rs.lib.AppLog
import rs.lib.RsSystemContext

class FirebaseAnalyticsService : EventTracker {

    /**
     * Lazy, so RsSystemContext only has to hold an instance by the time the first event or
     * property is sent. requireInstance runs at that point.
     */
    private val analytics: FirebaseAnalytics by lazy { createFirebaseAnalytics() }

    private fun createFirebaseAnalytics(): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(RsSystemContext.requireInstance().appContext)
    }

    private fun getFirebaseAnalytics(): FirebaseAnalytics {
        return analytics
    }

    override fun trackEvent(name: String, params: Map<String, String>?) {
        AppLog.logTagged("RsFirebaseAnalytics", name)
        // Null params give a null bundle. Otherwise each entry becomes a string value under its
        // key.
        val bundle = params?.let { Bundle().apply { it.forEach { this.putString(it.key, it.value) } } }
        getFirebaseAnalytics().logEvent(name, bundle)
    }

    override fun setCurrentScreen(activity: Activity, viewId: String?) {
        // The activity is not used. A null viewId sends the event with an empty bundle.
        val params = LinkedHashMap<String, String>()
        if (viewId != null) params["firebase_screen_id"] = viewId
        trackEvent("screen_view", params)
    }

    override fun setUserProperty2(key: String, value: String?) {
        getFirebaseAnalytics().setUserProperty(key, value)
    }
}
