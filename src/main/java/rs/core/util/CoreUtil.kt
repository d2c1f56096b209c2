package rs.core.util

import rs.core.Platform

object CoreUtil {
    /**
     * Makes sure the core is set up before a caller works with the system on its own: the
     * application attaches the context at start (Platform.attachContext); without it this throws.
     */
    @JvmStatic
    fun initialize() {
        Platform.getContext()
    }
}
