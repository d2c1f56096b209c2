package rs.lib.android.util

import android.content.Context

object EdgeToEdgeUtil {
    /** The window draws behind the system bars, as MainActivity sets it up where fullscreen is supported. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean = ContextUtils.hasFullscreenSupport(context)
}
