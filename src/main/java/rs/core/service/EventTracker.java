package rs.core.service;

import android.app.Activity;

import java.util.Map;

/**
 * Hooks for reporting the current screen, setting user properties and tracking named events.
 */
public interface EventTracker {
    void setCurrentScreen(Activity activity, String id);

    void setUserProperty2(String name, String value);

    void trackEvent(String name, Map<String, String> params);
}
