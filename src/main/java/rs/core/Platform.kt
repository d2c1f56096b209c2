package rs.core

import android.app.ActivityManager
import android.content.Context

/**
 * The application context and the build flavor, set once by the Application at start.
 */
object Platform {
    private var contextValue: Context? = null

    @JvmStatic
    var flavor: String? = null

    @JvmStatic
    fun attachContext(context: Context) {
        contextValue = context.applicationContext ?: context
    }

    /**
     * Services that read the context reach it through getContext(), so attaching is all they need.
     */
    @JvmStatic
    fun initServices(context: Context) {
        if (contextValue == null) attachContext(context)
    }

    /**
     * Throws IllegalStateException before attachContext().
     */
    @JvmStatic
    fun getContext(): Context = checkNotNull(contextValue) { "Platform.attachContext() not called" }

    @JvmStatic fun getAppContext(): Context = getContext()
    @JvmStatic fun context(): Context = getContext()
    @get:JvmName("contextValue") val context: Context get() = getContext()
    @get:JvmName("appContextValue") val appContext: Context get() = getContext()

    @JvmStatic
    fun getAvailableMemoryMb(): Long {
        val info = ActivityManager.MemoryInfo()
        (getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return info.availMem / (1024 * 1024)
    }

    object AppContext {
        @JvmStatic fun get(): Context = Platform.getContext()
        @JvmStatic fun getContext(): Context = Platform.getContext()
    }
}
