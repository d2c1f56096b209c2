/*
 * Wraps two WindowInsets calls that changed at API level R. From R on it uses
 * WindowInsets.CONSUMED and getInsets with the system gesture type; below R it uses the deprecated
 * consumeSystemWindowInsets and systemGestureInsets.
 */
package rs.lib.android.extensions.view

import android.graphics.Insets
import android.os.Build
import android.view.WindowInsets

fun WindowInsets.consumeSystemInsets(): WindowInsets {
    val previous: WindowInsets = this
    val core: WindowInsets
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On this branch the receiver's own inset values play no part; the shared CONSUMED
        // instance is returned as is.
        core = WindowInsets.CONSUMED
    } else {
        @Suppress("DEPRECATION") core = previous.consumeSystemWindowInsets()
    }
    return core
}

fun WindowInsets.getSystemGestureInsetsCompat(): Insets {
    val previous: WindowInsets = this
    val core: Insets
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        core = previous.getInsets(WindowInsets.Type.systemGestures())
    } else {
        @Suppress("DEPRECATION") core = previous.systemGestureInsets
    }
    return core
}
