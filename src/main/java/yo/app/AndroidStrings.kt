package yo.app

import android.content.res.Resources

/**
 * Strings of the Android framework itself, looked up by resource name.
 */
object AndroidStrings {
    /**
     * The framework's string named name, or fallback where this system has none.
     */
    @JvmStatic
    fun getSystemString(name: String, fallback: String): String {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier(name, "string", "android")
        return if (id == 0) fallback else resources.getString(id)
    }
}
