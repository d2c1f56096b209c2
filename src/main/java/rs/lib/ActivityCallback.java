/*
 * Callback that receives an Activity together with a no-argument Kotlin function.
 */
package rs.lib;

import android.app.Activity;

public interface ActivityCallback {
    void onActivity(Activity act, kotlin.jvm.functions.Function0 callback);
}
