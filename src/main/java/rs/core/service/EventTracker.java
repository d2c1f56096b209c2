package rs.core.service;

import android.app.Activity;

import java.util.Map;

/**
 * Hooks for showing ads, setting user properties and tracking named events.
 */
public interface EventTracker {
    void showAd(Activity activity, String id);

    void setUserProperty2(String name, String value);

    void trackEvent(String name, Map<String, String> params);
}
