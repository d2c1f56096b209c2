/*
 * Holds the one application-wide context built from the Application: a Handler on the main looper,
 * a HandlerThreadController wrapping it, and the application Context. initialize() must run before
 * instance, getInstance() or requireInstance(), which throw until then. A second initialize() call
 * only logs and keeps the first instance. Construction also loads the native library, records a
 * load failure in nativeLoadFailed, and registers the controller as the main controller for the
 * constructing thread.
 */
package rs.lib

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.preference.PreferenceManager
import rs.core.ApplicationContextAccess
import rs.core.logDebug
import rs.core.net.NetworkMonitor
import rs.core.thread.HandlerThreadController
import rs.core.thread.ThreadControllers
import rs.lib.android.RsAndroidNative

class RsSystemContext private constructor(application: Application) {

    /**
     * Looked up through PreferenceManager on every read, always against appContext.
     */
    val defaultPreferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(appContext)

    val mainHandler: Handler
    val threadController: HandlerThreadController
    val appContext: Context

    val context: Context
        get() = appContext

    init {
        // Bound to the application's main looper, whatever thread runs the constructor.
        mainHandler = Handler(application.mainLooper)
        threadController = HandlerThreadController(mainHandler)
        appContext = application

        val native = RsAndroidNative
        if (!native.loadNativeLibrary(application)) {
            // Only ever set to true here, and construction goes on after a failed load, so callers
            // must check this flag before using native code.
            nativeLoadFailed = true
        }

        // The controller is registered against the thread running initialize(), so that call is
        // expected on the main thread for isCurrentThread to match the handler's looper.
        val currentThread = Thread.currentThread()
        ThreadControllers.register(threadController, currentThread)
        ThreadControllers.setMainController(threadController)

        logDebug("ApplicationContextAccess.application set=" + ApplicationContextAccess.application)
    }

    /**
     * Check if we are in our mainThread (in UI thread).
     */
    fun assertMainThread() {
        // threadController.isCurrentThread is the test for being on the main thread; off it, this throws
        // IllegalThreadStateException.
        if (!threadController.isCurrentThread) {
            throw IllegalThreadStateException()
        }
    }

    /**
     * Same test as assertMainThread(), but it returns false instead of throwing.
     */
    fun isMainThread(): Boolean {
        return threadController.isCurrentThread
    }

    fun isConnected(): Boolean {
        return NetworkMonitor.isConnected()
    }

    companion object {
        /**
         * Null until initialize() and never cleared here.
         */
        private var current: RsSystemContext? = null

        /** The one built by initialize(); throws before it, as requireInstance() does. */
        @get:JvmName("instanceOrThrow")
        val instance: RsSystemContext
            get() = requireInstance()

        @JvmStatic
        fun getInstance(): RsSystemContext = requireInstance()

        @JvmField
        var nativeLoadFailed: Boolean = false

        @JvmField
        var statusMessage: String? = null

        @JvmStatic
        fun requireInstance(): RsSystemContext {
            return current
                ?: throw RuntimeException("RsSystemContext is not initialized. Call RsSystemContext.initialize(Context) in main Activity.onCreate()")
        }

        /**
         * Guards against repeat calls, so DeviceProfile.init only runs for the first Application
         * passed in.
         */
        fun initialize(application: Application) {
            if (current != null) {
                AppLog.logSevere("RsSystemContext() called for the second time")
                return
            }
            current = RsSystemContext(application)
            // Runs after current is set, so code reached from DeviceProfile.init can already call
            // requireInstance().
            DeviceProfile.init(application)
        }
    }
}
