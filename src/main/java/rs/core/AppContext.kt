/*
 * Hands out whatever Platform.getContext() returns, through the shared instance or the companion;
 * nothing is cached here.
 */
package rs.core

import android.content.Context

/**
 * The application context of Platform.
 */
class AppContext private constructor() {
    fun getContext(): Context = Platform.getContext()

    companion object {
        @JvmField val instance = AppContext()
        @get:JvmName("contextValue") val context: Context get() = Platform.getContext()
        fun context(): Context = Platform.getContext()
        fun getContext(): Context = Platform.getContext()
    }
}
