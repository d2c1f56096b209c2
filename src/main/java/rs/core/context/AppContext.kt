package rs.core.context

import android.content.Context
import rs.core.Platform

/**
 * The application context of Platform.
 */
object AppContext {
    @JvmStatic fun getContext(): Context = Platform.getContext()
}
