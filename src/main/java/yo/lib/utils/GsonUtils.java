/*
 * Thin wrappers over Gson that parse JSON into a plain class or into a generic type taken from a
 * TypeToken. A parse error is logged as severe and the method returns null instead of throwing.
 */
package yo.lib.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import rs.lib.AppLog;

public class GsonUtils {
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            AppLog.logSevereThrowable(e);
            return null;
        }
    }

    public static <T> T fromJson(String json, TypeToken<T> token) {
        try {
            return new Gson().fromJson(json, token.getType());
        } catch (Exception e) {
            AppLog.logSevereThrowable(e);
            return null;
        }
    }
}
