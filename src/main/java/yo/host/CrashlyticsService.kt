/*
 * Forwards metric writes, log lines and exceptions to the Firebase Crashlytics singleton, which is
 * fetched again on each call. Typed values become Crashlytics custom keys, and log lines and keys
 * go with later crash reports.
 */
package yo.host

import com.google.firebase.crashlytics.FirebaseCrashlytics
import rs.core.service.MetricsSink

class CrashlyticsService : MetricsSink {
    override fun putLong(key: String, v: Long) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, v)
    }

    /**
     * Asks Crashlytics to upload reports it has queued but not yet sent.
     */
    override fun flush() {
        FirebaseCrashlytics.getInstance().sendUnsentReports()
    }

    override fun putInt(key: String, v: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, v)
    }

    override fun putString(key: String, v: String?) {
        // A null value is stored as the literal text "null".
        FirebaseCrashlytics.getInstance().setCustomKey(key, v ?: "null")
    }

    override fun putBoolean(key: String, v: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, v)
    }

    override fun putFloat(key: String, v: Float) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, v)
    }

    override fun logException(e: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    override fun log(s: String) {
        FirebaseCrashlytics.getInstance().log(s)
    }
}
