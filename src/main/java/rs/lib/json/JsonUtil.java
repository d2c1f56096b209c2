/*
 * Null-tolerant JSON helpers: a null object gives null or the given default instead of an
 * exception.
 */
package rs.lib.json;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;

public abstract class JsonUtil {
    public static String jsonToString(JSONObject json) {
        if (json != null) {
            return json.toString();
        }
        return null;
    }

    public static String optString(JSONObject json, String key) {
        return optStringOrDefault(json, key, null);
    }

    public static String optStringOrDefault(JSONObject json, String key, String defaultValue) {
        if (json == null || !json.has(key)) {
            return defaultValue;
        }
        // A failure in getString is logged as severe and turned into the default, so callers never
        // see JSONException.
        try {
            return json.getString(key);
        } catch (JSONException e) {
            AppLog.logSevereThrowable(e);
            return defaultValue;
        }
    }
}
