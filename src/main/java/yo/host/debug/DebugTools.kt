package yo.host.debug

import android.content.Context
import android.os.StrictMode

/**
 * Developer aids for debug builds: StrictMode reports disk and network use on the main thread
 * and leaked resources to the log.
 */
object DebugTools {
    fun init(context: Context) {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectLeakedClosableObjects().penaltyLog().build())
    }
}
