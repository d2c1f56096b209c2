/*
 * Application entry point that sets up the app only in the main process. attachBaseContext
 * installs MultiDex first. onCreate then sets the theme, attaches Platform and HostApp unless the
 * process name contains ":Metrica", and installs the billing factory. Configuration changes are
 * passed to HostApp only after it has been attached.
 */
package yo.host

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Process
import androidx.multidex.MultiDex
import rs.core.Platform
import rs.core.log
import rs.core.android.AndroidUtil
import yo.app.BillingSetup
import yo.app.R

class YoWindowApplication : Application() {
    /**
     * Name of the current process, or null if it is not found.
     */
    @JvmName("findProcessName") // Application has a static getProcessName() of the same JVM signature
    private fun getProcessName(): String? {
        val pid = Process.myPid()
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses may be null. The loop returns the first entry whose pid matches this
        // process.
        val allProcesses = am.runningAppProcesses
        if (allProcesses != null) {
            for (p in allProcesses) {
                if (p.pid == pid) {
                    return p.processName
                }
            }
        }
        return null
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex must be installed here, before classes from secondary dex files are loaded.
        MultiDex.install(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Changes that arrive before attachApplication, or in processes that never attach HostApp,
        // are dropped.
        if (!HostApp.isAppAttached()) {
            return
        }

        HostApp.onConfigurationChanged(newConfig)
    }

    override fun onCreate() {
        super.onCreate()
        log("YoWindowApplication.onCreate(), isMainProcess=${AndroidUtil.isMainProcess(this)}")
        // Secondary processes return here, before any setup.
        if (!AndroidUtil.isMainProcess(this)) {
            return
        }
        setTheme(R.style.AppBaseTheme)
        val processName = getProcessName()
        // A null name still gets full setup. A name containing ":Metrica" skips Platform and
        // HostApp, but the billing factory is installed in both cases.
        if (processName == null || !processName.contains(":Metrica")) {
            val platform = Platform
            platform.flavor = "yo.app.free"
            platform.attachContext(this)
            platform.initServices(this)
            HostApp.attachApplication(this)
        }
        BillingSetup.installBillingFactory()
    }
}
