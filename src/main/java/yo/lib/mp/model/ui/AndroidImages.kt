package yo.lib.mp.model.ui

import rs.core.Platform

/**
 * The app's drawables by image name (an alert icon, a landscape cover, a menu item's title):
 * the drawable resource of that name.
 */
object AndroidImages {
    @JvmStatic
    fun getOrNull(name: String?): Int? {
        if (name == null) return null
        val context = Platform.getContext()
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        return if (id == 0) null else id
    }

    /**
     * Throws when the app has no drawable of the name.
     */
    @JvmStatic
    operator fun get(name: String): Int = getOrNull(name) ?: throw IllegalArgumentException("No image \"$name\"")
}
