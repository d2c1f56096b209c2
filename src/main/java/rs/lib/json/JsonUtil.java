package rs.lib.json;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppLog;

public abstract class JsonUtil {
    public static String jsonToString(JSONObject jSONObject) {
        // Null in, null out.
        if (jSONObject != null) {
            return jSONObject.toString();
        }
        return null;
    }

    public static String optString(JSONObject jSONObject, String key) {
        return optStringOrDefault(jSONObject, key, null);
    }

    public static String optStringOrDefault(JSONObject jSONObject, String key, String str) {
        // A null object or missing key returns the default without logging.
        if (jSONObject == null || !jSONObject.has(key)) {
            return str;
        }
        try {
            return jSONObject.getString(key);
        } catch (JSONException e) {
            // Only a failed read is logged before falling back to the default.
            AppLog.logSevereThrowable(e);
            return str;
        }
    }
}
