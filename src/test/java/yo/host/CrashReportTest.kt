/*
 * Records an exception through CrashReporter, once it is initialised with the provider's crash
 * service, and checks the single log entry under the FirebaseCrashlytics tag carrying that
 * exception and the keys set before it.
 */
package yo.host

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.core.service.CrashReporter

/** Crash reports through the sink the host installs at start (HostApp.attachApplication). */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CrashReportTest {
    @Test
    fun recordedExceptionIsLoggedWithTheKeysSetBeforeIt() {
        CrashReporter.init(ServiceProvider().createCrashlyticsService())
        // A null value must still appear, as clientId=null.
        CrashReporter.setString("clientId", null)
        CrashReporter.setInt("launches", 3)
        val e = IllegalStateException("boom")
        CrashReporter.recordException(e)

        // Matching by identity, single fails on zero or several entries.
        val entry = ShadowLog.getLogsForTag("FirebaseCrashlytics").single { it.throwable === e }
        assertTrue(entry.msg, entry.msg.contains("clientId=null") && entry.msg.contains("launches=3"))
    }
}
